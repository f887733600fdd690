/*
 * Shows courses in a grid, each card with a title, a subtitle and a centre-cropped Glide preview.
 * setData replaces the list and redraws all rows; a card tap sends the course id and title to
 * OnCLick once, then taps are ignored until onWidgetEnable(true). The first bind records the
 * background's start and end margins, and later binds use them to shift only the last item when
 * its index matches the value given to setEven, resetting every other card.
 */
package com.symebex.bilimland.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.symebex.bilimland.R
import com.symebex.bilimland.models.response.Course
import com.symebex.bilimland.ui.interfaces.OnCLick
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView

class CoursesRecyclerAdapter(
    private val context: Context,
    private val onClick: OnCLick
) :
    RecyclerView.Adapter<CoursesRecyclerAdapter.ViewHolder>() {

    private var courses = listOf<Course>()
    private var isWidgetEnabled: Boolean = true
    /**
     * Index set by setEven; while it is null, no card is shifted.
     */
    private var even: Int? = null
    private var start: Int? = null
    private var end: Int? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setData(courses: List<Course>) {
        this.courses = courses
        notifyDataSetChanged()
    }

    fun setEven(numb: Int) {
        even = numb
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_course, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return courses.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentCourse = courses[position]
        holder.courseGrade.text = currentCourse.subtitle
        holder.courseName.text = currentCourse.title
        holder.itemView.setOnClickListener {
            if (isWidgetEnabled) {
                isWidgetEnabled = false
                // id and title must be non-null, or the !! throws.
                onClick.onCLick(currentCourse.id!!, currentCourse.title!!)
            }
        }

        // The background's layout params must be GridLayoutManager.LayoutParams, or this cast
        // throws.
        val marginParams = holder.background.layoutParams as GridLayoutManager.LayoutParams
        if (start == null) {
            // Saves the original margins from the first view bound, before any view is shifted.
            start = marginParams.marginStart
            end = marginParams.marginEnd
        }
        // Example: width 300, start 8 and end 8 give marginStart 150 + 8 + 8 = 166, which moves
        // the last card right.
        if (even != null && even == position && position == courses.size - 1) {
            marginParams.marginStart = (marginParams.width / 2) + start!! + end!!
        } else {
            // The reset is needed because a recycled view may still carry the shifted margin from
            // an earlier bind.
            marginParams.marginStart = start!!
        }

        Glide.with(context)
            .load(currentCourse.preview)
            .centerCrop()
            .into(holder.courseImage)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val courseImage: RoundedImageView = view.findViewById(R.id.subject_group_image)
        val courseName: TextView = view.findViewById(R.id.subject_group_name)
        val courseGrade: TextView = view.findViewById(R.id.subject_group_grades)
        val background: ConstraintLayout = view.findViewById(R.id.item_background)
    }

    fun onWidgetEnable(isEnable: Boolean) {
        isWidgetEnabled = isEnable
    }
}
