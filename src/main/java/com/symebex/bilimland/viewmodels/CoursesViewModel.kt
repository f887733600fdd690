/*
 * Fetches the course list and one category from the Repository on an IO thread and reports each
 * kind of request on its own LiveData. Each call builds a new Repository from the current token
 * and language. The call marks its stream loading on subscribe, then sets success for HTTP 200,
 * error for any other status, or throwable when the request fails. All subscriptions go into one
 * CompositeDisposable, which is cleared with the view model.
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
 * Loads the course list and a course's sections; changeLang switches the language of the requests
 * made after it.
 */
class CoursesViewModel(private val token: String, private var language: String): ViewModel() {
    /**
     * Holds every request subscription so onCleared can dispose of them in one step, after which
     * no callback writes to the streams.
     */
    private val disposable = CompositeDisposable()
    private val response = MutableLiveData<ApiResponse>()
    private val categoryResponse = MutableLiveData<ApiResponse>()

    /**
     * Each getCourses call posts loading and then one result here; overlapping calls share this
     * stream, so the one finishing last sets the final value.
     */
    fun coursesResponse() = response
    fun categoryResponse() = categoryResponse

    /**
     * Only a Repository built by a later getCourses or getCategory uses the new value; a request
     * already under way keeps its language.
     */
    fun changeLang(lang: String) {
        language = lang
    }

    /**
     * Must be called on the main thread because the loading value is set synchronously when the
     * subscription starts.
     */
    fun getCourses() {
        disposable.add(
            Repository.newInstance(token, language).getCourses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    response.value = ApiResponse.loading()
                }
                .subscribe({
                        // Only status 200 counts as success; any other status, for example 404 or
                        // 500, is passed on as error with the response attached.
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
     * Same flow as getCourses, but for the category with this id and on categoryResponse; it too
     * must be called on the main thread.
     */
    fun getCategory(id: Int) {
        disposable.add(
            Repository.newInstance(token, language).getCategory(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    categoryResponse.value = ApiResponse.loading()
                }
                .subscribe({
                        if (it.code() == 200) {
                            categoryResponse.value = ApiResponse.success(it)
                        } else {
                            categoryResponse.value = ApiResponse.error(it)
                        }
                    },{
                        categoryResponse.value = ApiResponse.throwable(it)
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }

    /**
     * Lets ViewModelProvider build the view model with the token and language as constructor
     * arguments.
     */
    class ViewModelFactory(private val token: String, private val language: String): ViewModelProvider.Factory {
        @NonNull
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return CoursesViewModel(token, language) as T
        }
    }
}
