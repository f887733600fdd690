/*
 * Shows lessons as rows, one per Lesson, and passes a tapped lesson's id to CheckToken along with
 * the title the adapter was built with. setData must run before the RecyclerView asks for the item
 * count, because the list is lateinit and reading it earlier throws. Each bind resets the row
 * background, then fills the two text views in an order chosen by the buildLang string resource.
 */
package com.symebex.bilimland.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.symebex.bilimland.R
import com.symebex.bilimland.models.response.Lesson
import com.symebex.bilimland.ui.interfaces.CheckToken
import java.util.Locale

class LessonRecyclerAdapter(private val context: Context, private val checkToken: CheckToken, private val title: String) : RecyclerView.Adapter<LessonRecyclerAdapter.ViewHolder>() {
    /**
     * Replaced whole by setData; the given list is kept by reference, not copied.
     */
    private lateinit var lessons:List<Lesson>

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.child)
        val completeText = view.findViewById<TextView>(R.id.complete_text)
        val progressText = view.findViewById<TextView>(R.id.progress)
        val background = view.findViewById<ConstraintLayout>(R.id.item_background)
    }

    fun setData(lessons:List<Lesson>){
        this.lessons = lessons
        // Rebinds every visible row, because the whole list may differ from the previous one.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_spinner, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return lessons.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val quiz = lessons[position]
        holder.title.text  = quiz.title
        // A recycled row may still be grey from a tap on another lesson.
        holder.background.background = ContextCompat.getDrawable(context,R.drawable.rounded_white_box)
        holder.progressText.text = quiz.progress.toString()
        holder.completeText.text = context.resources.getString(R.string.complete)
        // Example with progress 40: for "ru", completeText reads the complete string plus a space
        // and progressText reads "40%". Otherwise completeText reads "40% " in the progress colour
        // and progressText shows the lower-cased complete string in grey, so the number comes
        // first.
        if(context.resources.getString(R.string.buildLang)=="ru") {
            holder.completeText.text = context.resources.getString(R.string.complete) + " "
            holder.progressText.text = quiz.progress.toString() + "%"
            holder.completeText.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.ef_grey
                )
            )
        } else {
            holder.completeText.text = quiz.progress.toString() + "% "
            holder.completeText.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.progress
                )
            )
            holder.progressText.text = context.resources.getString(R.string.complete).lowercase(Locale.getDefault())
            holder.progressText.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.ef_grey
                )
            )
        }

        // Each bind replaces the row's previous listener. The row is disabled while checkToken
        // runs, then enabled again; the grey background stays until the row is bound again.
        holder.itemView.setOnClickListener {
            holder.itemView.isEnabled = false
            holder.background.background = ContextCompat.getDrawable(context,R.drawable.rounded_grey_box)
            val lessonId = lessons[position].id
            // Throws if the lesson has no id.
            checkToken.checkToken(lessonId!!, title)
            holder.itemView.isEnabled = true
        }
    }


}
