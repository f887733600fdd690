/*
 * Shows a list of course sections as cards, each with a progress percentage and bar, a title, a
 * review score and rating bar, an HTML description and an icon loaded with Glide. setData swaps in
 * a new list and redraws every row, and onBindViewHolder fills a recycled ViewHolder from the
 * section at its position. Each description starts collapsed to four lines, and a show/hide label
 * toggles it using texts from the hosting BaseActivity's locale resources. The begin button passes
 * the section id to the OnCLick callback once, then ignores taps until onWidgetEnable(true) is
 * called.
 */
package com.symebex.bilimland.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.symebex.bilimland.R
import com.symebex.bilimland.models.response.SectionFromCourse
import com.symebex.bilimland.ui.activity.BaseActivity
import com.symebex.bilimland.ui.interfaces.OnCLick
import com.symebex.bilimland.utils.CustomAnimator
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView

class CategoryRecyclerAdapter(
    private val context: Context,
    private val onClick: OnCLick
) :
    RecyclerView.Adapter<CategoryRecyclerAdapter.ViewHolder>() {

    private var categories = listOf<SectionFromCourse>()
    /**
     * Shared by every row: a begin tap clears it, so later taps on any row do nothing until
     * onWidgetEnable sets it back to true.
     */
    private var isWidgetEnabled: Boolean = true

    @SuppressLint("NotifyDataSetChanged")
    fun setData(categories: List<SectionFromCourse>) {
        this.categories = categories
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentSection = categories[position]
        holder.completePercentText.text = "${currentSection.progress}%"
        // progress must be non-null, or the !! throws; toInt gives the bar the Int value it needs,
        // while the label above shows progress as it is.
        holder.sectionProgress.progress = currentSection.progress!!.toInt()
        holder.courseGrades.text = currentSection.title
        holder.numbRatingText.text = currentSection.review.toString()
        // review must be non-null here; the same value is also shown as text on the line above.
        holder.simpleRatingBar.rating = currentSection.review!!

        // From API 24 the overload with flags is used in compact mode; older versions fall back to
        // the deprecated single-argument call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            holder.descriptionText.text =
                Html.fromHtml(currentSection.description, Html.FROM_HTML_MODE_COMPACT);
        } else {
            @Suppress("DEPRECATION")
            holder.descriptionText.text =
                Html.fromHtml(currentSection.description);
        }

        // A recycled row may still be expanded for another section; a collapsed one is left as is.
        if (holder.descriptionText.maxLines != 4) {
            holder.descriptionText.maxLines = 4
            // context must be a BaseActivity, or this cast throws; getResByLocale supplies the
            // label text in the chosen locale.
            holder.showMore.text = (context as BaseActivity).getResByLocale().getString(R.string.show_text)
            holder.showMoreIcon.rotation = 0f
        }

        // Four lines means collapsed: a tap expands the text to unlimited lines and rotates the
        // icon down, and the next tap collapses it and rotates the icon up.
        holder.showMore.setOnClickListener {
            if (holder.descriptionText.maxLines == 4) {
                holder.descriptionText.maxLines = Int.MAX_VALUE
                holder.showMore.text = (context as BaseActivity).getResByLocale().getString(R.string.hide_text)
                CustomAnimator.animateRotateDown(holder.showMoreIcon)
            } else {
                holder.descriptionText.maxLines = 4
                holder.showMore.text = (context as BaseActivity).getResByLocale().getString(R.string.show_text)
                CustomAnimator.animateRotateUp(holder.showMoreIcon)
            }
        }

        holder.beginSectionButton.setOnClickListener {
            if (isWidgetEnabled) {
                isWidgetEnabled = false
                // id must be non-null; the flag is cleared before the callback runs, so a quick
                // second tap on any row is ignored.
                onClick.onCLick(currentSection.id!!)
            }
        }


        Glide.with(context)
            .load(currentSection.icon)
            .into(holder.courseImage)
    }

    /**
     * Looks up each child view once when a row is inflated, so binding does not search the layout
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val courseImage: RoundedImageView = view.findViewById(R.id.category_image)
        val sectionProgress: ProgressBar = view.findViewById(R.id.section_progress)
        val courseGrades: TextView = view.findViewById(R.id.text_grades)
        val completePercentText: TextView = view.findViewById(R.id.progress_percent)
        val numbRatingText: TextView = view.findViewById(R.id.numb_rating)
        val beginSectionButton: TextView = view.findViewById(R.id.begin_section)
        val descriptionText: TextView = view.findViewById(R.id.description_text)
        val simpleRatingBar: RatingBar = view.findViewById(R.id.simpleRatingBar)
        val showMore: TextView = view.findViewById(R.id.showAndHideText)
        val showMoreIcon: ImageView = view.findViewById(R.id.down_icon)
    }

    /**
     * Called by the screen to allow begin taps again after one has been handled, or to block them.
     */
    fun onWidgetEnable(isEnable: Boolean) {
        isWidgetEnabled = isEnable
    }
}
