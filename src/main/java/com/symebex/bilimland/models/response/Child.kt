/*
 * Gson model for one entry of Data.children, carrying its own Double progress and a nested list of
 * Lesson items. Every field stays null when its JSON key is missing.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Child {

    @SerializedName("id")
    @Expose
    internal var id: Int? = null
    @SerializedName("locale")
    @Expose
    internal var locale: String? = null
    @SerializedName("status")
    @Expose
    internal var status: Int? = null
    @SerializedName("title")
    @Expose
    internal var title: String? = null
    @SerializedName("progress")
    @Expose
    internal var progress: Double? = null
    @SerializedName("lessons")
    @Expose
    internal var lessons: List<Lesson>? = null

}
