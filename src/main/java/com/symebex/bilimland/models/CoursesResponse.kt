/*
 * Gson model holding the Course list under the "data" key, null if the key is missing.
 */
package com.symebex.bilimland.models

import com.symebex.bilimland.models.response.Course
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CoursesResponse {
    @SerializedName("data")
    @Expose
    internal val data: List<Course>? = null
}
