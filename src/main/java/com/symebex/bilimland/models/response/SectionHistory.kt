/*
 * Gson model holding only a title string, which is null when the key is absent.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SectionHistory {

    @SerializedName("title")
    @Expose
    internal var title: String? = null

}
