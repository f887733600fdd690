/*
 * Gson model for the category object nested in Data. It has the same fields as CourseData but no
 * sections list, so it describes a course without its sections. Fields whose keys are missing stay
 * null.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Course {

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
