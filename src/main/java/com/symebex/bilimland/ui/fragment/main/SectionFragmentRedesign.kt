/*
 * Shows one course section as a list of expandable cards, one card per child, each holding a list
 * of lessons. On every resume, and again when the connection returns, it asks the view model for
 * the section's children using the stored token and the section ID from the arguments. Two
 * LiveData streams drive the screen: mainResponse builds the cards, and tokenResponse opens
 * WebViewActivity for the lesson last chosen. The fragment passes itself to each
 * LessonRecyclerAdapter as the CheckToken, and checkToken records the lesson and requests the
 * profile. A 401 on either stream deletes the stored token and sends the user to login.
 */
package com.symebex.bilimland.ui.fragment.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.symebex.bilimland.R
import com.symebex.bilimland.models.response.ApiResponse
import com.symebex.bilimland.models.response.Child
import com.symebex.bilimland.models.response.Section
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.activity.WebViewActivity
import com.symebex.bilimland.ui.adapter.LessonRecyclerAdapter
import com.symebex.bilimland.ui.fragment.base.BaseFragment
import com.symebex.bilimland.ui.interfaces.CheckToken
import com.symebex.bilimland.utils.CustomAnimator
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.IntentExtraKey
import com.symebex.bilimland.utils.enums.LangEnum
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.enums.Status
import com.symebex.bilimland.viewmodels.SectionFragmentViewModel
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView

import io.paperdb.Paper

import net.cachapa.expandablelayout.ExpandableLayout

class SectionFragmentRedesign : BaseFragment(), CheckToken {

    /**
     * Comes from the arguments in onViewCreated and is sent as a string to getChildren on each
     * resume and reconnect.
     */
    private var sectionID: Int = 0
    /**
     * Set by checkToken before the profile request, and read by consumeTokenResponse when that
     * request succeeds, so the web view opens the lesson picked last.
     */
    private var lessonID: Int = 0
    private lateinit var viewModel: SectionFragmentViewModel
    /**
     * Course title of the last rendered section, passed to the web view as the category name;
     * stays empty until a section with a course has rendered.
     */
    private var titleToWebView: String = ""
    private val shadowBoxList: ArrayList<ConstraintLayout> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_section_redesign, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments must exist and carry INDEX and TITLE; without them the !! throws here.
        sectionID = arguments!!.getInt(IntentExtraKey.INDEX.constantKey)

        requireView().findViewById<TextView>(R.id.category_title).text =
            arguments!!.getString(IntentExtraKey.TITLE.constantKey)

        toolbar = requireView().findViewById(R.id.toolbarSection)
        setArrowButtonColor()
        toolbar.setNavigationOnClickListener {
            activity!!.onBackPressed()
        }

        // The factory takes the stored API language, falling back to the KAZAKH key when none is
        // stored; with the fragment as owner, the same view model instance is returned while the
        // fragment lives.
        viewModel = ViewModelProvider(
            this, SectionFragmentViewModel.ViewModelFactory(
                Paper.book().read(
                    PaperKey.API_LANGUAGE.constantKey,
                    ApiLangEnum.KAZAKH.constantKey
                )!!
            )
        )
            .get(SectionFragmentViewModel::class.java)

        // Observing with viewLifecycleOwner ties the observers to this view, so recreating the
        // view does not stack duplicate observers.
        viewModel.mainResponse().observe(viewLifecycleOwner, Observer {
            consumeResponse(it)
        })

