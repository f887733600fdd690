/*
 * Gson model for each entry of CourseData.sections. It describes one section by id, locale,
 * status, title, description and icon, and every field is null when its key is absent.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SectionFromCourse {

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
    /**
     * Both progress and review are parsed as Float, unlike the Double progress in Child and
     * Lesson.
     */
    @SerializedName("progress")
    @Expose
    internal var progress: Float? = null
    @SerializedName("description")
    @Expose
    internal var description: String? = null
    @SerializedName("icon")
    @Expose
    internal var icon: String? = null
    @SerializedName("review")
    @Expose
    internal var review: Float? = null
}
