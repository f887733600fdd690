/*
 * Sends the edited profile fields to the Repository on an IO thread and publishes the request's
 * progress on one LiveData. The stream is set to loading when the subscription starts, then to
 * success for HTTP 200, error for any other status, or throwable when the request fails. The token
 * and language are fixed when the view model is built, and each call creates a new Repository with
 * them.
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

class EditProfileViewModel(private val token: String, private val language: String): ViewModel() {
    private val disposable = CompositeDisposable()
    private val response = MutableLiveData<ApiResponse>()

    /**
     * Each updateProfile call posts loading and then one result here; overlapping calls share it,
     * so the last to finish decides the final value.
     */
    fun updateProfileResponse() = response

    /**
     * Must be called on the main thread because the loading value is set synchronously when the
     * subscription starts.
     */
    fun updateProfile(email: String, login: String, bornDate: String, firstname: String, surname: String) {
        disposable.add(
            Repository.newInstance(token, language).updateProfile(email, login, bornDate, firstname, surname)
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

    class ViewModelFactory(private val token: String, private val language: String): ViewModelProvider.Factory {
        @NonNull
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return EditProfileViewModel(token, language) as T
        }
    }
}
