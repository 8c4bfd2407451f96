/*
 * Binds a list of TestCodeItem rows, showing each item's code and date plus an exterior button and
 * a QR button, and reports button presses to an optional listener. Each button carries its item in
 * its tag, and the click handlers read the item back from there. The exterior button is enabled
 * only for items whose exterior flag is set. Its colour shows whether TestCodeContent reports that
 * item's exterior check as done.
 */
package kr.co.allalin.qcheckv.ui.main.tab1

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.tab1.data.TestCodeContent
import kr.co.allalin.qcheckv.ui.main.tab1.data.TestCodeContent.TestCodeItem

class MyTestCodeRecyclerViewAdapter(
    private val mValues: ArrayList<TestCodeItem>,
    private val mListener: MyTestCodeRecyclerViewAdapter.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<MyTestCodeRecyclerViewAdapter.ViewHolder>() {

    /**
     * The listener may be null, and then both buttons do nothing when pressed.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: TestCodeItem)
        fun onQRCodeInteraction(codeStr: String)
    }

    private val mOnClickListener: View.OnClickListener

    init {
        // One handler is shared by every row; it finds its item through the tag set in
        // onBindViewHolder and forwards it only when exterior is true.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as TestCodeItem

            if (item.exterior) {
                mListener?.onListFragmentInteraction(item)

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_testcode, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mCodeView.text = item.code
        holder.mDateView.text = item.date
        holder.mExtButton.setEnabled(item.exterior)
        holder.mExtButton.tag = item
        // The background is red when TestCodeContent.isExteriorDone returns true for this code,
        // and navy otherwise.
        holder.mExtButton.setBackgroundResource(
                if(TestCodeContent.isExteriorDone(item.code))R.drawable.btn_red_n else R.drawable.btn_navy)
        holder.mExtButton.setOnClickListener(mOnClickListener)

        holder.mQRButton.tag = item;
        holder.mQRButton.setOnClickListener { v ->
            mListener?.onQRCodeInteraction((v.tag as TestCodeItem).code)
        }

    }

    override fun getItemCount(): Int = mValues.size

    /**
     * This clears and refills mValues, which is the same ArrayList passed to the constructor, so
     * the caller's list changes too. For three new items, it first notifies a full change on the
     * emptied list, then notifies an insert of range (0, 3).
     */
    fun setData(newData: List<TestCodeItem>) {
        mValues.clear()
        notifyDataSetChanged()
        mValues.addAll(newData)
        notifyItemRangeInserted(0, mValues.size)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mCodeView: TextView = mView.findViewById(R.id.itemcode)
        val mDateView: TextView = mView.findViewById(R.id.itemdate)
        val mExtButton: Button = mView.findViewById(R.id.itembutton)
        val mQRButton: Button = mView.findViewById(R.id.itemQRbutton)

        override fun toString(): String {
            // The row's date text is appended to the default description.
            return super.toString() + " '" + mDateView.text + "'"
        }
    }
}
