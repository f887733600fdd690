/*
 * Handles email/password and social sign-in for a login screen, each with its own LiveData
 * observed by the view. Both methods build a Repository from the language alone, with no token,
 * and run the request on the io scheduler. They emit loading, then success, error or throwable on
 * the main thread. All subscriptions share one CompositeDisposable, cleared when the ViewModel is
 * cleared.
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

class LoginViewModel(private val language: String): ViewModel() {
    private val disposable = CompositeDisposable()
    private val response = MutableLiveData<ApiResponse>()
    private val socialResponse = MutableLiveData<ApiResponse>()

    fun signInResponse() = response
    fun signInWithSocialResponse() = socialResponse

    /**
     * Repeated calls add independent subscriptions that all write to the same LiveData, so an
     * observer sees whichever response arrives last.
     */
    fun signIn(email: String, password: String) {
        disposable.add(
            Repository.newInstance(language).login(email, password)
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

    fun socialSignIn(email: String, providerId: String, providerName: String) {
        disposable.add(
            Repository.newInstance(language).socialSignIn(email, providerId, providerName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    socialResponse.value = ApiResponse.loading()
                }
                .subscribe({
                        // Only exactly 200 is success; every other code, even 201, goes to error.
                        if (it.code() == 200) {
                            socialResponse.value = ApiResponse.success(it)
                        } else {
                            socialResponse.value = ApiResponse.error(it)
                        }
                    },{
                        socialResponse.value = ApiResponse.throwable(it)
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        // clear() disposes pending requests so no callback writes to the LiveData after the
        // ViewModel is gone, and unlike dispose() it leaves the container reusable.
        disposable.clear()
    }

    class ViewModelFactory(private val language: String): ViewModelProvider.Factory {
        @NonNull
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // modelClass is not inspected; whatever class is requested, a LoginViewModel is built
            // and cast unchecked to T.
            return LoginViewModel(language) as T
        }
    }
}
