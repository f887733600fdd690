/*
 * Loads the course list and shows it through a CoursesRecyclerAdapter that lives as long as the
 * fragment, not its view. onCreate builds the view model and the adapter. It also registers a
 * back-stack listener on MainActivity's manager that re-enables the grid when the stack empties,
 * and starts the first load if online. onViewCreated attaches the adapter, observes the courses
 * LiveData and sets up pull-to-refresh, which reloads through changeUi. Every response ends both
 * the loader and the refresh spinner through the overridden cancelLoader; a 401 drops the token
 * and opens LoginActivity.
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
import com.symebex.bilimland.R
import com.symebex.bilimland.models.CoursesResponse
import com.symebex.bilimland.models.response.ApiResponse
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.activity.MainActivity
import com.symebex.bilimland.ui.adapter.CoursesRecyclerAdapter
import com.symebex.bilimland.ui.fragment.base.BaseFragment
import com.symebex.bilimland.ui.interfaces.OnCLick
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.FragmentTagEnum
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.enums.Status
import com.symebex.bilimland.viewmodels.CoursesViewModel
import io.paperdb.Paper
import kotlinx.android.synthetic.main.fragment_courses.*

/**
 * The home tab: a two-column grid of courses; a course opens its sections in courses_fragments.
 */
class CoursesFragment : BaseFragment(), OnCLick {

    // Prefix for this class's onLog messages.
    private val THIS_CLASS = "CoursesFragment."
    lateinit var viewModel: CoursesViewModel
    lateinit var adapter: CoursesRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(
            this,
            CoursesViewModel.ViewModelFactory(
                Paper.book().read(PaperKey.TOKEN.constantKey, ""),
                Paper.book().read(PaperKey.API_LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey)!!
            )
        ).get(CoursesViewModel::class.java)
        // Made once in onCreate and reattached on every view build, so a rebuilt view shows the
        // courses already loaded without a new request.
        adapter = CoursesRecyclerAdapter(activity!!, this)

        // A tap disables the grid until the user is back from the opened course.
        val manager = (activity as MainActivity).manager
        // Runs on every change to MainActivity's back stack. The grid is enabled again only when
        // the count falls to 0, that is, once every opened screen has been popped.
        manager.addOnBackStackChangedListener {
            if (manager.backStackEntryCount == 0) adapter.onWidgetEnable(true)
        }

        // The first load starts here rather than in onViewCreated, so rebuilding the view does not
        // fetch the list again. When offline, nothing is requested until a pull-to-refresh.
        if (isOnline()) {
            showLoader()
            viewModel.getCourses()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_courses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observed against the view lifecycle. The result of the request started in onCreate
        // arrives here once the view exists, because LiveData keeps its latest value.
        viewModel.coursesResponse().observe(viewLifecycleOwner, Observer { consumeResponse(it) })
        recyclerView.adapter = adapter

        // Sets the colours of the pull-to-refresh spinner.
        srlMainLayout.setColorSchemeColors(
            ContextCompat.getColor(activity!!, R.color.red),
            ContextCompat.getColor(activity!!, R.color.splash_green),
            ContextCompat.getColor(activity!!, R.color.yellow_btn)
        )
        // A pull checks the connection again. When online it reloads; when offline it swaps to the
        // no-connection layout.
        srlMainLayout.setOnRefreshListener {
            changeUi(isOnline())
        }

        // Offline at view creation, the no-connection layout is shown and no request is made.
        if (!isOnline()) onPageVisible(false)
    }

    private fun consumeResponse(response: ApiResponse) {
        when (response.status) {
            Status.LOADING -> onLog(THIS_CLASS, "Loading")
            Status.SUCCESS -> {
                (response.data!!.body() as CoursesResponse?)?.data?.let {
                    // An odd count leaves the last course alone in its row, so it is centred.
                    if (it.size % 2 == 1) adapter.setEven(it.size - 1)
                    // setEven receives the last index before setData runs. With 7 courses it gets
                    // 6; with 6 courses it is not called.
                    adapter.setData(it)
                }
                cancelLoader()
            }
            Status.ERROR -> {
                // On a 401 the stored token is deleted and the user is sent to LoginActivity.
                // Other HTTP errors only end the loader and the spinner.
                if (response.error!!.code() == 401) {
                    Paper.book().delete(PaperKey.TOKEN.constantKey)
                    startActivity(Intent(activity, LoginActivity::class.java))
                    activity!!.finish()
                }
                cancelLoader()
            }
            Status.THROWABLE -> cancelLoader()
        }
    }

    // The list, which sits inside the refresh layout, and the no-connection layout are always
    // shown opposite to each other.
    private fun onPageVisible(isVisible: Boolean) {
        srlMainLayout.visibility = if (isVisible) View.VISIBLE else View.GONE
        clNoConnectionLayout.visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    // Also stops the pull-to-refresh spinner, so a refresh ends with any response, errors and
    // exceptions included.
    override fun cancelLoader() {
        super.cancelLoader()
        srlMainLayout.isRefreshing = false
    }

    // Overrides BaseFragment's changeUi and is called by the refresh listener. When online it
    // shows the loader and reloads. In both cases onPageVisible matches the layout to the
    // connection.
    override fun changeUi(isConnected: Boolean) {
        if (isConnected) {
            showLoader()
            viewModel.getCourses()
        }
        onPageVisible(isConnected)
    }

    // CategoryFragment.newInstance stores the course id as INDEX and the category text as TITLE.
    // The screen is pushed onto courses_fragments under the CoursesFragment tag, and the
    // back-stack listener in onCreate re-enables the grid once it is popped.
    override fun onCLick(courseID: Int, category: String) {
        (activity as MainActivity).setToBackStackWithMenu(
            R.id.courses_fragments,
            CategoryFragment.newInstance(courseID, category),
            FragmentTagEnum.CoursesFragment.constantKey
        )
    }
}
