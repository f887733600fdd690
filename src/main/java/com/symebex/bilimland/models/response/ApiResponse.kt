/*
 * Wraps a Retrofit call outcome as one of four states; the private constructor forces callers
 * through the companion factories, and each factory sets at most one payload.
 */
package com.symebex.bilimland.models.response

import com.symebex.bilimland.utils.enums.Status
import retrofit2.Response

class ApiResponse private constructor(val status: Status, val data: Response<*>?, val error: Response<*>?, val throwabl : Throwable?) {
    companion object {

        fun loading(): ApiResponse {
            return ApiResponse(Status.LOADING, null, null,null)
        }

        fun success(data: Response<*>): ApiResponse {
            return ApiResponse(Status.SUCCESS, data, null,null)
        }

        /**
         * Keeps the whole failed Response rather than just its body, so callers can still read the
         * status code and error body.
         */
        fun error(error: Response<*>): ApiResponse {
            return ApiResponse(Status.ERROR, null, error,null)
        }

        fun throwable(throwabl: Throwable): ApiResponse {
            return ApiResponse(Status.THROWABLE, null, null, throwabl)
        }
    }
}
