/*
 * Gson model for Section.data that puts person fields (names, login, email, born_date, avatar_url)
 * beside content fields (title, description, icon, children, category, progress) in one shape. Any
 * key missing from a payload leaves its field null.
 */
package com.symebex.bilimland.models.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Data {
    @SerializedName("id")
    @Expose
    internal var id: Int? = null

    /**
     * The person fields are val, but Gson still fills them by reflection. Code in this program can
     * read them but not reassign them.
     */
    @SerializedName("lastname")
    @Expose
    internal val lastname: String? = null

    @SerializedName("surname")
    @Expose
    internal val surname: String? = null

    @SerializedName("firstname")
    @Expose
    internal val firstname: String? = null

    @SerializedName("description")
    @Expose
    internal var description: String? = null

    @SerializedName("locale")
    @Expose
    internal var locale: String? = null

    @SerializedName("status")
    @Expose
    internal var status: Int? = null

    @SerializedName("title")
    @Expose
    internal var title: String? = null

    @SerializedName("login")
    @Expose
    internal val login: String? = null

    @SerializedName("icon")
    @Expose
    internal var icon: String? = null

    @SerializedName("born_date")
    @Expose
    internal val bornDate: String? = null

    @SerializedName("email")
    @Expose
    internal val email: String? = null

    @SerializedName("avatar_url")
    @Expose
    internal val avatarUrl: String? = null

    @SerializedName("children")
    @Expose
    internal var children: List<Child>? = null

    /**
     * The JSON key category maps to the property named course.
     */
    @SerializedName("category")
    @Expose
    internal var course: Course? = null

    @SerializedName("progress")
    @Expose
    internal var progress: Double? = null
}
