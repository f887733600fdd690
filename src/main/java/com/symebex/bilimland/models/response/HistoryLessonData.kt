/*
 * Gson wrapper whose data key holds the HistoryLesson list; it is null if the key is absent.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HistoryLessonData {

    @SerializedName("data")
    @Expose
    internal val data: List<HistoryLesson>? = null

}
