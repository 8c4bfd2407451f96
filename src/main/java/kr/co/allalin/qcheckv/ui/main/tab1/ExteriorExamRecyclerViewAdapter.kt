/*
 * Binds a fixed list of ExamItem entries to rows inflated from fragment_exam_item: each row takes
 * its picture from the item's drawable resource id and its title from subject. The list is only
 * read, so the item count is its size and nothing here reacts to later changes to it.
 */
package kr.co.allalin.qcheckv.ui.main.tab1

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.tab1.data.PicExamContent.ExamItem

/**
 * Shows each example picture of a defect with its title.
 */
class ExteriorExamRecyclerViewAdapter(private val mValues: List<ExamItem>) :
    RecyclerView.Adapter<ExteriorExamRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_exam_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mImageView.setImageResource(item.imageResourceId)
        holder.mTitleView.text = item.subject
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Both child views are looked up once, when the holder is made, so binding a recycled row does
     * no further view searches.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mImageView: ImageView = mView.findViewById(R.id.examImage)
        val mTitleView: TextView = mView.findViewById(R.id.examTitle)
    }
}
