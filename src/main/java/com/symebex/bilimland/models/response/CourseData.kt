/*
 * Gson model for the object inside Category.data. It holds the Course fields plus a sections list
 * of SectionFromCourse items, so one parse yields the course and its sections.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CourseData {


    @SerializedName("id")
    @Expose
    internal var id: Int? = null
    @SerializedName("subtitle")
    @Expose
    internal var subtitle: String? = null
    @SerializedName("title")
    @Expose
    internal var title: String? = null
    @SerializedName("locale")
    @Expose
    internal var locale: String? = null
    /**
     * This is null when the sections key is absent and an empty list when the JSON gives an empty
     * array.
     */
    @SerializedName("sections")
    @Expose
    internal var sections: List<SectionFromCourse>? = null
    @SerializedName("status")
    @Expose
    internal var status: Int? = null
    @SerializedName("preview")
    @Expose
    internal var preview: String? = null
    @SerializedName("icon")
    @Expose
    internal var icon: String? = null

}
