/*
 * Gson model for one item of Child.lessons, with id, locale, title and a Double progress. Keys
 * that are absent leave their fields null.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Lesson {

    @SerializedName("id")
    @Expose
    internal var id: Int? = null

    @SerializedName("locale")
    @Expose
    internal var locale: String? = null

    @SerializedName("title")
    @Expose
    internal var title: String? = null

    @SerializedName("progress")
    @Expose
    internal var progress: Double? = null

}
