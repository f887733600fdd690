/*
 * Shows the signed-in user's lesson history and opens a chosen lesson in a web view once the
 * profile request succeeds. onCreate builds HistoryFragmentViewModel with the stored API language,
 * shows the loader and asks for the history. onViewCreated observes two streams: mainResponse
 * fills the adapter, and tokenResponse opens WebViewActivity for the lesson saved by checkToken. A
 * 401 on either stream deletes the stored token and goes to LoginActivity. Pull-to-refresh and
 * changeUi reload when online and switch between the list, no-connection and no-result layouts.
 */
package com.symebex.bilimland.ui.fragment.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.symebex.bilimland.R
import com.symebex.bilimland.models.response.ApiResponse
import com.symebex.bilimland.models.response.HistoryLessonData
import com.symebex.bilimland.ui.activity.BaseActivity
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.activity.MainActivity
import com.symebex.bilimland.ui.activity.WebViewActivity
import com.symebex.bilimland.ui.adapter.HistoryLessonRecyclerAdapter
import com.symebex.bilimland.ui.fragment.base.BaseFragment
import com.symebex.bilimland.ui.interfaces.CheckToken
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.IntentExtraKey
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.enums.Status
import com.symebex.bilimland.viewmodels.HistoryFragmentViewModel
import io.paperdb.Paper
import kotlinx.android.synthetic.main.fragment_history.*

class HistoryFragment: BaseFragment(),
    CheckToken {
    companion object {
        fun newInstance(): HistoryFragment {
            return HistoryFragment()
        }
    }

    private val THIS_CLASS = "HistoryFragment."
    private lateinit var viewModel: HistoryFragmentViewModel
    // Saved by checkToken and read when the token reply arrives; a second checkToken before that
    // reply replaces them, so the latest lesson is opened.
    private var lessonID: Int = 0
    private var titleToWebView = ""
    private lateinit var adapter: HistoryLessonRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to the Kazakh key when no API language is stored.
        viewModel =
            ViewModelProvider(
                this,
                HistoryFragmentViewModel.ViewModelFactory(
                    Paper.book().read(PaperKey.API_LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey)!!
                )
            ).get(HistoryFragmentViewModel::class.java)
        (activity as BaseActivity).showLoader((activity as MainActivity).findViewById(R.id.swipe))

        // The request starts before the view exists; LiveData hands the latest value to the
        // observers added in onViewCreated. The !! throws if no token is stored.
        viewModel.getProfileHistory(Paper.book().read(PaperKey.TOKEN.constantKey)!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // replies never touch a dead view.
        viewModel.mainResponse().observe(viewLifecycleOwner, Observer { response ->
            consumeResponse(response)
        })

        viewModel.tokenResponse().observe(viewLifecycleOwner, Observer { response ->
            consumeTokenResponse(response)
        })

        // The adapter is given this fragment as its CheckToken.
        adapter = HistoryLessonRecyclerAdapter(activity!!, this)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Offline at start shows the no-connection layout, even though the request from onCreate
        // has already been made.
        if (!isOnline()) {
            onPageVisible(false)
        }

        srlMainLayout.setColorSchemeColors(
            ContextCompat.getColor(activity!!, R.color.red),
            ContextCompat.getColor(activity!!, R.color.splash_green),
            ContextCompat.getColor(activity!!, R.color.yellow_btn)
        )

        // Each pull checks connectivity again, and changeUi both reloads and chooses the layout.
        srlMainLayout.setOnRefreshListener {
            changeUi(isOnline())
        }


    }

    private fun consumeResponse(response: ApiResponse) {
        when (response.status) {
            Status.SUCCESS -> {
                renderResponse(response.data!!.body() as HistoryLessonData)
            }
            Status.LOADING -> onLog(THIS_CLASS, "Loading")
            Status.ERROR -> {
                // Only 401 logs the user out; any other error code just stops the loader, with no
                // message.
                if (response.error!!.code() == 401) {
                    Paper.book().delete(PaperKey.TOKEN.constantKey)
                    startActivity(
                        Intent(
                            getActivity(),
                            LoginActivity::class.java
                        )
                    )
                    activity!!.finish()
                }
                cancelLoader()
            }
            Status.THROWABLE -> {
                cancelLoader()
            }
        }
    }

    private fun consumeTokenResponse(response: ApiResponse) {
        when (response.status) {
            Status.SUCCESS -> {
                val intent = Intent(activity!!, WebViewActivity::class.java)
                intent.putExtra(IntentExtraKey.LESSON_ID.constantKey, lessonID)
                intent.putExtra(IntentExtraKey.CATEGORY_NAME.constantKey, titleToWebView)
                activity!!.startActivity(intent)
            }
            Status.LOADING -> onLog(THIS_CLASS, "Loading")
            Status.ERROR -> {
                if (response.error!!.code() == 401) {
                    Paper.book().delete(PaperKey.TOKEN.constantKey)
                    startActivity(
                        Intent(
                            getActivity(),
                            LoginActivity::class.java
                        )
                    )
                    activity!!.finish()
                }
                cancelLoader()
            }
            Status.THROWABLE -> {
                cancelLoader()
            }
        }
    }

    // A null response or null data only stops the loader, an empty list shows the no-result
    // layout, and a list of 3 lessons goes to the adapter and the scroll returns to the top.
    private fun renderResponse(response: HistoryLessonData?) {
        if (response?.data != null) {
            if (response.data.isEmpty()) {
                noResult()
            } else {
                adapter.setData(response.data)
                ViewPropertyObjectAnimator.animate(nestedScrollView)
                    .scrollY(0).start()
            }
        }
        cancelLoader()
    }

    fun setTitleByLang() {
        tvHistoryTitle.text = resources.getString(R.string.menu2)
    }

    // Exactly one of the list and the no-connection layout is visible, and the no-result layout is
    // always hidden.
    private fun onPageVisible(isVisible: Boolean) {
        srlMainLayout.visibility = if (isVisible) View.VISIBLE else View.GONE
        clNoConnectionLayout.visibility = if (isVisible) View.GONE else View.VISIBLE
        clNoResult.visibility = View.GONE
    }

    private fun noResult() {
        srlMainLayout.visibility = View.GONE
        clNoConnectionLayout.visibility = View.GONE
        clNoResult.visibility = View.VISIBLE
    }

    // Also stops the swipe-refresh spinner, so every path that ends loading clears the pull
    // indicator too.
    override fun cancelLoader() {
        super.cancelLoader()

        srlMainLayout.isRefreshing = false
    }

    // Online, this shows the loader and requests the history again; either way the layout follows
    // isConnected.
    override fun changeUi(isConnected: Boolean) {
        if (isConnected) {
            showLoader()
            viewModel.getProfileHistory(Paper.book().read(PaperKey.TOKEN.constantKey)!!)
        }
        onPageVisible(isConnected)
    }

    // The getProfile call works as a token check; its reply arrives on tokenResponse, which opens
    // the lesson using the two fields set here.
    override fun checkToken(lessonId: Int, title: String) {
        lessonID = lessonId
        titleToWebView = title
        viewModel.getProfile(Paper.book().read(PaperKey.TOKEN.constantKey)!!)
    }
}
