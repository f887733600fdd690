/*
 * Asks the server to start password recovery for an e-mail address and reports the outcome on one
 * LiveData. The stream is set to loading on subscribe, then to success for HTTP 200, error for any
 * other status, or throwable when the request fails. The Repository is built from the language
 * alone on each call, so the language given at construction applies to every request.
 */
package com.symebex.bilimland.viewmodels

import androidx.annotation.NonNull
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.symebex.bilimland.models.response.ApiResponse
import com.symebex.bilimland.network.Repository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Password recovery is asked for without a token, since the user cannot sign in.
 */
class ForgetPasswordViewModel(private val language: String): ViewModel() {
    private val disposable = CompositeDisposable()
    private val response = MutableLiveData<ApiResponse>()

    fun resetPasswordResponse() = response

    /**
     * Must be called on the main thread because the loading value is set synchronously when the
     * subscription starts.
     */
    fun resetPassword(email: String) {
        disposable.add(
            Repository.newInstance(language).resetPassword(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    response.value = ApiResponse.loading()
                }
                .subscribe({
                        // Only status 200 is success; any other reply reaches observers as error
                        // with the response attached.
                        if (it.code() == 200) {
                            response.value = ApiResponse.success(it)
                        } else {
                            response.value = ApiResponse.error(it)
                        }
                    },{
                        response.value = ApiResponse.throwable(it)
                    }
                )
        )
    }

    /**
     * Needed because the view model takes the language as a constructor argument, which the
     * default factory cannot supply.
     */
    class ViewModelFactory(private val language: String): ViewModelProvider.Factory {
        @NonNull
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return ForgetPasswordViewModel(language) as T
        }
    }
}
