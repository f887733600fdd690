package com.symebex.bilimland.network

import com.google.gson.Gson
import retrofit2.Response

/**
 * Parses the error body of a failed response as type; null when it is missing, already read or not
 * that JSON.
 */
fun <T> Response<*>.errorBodyAs(type: Class<T>): T? =
    try {
        Gson().fromJson(errorBody()?.string(), type)
    } catch (e: Exception) {
        null
    }
