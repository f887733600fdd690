/*
 * Loads a section's children and the user's profile for a section screen, each through a
 * Repository built from the caller's token and the stored language. Both requests run on an IO
 * thread and set a loading value on subscribe. They then post success for code 200, error for
 * other codes, or throwable for stream errors on the main thread. Section data goes to
 * mainResponse and profile data to tokenResponse, and onCleared disposes pending requests.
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

class SectionFragmentViewModel(private val language: String) : ViewModel() {

    /**
     * Holds every request started here so onCleared can dispose them together.
     */
    private val disposable = CompositeDisposable()

    private val tokenResponse = MutableLiveData<ApiResponse>()
    fun tokenResponse(): MutableLiveData<ApiResponse> = tokenResponse

    private val response = MutableLiveData<ApiResponse>()
    fun mainResponse(): MutableLiveData<ApiResponse> = response

    /**
     * Call on the main thread, since the loading value is set while subscribing, on the caller's
     * thread.
     */
    fun getChildren(token: String, sectionId: String) {
        disposable.add(
            Repository.newInstance(token, language)
                .getSection(Integer.parseInt(sectionId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { response.value = ApiResponse.loading() }
                .subscribe(
                    {
                        if (it.code() == 200)
                            response.value = ApiResponse.success(it)
                        else
                            response.value = ApiResponse.error(it)
                    },
                    {
                        response.value = ApiResponse.throwable(it)
                    }))
    }

    /**
     * Results go to tokenResponse rather than mainResponse, so a screen can tell profile and
     * section states apart.
     */
    fun getProfile(token: String) {
        disposable.add(
            Repository.newInstance(token, language)
                .getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { tokenResponse.value = ApiResponse.loading() }
                .subscribe(
                    {
                        if (it.code() == 200)
                            tokenResponse.value = ApiResponse.success(it)
                        else
                            tokenResponse.value = ApiResponse.error(it)
                    },
                    {
                        tokenResponse.value = ApiResponse.throwable(it)
                    }))
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes any request still running so its callbacks no longer write to the LiveData.
        disposable.clear()
    }

    class ViewModelFactory(private val language: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Returns a SectionFragmentViewModel for any requested class; the token is not held by
            // the model but passed in on each call.
            return SectionFragmentViewModel(language) as T
        }
    }
}
