/*
 * Gson model for a login reply: the access token plus the same status fields as BaseResponse.
 */
package com.symebex.bilimland.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LoginResponse {
    @SerializedName("access_token")
    @Expose
    val token: String? = null

    @SerializedName("errors")
    @Expose
    val errors: List<String?>? = null

    /**
     * Unlike BaseResponse, "error" is a single string here, so an array under that key fails
     * parsing.
     */
    @SerializedName("error")
    @Expose
    val error: String? = null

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
