/*
 * Lists previously viewed lessons, each with its title and a Glide-loaded preview. setData
 * replaces the list and redraws every row, and a row tap hands the lesson's id and root title to
 * the CheckToken callback.
 */
package com.symebex.bilimland.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.symebex.bilimland.R
import com.symebex.bilimland.models.response.HistoryLesson
import com.symebex.bilimland.ui.interfaces.CheckToken
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView

class HistoryLessonRecyclerAdapter(
    private val context: Context,
    private val checkToken: CheckToken,
) :
    RecyclerView.Adapter<HistoryLessonRecyclerAdapter.ViewHolder>() {

    private var lessons = listOf<HistoryLesson>()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(lessons: List<HistoryLesson>) {
        this.lessons = lessons
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history_lesson, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return lessons.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentLesson = lessons[position]
        holder.courseName.text = currentLesson.title
        Glide.with(context)
            .load(currentLesson.preview)
            .into(holder.courseImage)
        // The row is disabled only while checkToken runs and is enabled again as soon as the call
        // returns; id and rootTitle must be non-null, or the !! throws.
        holder.itemView.setOnClickListener{
            holder.itemView.isEnabled = false
            // The id is read from the list at the position captured at bind time, and the title
            // comes from the lesson bound to this row.
            checkToken.checkToken(lessons[position].id!!, currentLesson.rootTitle!!)
            holder.itemView.isEnabled = true
        }
    }

    /**
     * Holds the title and image views, found once for each inflated row.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val courseName: TextView = view.findViewById(R.id.text_title)
        val courseImage: RoundedImageView = view.findViewById(R.id.lesson_image)
    }
}
