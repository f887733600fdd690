/*
 * Shows the sections of one course, loaded by the id that newInstance stores in the arguments.
 * Each onViewCreated sets up the toolbar and the About link, makes a new CategoryRecyclerAdapter,
 * observes the category LiveData and calls changeUi with the current connection state. changeUi
 * either shows the loader and requests the sections or shows the no-connection layout. Every
 * response ends the loader; a 401 also drops the stored token and returns to LoginActivity.
 * Tapping a section opens SectionFragmentRedesign in courses_fragments with that section's id and
 * the same title.
 */
package com.symebex.bilimland.ui.fragment.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.symebex.bilimland.R
import com.symebex.bilimland.models.response.ApiResponse
import com.symebex.bilimland.models.response.Category
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.activity.MainActivity
import com.symebex.bilimland.ui.adapter.CategoryRecyclerAdapter
import com.symebex.bilimland.ui.fragment.base.BaseFragment
import com.symebex.bilimland.ui.fragment.profile.AboutFragment
import com.symebex.bilimland.ui.interfaces.OnCLick
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.FragmentTagEnum
import com.symebex.bilimland.utils.enums.IntentExtraKey
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.enums.Status
import com.symebex.bilimland.viewmodels.CoursesViewModel
import io.paperdb.Paper
import kotlinx.android.synthetic.main.fragment_category.*

/**
 * A course's sections. The view is rebuilt on every return from a fragment opened here, and each
 * build loads the sections again with a fresh, enabled adapter.
 */
class CategoryFragment : BaseFragment(), OnCLick {

    // Stores the course id under INDEX and the title under TITLE. onViewCreated, changeUi and
    // onCLick read these keys and assert that arguments are present, so the fragment must be
    // created with them.
    companion object {
        fun newInstance(courseId: Int, title: String): CategoryFragment {
            val args = Bundle()
            args.putInt(IntentExtraKey.INDEX.constantKey, courseId)
            args.putString(IntentExtraKey.TITLE.constantKey, title)
            val fragment = CategoryFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // Prefix for this class's onLog messages.
    private val THIS_CLASS = "CategoryFragment."
    private lateinit var viewModel: CoursesViewModel
    private lateinit var adapter: CategoryRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The token and language are read on each onCreate. The factory uses them only when no
        // view model is kept for this fragment yet, so a changed language reaches only a newly
        // created fragment.
        viewModel = ViewModelProvider(
            this,
            CoursesViewModel.ViewModelFactory(
                Paper.book().read(PaperKey.TOKEN.constantKey, ""),
                Paper.book().read(PaperKey.API_LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey)!!
            )
        ).get(CoursesViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = toolbarCategory
        setArrowButtonColor()
        toolbar.setNavigationOnClickListener {
            activity!!.onBackPressed()
        }
        // Reads the title from the arguments that newInstance set.
        tvCategoryTitle.text = arguments!!.getString(IntentExtraKey.TITLE.constantKey)
        // Pushes AboutFragment onto the same container under the same tag as the section screens.
        tvAboutCourse.setOnClickListener {
            (activity as MainActivity).setToBackStackWithMenu(
                R.id.courses_fragments,
                AboutFragment(),
                FragmentTagEnum.CoursesFragment.constantKey
            )
        }

        // A new adapter is made on each view build. It starts empty and is filled by the response
        // to the request that changeUi makes below.
        adapter = CategoryRecyclerAdapter(activity!!, this)
        recyclerView.adapter = adapter

        // Observed with the view lifecycle, so each rebuilt view has one observer and the old one
        // is removed with its view. LiveData hands its latest value to a new active observer, so a
        // previous result can fill the new adapter before the new request returns.
        viewModel.categoryResponse().observe(viewLifecycleOwner, Observer { consumeResponse(it) })
        changeUi(isOnline())
    }

    private fun consumeResponse(response: ApiResponse) {
        when (response.status) {
            Status.LOADING -> onLog(THIS_CLASS, "Loading")
            Status.SUCCESS -> {
                (response.data!!.body() as Category?)?.data?.sections?.let { adapter.setData(it) }
                cancelLoader()
            }
            Status.ERROR -> {
                // On a 401 the stored token is deleted and LoginActivity is started. The current
                // activity is finished, so Back does not return to it. Other HTTP errors only end
                // the loader.
                if (response.error!!.code() == 401) {
                    Paper.book().delete(PaperKey.TOKEN.constantKey)
                    startActivity(Intent(activity, LoginActivity::class.java))
                    activity!!.finish()
                }
                cancelLoader()
            }
            // Exceptions only end the loader; no message is shown.
            Status.THROWABLE -> cancelLoader()
        }
    }

    // Overrides BaseFragment's changeUi and is also called from onViewCreated. When online it
    // shows the loader and requests the course's sections by the INDEX argument. The list and the
    // no-connection layout are always shown opposite to each other.
    override fun changeUi(isConnected: Boolean) {
        if (isConnected) {
            showLoader()
            viewModel.getCategory(arguments!!.getInt(IntentExtraKey.INDEX.constantKey))
        }
        recyclerView.visibility = if (isConnected) View.VISIBLE else View.GONE
        clNoConnectionLayout.visibility = if (isConnected) View.GONE else View.VISIBLE
    }

    // The tapped item's id goes under INDEX, and this fragment's TITLE is passed on unchanged, so
    // the next screen keeps the course title.
    override fun onCLick(courseID: Int) {
        val args = Bundle()
        args.putInt(IntentExtraKey.INDEX.constantKey, courseID)
        args.putString(IntentExtraKey.TITLE.constantKey, arguments!!.getString(IntentExtraKey.TITLE.constantKey))
        val fragment = SectionFragmentRedesign()
        fragment.arguments = args
        (activity as MainActivity).setToBackStackWithMenu(
            R.id.courses_fragments,
            fragment,
            FragmentTagEnum.CoursesFragment.constantKey
        )
    }
}
