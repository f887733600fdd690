/*
 * Gson wrapper that unwraps the JSON data object into CourseData, else null.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Category {

    @SerializedName("data")
    @Expose
    internal var data: CourseData? = null

}
