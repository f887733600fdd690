/*
 * Loads a user's profile history and profile over the network for a screen, each request feeding
 * its own LiveData that the view observes. A call runs the Repository request on the io scheduler
 * and posts a loading state as it subscribes. On the main thread it then turns the emitted value
 * into a success, error or throwable state. Subscriptions are gathered in one CompositeDisposable
 * that onCleared empties.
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
 * language is fixed per instance, while the token is passed on each call, so one instance can
 * serve different tokens.
 */
class HistoryFragmentViewModel(private val language: String): ViewModel() {
    private val disposable = CompositeDisposable()
    private val response = MutableLiveData<ApiResponse>()
    private val tokenResponse = MutableLiveData<ApiResponse>()

    fun mainResponse() = response
    fun tokenResponse() = tokenResponse

    fun getProfileHistory(token: String) {
        disposable.add(
            Repository.newInstance(token, language).getProfileHistory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    // doOnSubscribe sits below subscribeOn, so this runs on the calling thread.
                    // Calling getProfileHistory off the main thread would make this
                    // LiveData.setValue call throw.
                    response.value = ApiResponse.loading()
                }
                .subscribe({
                        // Only a code of exactly 200 counts as success; any other code, for
                        // example 201 or 404, is reported through error.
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

    fun getProfile(token: String) {
        disposable.add(
            Repository.newInstance(token, language).getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    tokenResponse.value = ApiResponse.loading()
                }
                .subscribe({
                        if (it.code() == 200) {
                            tokenResponse.value = ApiResponse.success(it)
                        } else {
                            tokenResponse.value = ApiResponse.error(it)
                        }
                    },{
                        tokenResponse.value = ApiResponse.throwable(it)
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }

    class ViewModelFactory(private val language: String): ViewModelProvider.Factory {
        @NonNull
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return HistoryFragmentViewModel(language) as T
        }
    }
}
