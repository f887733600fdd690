/*
 * Gson envelope that pairs a Data payload with a list of error strings; either one may be null.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Section  {

    @SerializedName("data")
    @Expose
    internal var data: Data? = null

    @SerializedName("error")
    @Expose
    internal var error: List<String>? = null

}
