/*
 * Gson model for the progress object inside a HistoryLesson. It links a user_id to a lesson_id and
 * adds a finish flag, progress and result values, two version strings and timestamps.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HistoryLessonProgress {

    @SerializedName("user_id")
    @Expose
    internal val userId: Int?=null

    @SerializedName("lesson_id")
    @Expose
    internal val lessonId: Int?=null

    @SerializedName("is_finished")
    @Expose
    internal val isFinished: Boolean?=null

    /**
     * Here progress is an Int, while Lesson and Child parse progress as a Double.
     */
    @SerializedName("progress")
    @Expose
    internal val progress: Int?=null

    @SerializedName("result")
    @Expose
    internal val result: Int?=null

    @SerializedName("lesson_version")
    @Expose
    internal val lessonVersion: String?=null

    @SerializedName("platform_version")
    @Expose
    internal val platformVersion: String?=null

    /**
     * Timestamps stay raw strings, and no date parsing happens in this model.
     */
    @SerializedName("created_at")
    @Expose
    internal val createdAt: String?=null

    @SerializedName("updated_at")
    @Expose
    internal val updatedAt: String?=null

}
