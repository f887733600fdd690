/*
 * Wraps the Retrofit service so that every request carries the session's headers. A Repository
 * comes from newInstance, with or without a token. Each instance builds its own Service on an
 * OkHttpClient derived from one lazily created client shared by all instances, so they share that
 * client's connection pool and dispatcher while each adds its own header interceptor. Every public
 * method passes its arguments straight to the matching Service call and returns what that call
 * returns, through the Gson converter and the RxJava 2 call adapter set up here.
 */
package com.symebex.bilimland.network

import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Service calls sent with the same headers as WebViewActivity's pages: the bearer token when there
 * is one, JSON accepted and the API language.
 */
class Repository private constructor(token: String?, language: String) {

    companion object {
        /**
         * The API host; the system property "bilimland.api.url" points the app at another one.
         */
        fun baseUrl(): String = System.getProperty("bilimland.api.url", "https://edu-portal.example/")

        /**
         * Created on first use. newBuilder below copies its settings into a new client and leaves
         * this one unchanged.
         */
        private val client by lazy { OkHttpClient() }

        fun newInstance(language: String) = Repository(null, language)

        fun newInstance(token: String, language: String) = Repository(token, language)
    }

    /**
     * Built once per instance at construction, so baseUrl is read at that moment; a changed system
     * property reaches only Repositories created afterwards. Retrofit rejects a base URL that does
     * not end with a slash.
     */
    private val service: Service = Retrofit.Builder()
        .baseUrl(baseUrl())
        .client(client.newBuilder().addInterceptor(Interceptor { chain ->
            val request = chain.request().newBuilder()
            // Runs for every request. The token captured at construction is sent only when it is
            // non-empty, so a Repository from newInstance(language) sends no Authorization header.
            // header() replaces any value already set under the same name.
            if (!token.isNullOrEmpty()) request.header("Authorization", "Bearer $token")
            request.header("Accept", "application/json")
            request.header("X-Localization", language)
            chain.proceed(request.build())
        }).build())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(Service::class.java)

    /**
     * These methods only forward to Service; their headers come from the interceptor above.
     */
    fun login(email: String, password: String) = service.login(email, password)

    fun socialSignIn(email: String, providerId: String, providerName: String) =
        service.socialSignIn(email, providerId, providerName)

    fun register(email: String, password: String, passwordConfirm: String) =
        service.register(email, password, passwordConfirm)

    fun resetPassword(email: String) = service.resetPassword(email)

    fun changePassword(oldPassword: String, newPassword: String, newPasswordConfirm: String) =
        service.changePassword(oldPassword, newPassword, newPasswordConfirm)

    fun updateProfile(email: String, login: String, bornDate: String, firstname: String, surname: String) =
        service.updateProfile(email, login, bornDate, firstname, surname)

    fun updateAvatar(avatar: MultipartBody.Part) = service.updateAvatar(avatar)

    fun getCourses() = service.getCourses()

    fun getCategory(id: Int) = service.getCategory(id)

    fun getSection(section: Int) = service.getSection(section)

    fun getProfile() = service.getProfile()

    fun getProfileHistory() = service.getProfileHistory()

    fun logOut() = service.logout()
}
