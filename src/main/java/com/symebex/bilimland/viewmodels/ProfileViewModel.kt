/*
 * Drives a profile screen that fetches the profile, logs out and uploads a new avatar, each with
 * its own LiveData. Every method builds a Repository from the token and language held by the
 * instance and runs the call on the io scheduler. It emits loading on subscribe, then success,
 * error or throwable on the main thread. The three streams are independent, so a logout result
 * never reaches the profile observer. Subscriptions share one CompositeDisposable cleared in
 * onCleared.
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

import okhttp3.MultipartBody

/**
 * token is public and fixed for the instance's life, so a changed token needs a new instance,
 * which the factory produces only if the owner's ViewModelStore does not already hold one.
 */
class ProfileViewModel(val token: String, private val language: String): ViewModel() {
    private val disposable = CompositeDisposable()
    private val response = MutableLiveData<ApiResponse>()
    private val logOutResponse = MutableLiveData<ApiResponse>()
    private val avatarResponse = MutableLiveData<ApiResponse>()

    fun profileResponse() = response
    fun logoutResponse() = logOutResponse
    fun avatarResponse() = avatarResponse

    fun getProfile() {
        disposable.add(
            Repository.newInstance(token, language).getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    // Set on the calling thread as the request is subscribed, so getProfile must
                    // be called from the main thread.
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

    fun logOut() {
        disposable.add(
            Repository.newInstance(token, language).logOut()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    logOutResponse.value = ApiResponse.loading()
                }
                .subscribe({
                        // Only exactly 200 counts; a logout answered with any other code lands in
                        // error, not success.
                        if (it.code() == 200) {
                            logOutResponse.value = ApiResponse.success(it)
                        } else {
                            logOutResponse.value = ApiResponse.error(it)
                        }
                    },{
                        logOutResponse.value = ApiResponse.throwable(it)
                    }
                )
        )
    }

    /**
     * The multipart part is passed through unchanged; building it, including its form field name
     * and media type, is up to the caller.
     */
    fun updateAvatar(avatar: MultipartBody.Part) {
        disposable.add(
            Repository.newInstance(token, language).updateAvatar(avatar)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    avatarResponse.value = ApiResponse.loading()
                }
                .subscribe({
                        if (it.code() == 200) {
                            avatarResponse.value = ApiResponse.success(it)
                        } else {
                            avatarResponse.value = ApiResponse.error(it)
                        }
                    },{
                        avatarResponse.value = ApiResponse.throwable(it)
                    }
                )
        )
    }

    class ViewModelFactory(val token: String, private val language: String): ViewModelProvider.Factory {
        @NonNull
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return ProfileViewModel(token, language) as T
        }
    }
}
