/*
 * Gson model for one entry of HistoryLessonData.data: a lesson's id, title, locale and preview,
 * the root_title above it, and a nested progress object. Every field is val, so only Gson fills
 * them.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HistoryLesson {

    @SerializedName("id")
    @Expose
    internal val id: Int? = null

    @SerializedName("progress")
    @Expose
    internal val progress: HistoryLessonProgress? = null

    @SerializedName("title")
    @Expose
    internal val title: String? = null

    @SerializedName("locale")
    @Expose
    internal val locale: String? = null

    @SerializedName("preview")
    @Expose
    internal val preview : String? = null

    @SerializedName("root_title")
    @Expose
    internal val rootTitle : String? = null

}