        viewModel.tokenResponse().observe(viewLifecycleOwner, Observer {
            consumeTokenResponse(it)
        })
    }

    private fun consumeResponse(apiResponse: ApiResponse) {
        when (apiResponse.status) {
            Status.LOADING -> {
                showLoader()
            }
            Status.SUCCESS -> {
                cancelLoader()
                try {
                    // The body is cast to Section. A null body or a failure while rendering is
                    // caught and only logged.
                    val response = apiResponse.data!!.body() as Section
                    renderResponse(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Status.ERROR -> {
                // A 401 means the stored token was rejected, so it is removed, login is started
                // and the host activity is finished. Any other error code only hides the loader.
                // error must be non-null for an ERROR state, or the !! throws.
                if (apiResponse.error!!.code() == 401) {
                    Paper.book().delete(PaperKey.TOKEN.constantKey)
                    startActivity(Intent(activity, LoginActivity::class.java))
                    activity!!.finish()
                }
                cancelLoader()
            }
            Status.THROWABLE -> {
                cancelLoader()
            }
        }
    }

    /**
     * The profile response works only as a token check: its data is ignored, and success opens the
     * web view for lessonID.
     */
    private fun consumeTokenResponse(apiResponse: ApiResponse) {
        when (apiResponse.status) {
            Status.LOADING -> {
                showLoader()
            }
            Status.SUCCESS -> {
                cancelLoader()
                try {
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra(
                        IntentExtraKey.LESSON_ID.constantKey, lessonID
                    )
                    intent.putExtra(
                        IntentExtraKey.CATEGORY_NAME.constantKey, titleToWebView
                    )

                    activity!!.startActivity(intent)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Status.ERROR -> {
                if (apiResponse.error!!.code() == 401) {
                    Paper.book().delete(PaperKey.TOKEN.constantKey)
                    startActivity(Intent(activity, LoginActivity::class.java))
                    activity!!.finish()
                }
                cancelLoader()
            }
            Status.THROWABLE -> {
                cancelLoader()
            }
        }
    }

    /**
     * A null section or null data leaves the screen unchanged. The cards are drawn before the
     * course title is read, so a null course still leaves the cards on screen but skips the header
     * title and image, and the exception goes to the catch in consumeResponse.
     */
    private fun renderResponse(response: Section?) {
        if (response?.data != null) {
            drawLessonsListRedesign(response.data!!.children)

            titleToWebView = response.data!!.course!!.title!!

            requireView().findViewById<TextView>(R.id.tvSectionTitle).text =
                response.data!!.title

            Glide.with(activity!!).load(response.data!!.icon)
                .into(requireView().findViewById<RoundedImageView>(R.id.rivSectionImg))
        }
    }

    /**
     * The data is fetched again on every resume and the scroll is reset to the top. A stored token
     * must exist here, or the !! throws.
     */
    override fun onResume() {
        super.onResume()
        if (isOnline()) {
            showLoader()
            viewModel.getChildren(Paper.book().read(PaperKey.TOKEN.constantKey)!!, "$sectionID")
        } else {
            onPageVisible(false)
        }
        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).scrollTo(0, 0)
    }

    /**
     * Content and the no-connection layout are never visible together; one is always VISIBLE and
     * the other GONE.
     */
    private fun onPageVisible(isVisible: Boolean) {
        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).visibility =
            if (isVisible) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.clNoConnectionLayout).visibility =
            if (isVisible) View.GONE else View.VISIBLE
    }

    /**
     * When the connection returns, the children are fetched again before the content is shown;
     * when it drops, only the no-connection layout is shown.
     */
    override fun changeUi(isConnected: Boolean) {
        if (isConnected) {
            showLoader()
            viewModel.getChildren(Paper.book().read(PaperKey.TOKEN.constantKey)!!, "$sectionID")
        }
        onPageVisible(isConnected)
    }

    /**
     * Rebuilds the container from scratch, so repeated responses replace the cards instead of
     * adding to them. The local lists run in parallel, indexed by card position, and each click
     * listener captures its ind to reach the views of its own card.
     */
    private fun drawLessonsListRedesign(children: List<Child>?) {
        requireView().findViewById<LinearLayout>(R.id.llSpinnerContainer).removeAllViews()
        val expandLayList = arrayListOf<ExpandableLayout>()
        val expandIconList = arrayListOf<ImageView>()
        val greenBoxList = arrayListOf<ConstraintLayout>()
        val shadowBoxList = arrayListOf<ConstraintLayout>()
        val percentList = arrayListOf<TextView>()
        val progressTextList = arrayListOf<TextView>()
        val childTitleList = arrayListOf<TextView>()

        shadowBoxList.clear()

        // A null children list throws here; consumeResponse catches and logs it, leaving an empty
        // container.
        for ((ind, child) in children!!.iterator().withIndex()) {
            val itemSection = layoutInflater.inflate(R.layout.item_section, null, false)

            // The language decides the layout of the card header. In Russian, the label is the
            // child string followed by the number, and the percent goes into
            // tvChildCompletePercent. Otherwise, for ind 2 the label is "3-" followed by the
            // lowercased string, the percent goes into tvChildCompleteText, and
            // tvChildCompletePercent shows the lowercased complete string. The two views therefore
            // swap roles, and the click handler has to mirror that swap.
            if (Paper.book().read(PaperKey.LANGUAGE.constantKey, LangEnum.KAZAKH.constantKey)!! == LangEnum.RUSSIAN.constantKey) {
                itemSection.findViewById<TextView>(R.id.tvChildText).text =
                    "${activity!!.resources.getString(R.string.child)} ${ind + 1}"

                itemSection.findViewById<TextView>(R.id.tvChildCompletePercent).text =
                    "${child.progress}%"
            } else {
                itemSection.findViewById<TextView>(R.id.tvChildText).text =
                    "${ind + 1}-${activity!!.resources.getString(R.string.child).toLowerCase()}"

                itemSection.findViewById<TextView>(R.id.tvChildCompleteText).text =
                    "${child.progress}%"

                itemSection.findViewById<TextView>(R.id.tvChildCompleteText).setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.progress
                    )
                )

                itemSection.findViewById<TextView>(R.id.tvChildCompletePercent).text =
                    resources.getString(R.string.complete).toLowerCase()

                itemSection.findViewById<TextView>(R.id.tvChildCompletePercent).setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.ef_grey
                    )
                )
            }

            itemSection.findViewById<TextView>(R.id.tvChildTitle).text =
                child.title

            // Each child needs a non-null title and lessons; either null throws and stops drawing
            // the remaining cards.
            val adapter = LessonRecyclerAdapter(activity!!, this, child.title!!)
            adapter.setData(child.lessons!!)

            itemSection.findViewById<RecyclerView>(R.id.recyclerView).adapter =
                adapter

            expandLayList.add(itemSection.findViewById(R.id.expandableLayout))
            expandIconList.add(itemSection.findViewById(R.id.iviconDropDown))
            greenBoxList.add(itemSection.findViewById(R.id.clGreenSpinnerLayout))
            percentList.add(itemSection.findViewById(R.id.tvChildCompletePercent))
            progressTextList.add(itemSection.findViewById(R.id.tvChildCompleteText))
            shadowBoxList.add(itemSection.findViewById(R.id.clShadowLayout))
            childTitleList.add(itemSection.findViewById(R.id.tvChildTitle))

            // Each card starts collapsed, with a 200 ms expand and collapse animation.
            expandLayList[ind].setDuration(200)
            expandLayList[ind].collapse()

            // Tapping the card toggles it: expanding turns the header green with white text, and
            // collapsing restores the white box and the language-specific colors.
            shadowBoxList[ind].setOnClickListener {
                if (expandLayList[ind].isExpanded) {
                    CustomAnimator.animateUp(expandIconList[ind])

                    greenBoxList[ind].background =
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.rounded_white_box
                        )

                    childTitleList[ind].setTextColor(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.black
                        )
                    )

                    // Puts back the colors set at build time: whichever view holds the percent
                    // gets the progress color and the other gets grey, matching the role swap made
                    // above.
                    if (Paper.book().read(PaperKey.LANGUAGE.constantKey, LangEnum.KAZAKH.constantKey)!! == LangEnum.RUSSIAN.constantKey) {
                        percentList[ind].setTextColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.progress
                            )
                        )

                        progressTextList[ind].setTextColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.ef_grey
                            )
                        )
                    } else {
                        percentList[ind].setTextColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.ef_grey
                            )
                        )

                        progressTextList[ind].setTextColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.progress
                            )
                        )
                    }

                    expandLayList[ind].collapse()
                } else {
                    CustomAnimator.animateDown(expandIconList[ind])

                    greenBoxList[ind].background =
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.rounded_green_spinner_box
                        )

                    percentList[ind].setTextColor(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.white
                        )
                    )

                    progressTextList[ind].setTextColor(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.white
                        )
                    )

                    childTitleList[ind].setTextColor(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.white
                        )
                    )

                    expandLayList[ind].expand()

                    // Scroll the opened item to the top of the list once the expand has begun
                    val scrollOffSet = shadowBoxList[ind].parent.parent as View
                    // The target scroll is the top of the box's grandparent plus the box's own
                    // top, so a grandparent at 400 and a box at 16 scroll to 416. The 210 ms delay
                    // falls just after the 200 ms expand duration.
                    ViewPropertyObjectAnimator.animate(requireView().findViewById<NestedScrollView>(R.id.nestedScrollView))
                        .scrollY(scrollOffSet.top + shadowBoxList[ind].top).setStartDelay(210)
                        .start()
                }
            }

            // Cards are added in the order of the children list, so the position in the container
            // matches ind.
            requireView().findViewById<LinearLayout>(R.id.llSpinnerContainer).addView(
                itemSection
            )
        }
    }

    /**
     * Only records the lesson and starts the profile request; the web view opens later, from
     * consumeTokenResponse, once that request succeeds. A stored token must exist, or the !!
     * throws.
     */
    override fun checkToken(lessonId: Int, title: String) {
        lessonID = lessonId
        viewModel.getProfile(Paper.book().read(PaperKey.TOKEN.constantKey)!!)
    }
}
