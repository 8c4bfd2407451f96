/*
 * Renders one row per extra question and rebuilds its choices on every bind, one RadioButton per
 * answer string. The RadioGroup and the item's answer stay in step both ways: a bind checks the
 * button for the stored answer, and a user's check writes the matching Answer back into the item
 * and reports the item to the listener, if there is one.
 */
package kr.co.allalin.qcheckv.ui.main.tab1

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.tab1.data.OtherItemContent.AdditionalQuestionItem
import kr.co.allalin.qcheckv.ui.main.tab1.data.OtherItemContent.Answer

/**
 * Shows each extra question with its answer strings as choices. Choice i stands for the answer
 * whose selectedIndex() is i.
 */
class OtherItemRecyclerViewAdapter(
    private val mValues: List<AdditionalQuestionItem>,
    private val mListener: OtherItemFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<OtherItemRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_otheritem, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mQuestionView.text = item.question
        // A recycled row still carries the previous question's choices and listener.
        holder.mAnswers.setOnCheckedChangeListener(null)
        holder.mAnswers.removeAllViews()
        item.answerStrings.forEachIndexed { index, s ->
            holder.mAnswers.addView(RadioButton(holder.mView.context).apply {
                // Ids start at 1, and the check and the listener undo the +1; for example the
                // answer whose selectedIndex() is 2 checks the button with id 3, the third choice.
                id = index + 1
                text = s
            })
        }
        // The check runs before the listener is attached, so restoring the stored answer neither
        // rewrites the item nor calls mListener.
        holder.mAnswers.check(item.answer.selectedIndex() + 1)
        // first() throws NoSuchElementException when no Answer has the index checkedId − 1, so
        // each choice position needs a matching Answer.
        holder.mAnswers.setOnCheckedChangeListener { _, checkedId ->
            item.answer = Answer.values().first { it.selectedIndex() == checkedId - 1 }
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mQuestionView: TextView = mView.findViewById(R.id.question)
        val mAnswers: RadioGroup = mView.findViewById(R.id.answers)
    }
}
