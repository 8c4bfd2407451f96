/*
 * Binds each TestDoneItem to a row showing its code and content, plus a result button whose
 * colour, text and enabled state follow isDone and messageCode. Every bound button stores its item
 * in its tag and shares one click listener. That listener reads the tag back and passes the item
 * to the fragment's listener, and clicks do nothing if no listener was given.
 */
package kr.co.allalin.qcheckv.ui.main.tab2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.tab2.data.TestDoneContent.TestDoneItem

/**
 * [RecyclerView.Adapter] that can display a [TestDoneItem] and makes a call to the
 * specified [TestDoneItemFragment.OnListFragmentInteractionListener].
 */
class TestDoneItemRecyclerViewAdapter(
    private val mValues: List<TestDoneItem>,
    private val mListener: TestDoneItemFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<TestDoneItemRecyclerViewAdapter.ViewHolder>() {

    private val mOnClickListener: View.OnClickListener

    init {

        // One listener serves all rows, so the item must come from the clicked view's tag, not
        // from a captured position.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as TestDoneItem
            // Notify the listener that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_testdoneitem, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        holder.mCodeView.text = item.code
        holder.mContentView.text = item.content

        val btn: Button = holder.mResultBtn
        // "Y" gives an enabled navy button, and "R" gives an enabled red button. Any other value
        // looks like "Y" but is disabled, so only "Y" and "R" items reach the listener.
        when (item.isDone) {
            "Y" -> {
                btn.setBackgroundResource(R.drawable.btn_navy)
                btn.setText(R.string.testresult)
                btn.isEnabled = true
            }
            "R" -> {
                btn.setBackgroundResource(R.drawable.btn_red_n)
                // Any messageCode other than "0001", including null, gets the message text.
                if(item.messageCode == "0001") {
                    btn.setText(R.string.result_retake)
                } else {
                    btn.setText(R.string.result_message)
                }
                btn.isEnabled = true
            }
            else -> {
                btn.setBackgroundResource(R.drawable.btn_navy)
                btn.setText(R.string.testresult)
                btn.isEnabled = false
            }

        }

        with(btn) {
            // The tag is set on every bind because holders are recycled, so it always matches the
            // item now at this position.
            tag = item
            setOnClickListener(mOnClickListener)
        }

    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mCodeView: TextView = mView.findViewById(R.id.itemcode)
        val mContentView: TextView = mView.findViewById(R.id.itemdate)
        val mResultBtn: Button = mView.findViewById(R.id.btnResult)

        override fun toString(): String {
            // The label includes the row's content text, so a printed holder can be identified.
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
