/*
 * Drives registration and social sign-in for a screen. Each call builds a Repository for the
 * stored language and runs the request on an IO thread. It then publishes a loading, success,
 * error or throwable ApiResponse to that call's own LiveData on the main thread. The screen
 * observes signUpResponse or signInWithSocialResponse, and onCleared disposes any requests still
 * in flight. ViewModelFactory supplies the language argument.
 */
package com.symebex.bilimland.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.symebex.bilimland.models.response.ApiResponse
import com.symebex.bilimland.network.Repository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class RegisterViewModel(private val language: String) : ViewModel() {

    /**
     * Every request is added here and disposed when the model is cleared.
     */
    private val disposable = CompositeDisposable()

    /**
     * Backing LiveData for sign-up results; signUpResponse returns this mutable object itself, not
     * a read-only view.
     */
    private val response = MutableLiveData<ApiResponse>()
    fun signUpResponse(): MutableLiveData<ApiResponse> = response

    private val socialResponse = MutableLiveData<ApiResponse>()
    fun signInWithSocialResponse(): MutableLiveData<ApiResponse> = socialResponse

    /**
     * Call this on the main thread: doOnSubscribe sits below subscribeOn, so the loading value is
     * set on the calling thread, and LiveData.setValue requires the main thread.
     */
    fun signUp(email: String, password: String, passwordConfirm: String) {
        disposable.add(
            Repository.newInstance(language)
                .register(email, password, passwordConfirm)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { response.value = ApiResponse.loading() }
                .subscribe(
                    {
                        // Only exactly 200 counts as success, so a 201 or a 404 response both
                        // become ApiResponse.error.
                        if (it.code() == 200)
                            response.value = ApiResponse.success(it)
                        else
                            response.value = ApiResponse.error(it)
                    },
                    {
                        // Errors raised by the stream itself, rather than a response with a
                        // non-200 code, land here.
                        response.value = ApiResponse.throwable(it)
                    })
        )
    }

    /**
     * Same flow as signUp, but every state goes to socialResponse, so the two requests can be
     * observed independently.
     */
    fun socialSignIn(email: String, providerId: String, providerName: String) {
        disposable.add(
            Repository.newInstance(language)
                .socialSignIn(email, providerId, providerName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { socialResponse.value = ApiResponse.loading() }
                .subscribe(
                    {
                        if (it.code() == 200)
                            socialResponse.value = ApiResponse.success(it)
                        else
                            socialResponse.value = ApiResponse.error(it)
                    },
                    {
                        socialResponse.value = ApiResponse.throwable(it)
                    }))
    }

    override fun onCleared() {
        super.onCleared()
        // clear disposes every added request but leaves the container usable, unlike dispose.
        disposable.clear()
    }

    class ViewModelFactory(private val language: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // modelClass is ignored: whatever class is requested, a RegisterViewModel carrying the
            // factory's language comes back, and the unchecked cast leaves any mismatch to surface
            // at the caller.
            return RegisterViewModel(language) as T
        }
    }
}
