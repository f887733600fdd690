/*
 * Sends a password change for the user identified by the token held in the instance, reporting
 * loading, success, error or throwable states through one LiveData. The request runs on the io
 * scheduler and results are delivered on the main thread, with the subscription kept in a
 * CompositeDisposable.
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

class NewPasswordViewModel(val token: String, private val language: String): ViewModel() {
    private val disposable = CompositeDisposable()
    private val response = MutableLiveData<ApiResponse>()

    fun newPasswordResponse() = response

    /**
     * All three passwords go to the Repository as given, with no check here that they match or are
     * non-empty. changePassword must be called on the main thread, since the loading value is set
     * synchronously when subscribing.
     */
    fun changePassword(oldPassword: String, newPassword: String, confirmNewPassword: String) {
        disposable.add(
            Repository.newInstance(token, language).changePassword(oldPassword, newPassword, confirmNewPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    response.value = ApiResponse.loading()
                }
                .subscribe({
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

    class ViewModelFactory(val token: String, private val language: String) : ViewModelProvider.Factory {
        @NonNull
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return NewPasswordViewModel(token, language) as T
        }
    }
}
