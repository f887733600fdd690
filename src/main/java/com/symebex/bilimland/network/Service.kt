/*
 * Declares the backend REST API as a Retrofit interface. Each method maps to one endpoint:
 * form-encoded POSTs send their arguments as named fields, and GETs take their ids from the URL
 * path. Every call returns an RxJava Observable of a Retrofit Response, so callers see the HTTP
 * status as well as the parsed model.
 */
package com.symebex.bilimland.network

import com.symebex.bilimland.models.BaseResponse
import com.symebex.bilimland.models.CoursesResponse
import com.symebex.bilimland.models.LoginResponse
import com.symebex.bilimland.models.response.Category
import com.symebex.bilimland.models.response.HistoryLessonData
import com.symebex.bilimland.models.response.Section
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface Service {

    /**
     * Sends the email argument under the form key login; like socialSignIn and register, the reply
     * parses into LoginResponse.
     */
    @FormUrlEncoded
    @POST("api/login")
    fun login(
        @Field("login") email: String,
        @Field("password") password: String
    ): Observable<Response<LoginResponse>>


    /**
     * Signs in through an external provider by sending the email with the provider id and name,
     * and no password.
     */
    @FormUrlEncoded
    @POST("api/social-network/sign")
    fun socialSignIn(
        @Field("email") email: String,
        @Field("provider_id") providerId: String,
        @Field("provider_name") providerName: String
    ): Observable<Response<LoginResponse>>


    @FormUrlEncoded
    @POST("api/register")
    fun register(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("password_confirm") passwordConfirm: String
    ): Observable<Response<LoginResponse>>

    @FormUrlEncoded
    @POST("api/reset-password")
    fun resetPassword(@Field("email") email: String): Observable<Response<BaseResponse>>

    @FormUrlEncoded
    @POST("api/profile/change-password")
    fun changePassword(
        @Field("old_password") oldPassword: String,
        @Field("new_password") newPassword: String,
        @Field("new_password_confirmation") newPasswordConfirm: String
    ): Observable<Response<BaseResponse>>

    /**
     * All five fields are sent on every call; the reply parses into Section, the same model
     * getProfile returns.
     */
    @FormUrlEncoded
    @POST("api/profile")
    fun updateProfile(
        @Field("email") email: String,
        @Field("login") login: String,
        @Field("born_date") born_date: String,
        @Field("firstname") firstname: String,
        @Field("surname") surname: String
    ): Observable<Response<Section>>

    /**
     * Uploads the avatar as one multipart part that the caller builds, including its form name and
     * file name.
     */
    @Multipart
    @POST("api/profile/update-avatar")
    fun updateAvatar(@Part avatar: MultipartBody.Part): Observable<Response<BaseResponse>>

    @GET("api/courses")
    fun getCourses(): Observable<Response<CoursesResponse>>

    @GET("api/logout")
    fun logout(): Observable<Response<BaseResponse>>

    /**
     * The Int id fills the path segment, so section 5 requests api/courses/section/5.
     */
    @GET("api/courses/section/{section}")
    fun getSection(@Path("section") section: Int): Observable<Response<Section>>

    @GET("api/courses/category/{category}")
    fun getCategory(@Path("category") category: Int): Observable<Response<Category>>

    @GET("api/profile")
    fun getProfile(): Observable<Response<Section>>

    @GET("api/profile/history")
    fun getProfileHistory(): Observable<Response<HistoryLessonData>>


}
