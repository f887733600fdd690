/*
 * Gson model for a generic API reply; each field stays null when its key is absent from the JSON.
 */
package com.symebex.bilimland.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BaseResponse {
    @SerializedName("errors")
    @Expose
    val errors: List<String?>? = null

    /**
     * Both "errors" and "error" arrive as lists of strings.
     */
    @SerializedName("error")
    @Expose
    val error: List<String?>? = null

    @SerializedName("link_img")
    @Expose
    val linkImg: String? = null

    @SerializedName("message")
    @Expose
    val message: String? = null

    @SerializedName("success")
    @Expose
    val success: Boolean? = null
}
