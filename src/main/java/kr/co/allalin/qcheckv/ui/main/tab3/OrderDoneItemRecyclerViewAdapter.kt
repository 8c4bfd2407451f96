/*
 * Binds each DoneItemContent.DoneItem to one row, filling in its code, content, date, order type,
 * grade, specialName and IMEI, and wiring up a QR button. A single click listener is shared by all
 * rows. It reads the item stored in the tapped button's tag and passes it to mListener. In
 * OrderDoneItemFragment, that listener opens the QR dialog.
 */
package kr.co.allalin.qcheckv.ui.main.tab3

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kr.co.allalin.qcheckv.App
import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.tab3.data.DoneItemContent

class OrderDoneItemRecyclerViewAdapter(
    private val mValues: List<DoneItemContent.DoneItem>,
    private val mListener: OrderDoneItemFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<OrderDoneItemRecyclerViewAdapter.ViewHolder>() {

    /**
     * One instance serves every row; this works because the item travels in the view's tag, not in
     * a per-row closure.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as DoneItemContent.DoneItem
            // QR보기 클릭 일때
            // Notify the listener that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_orderdoneitem, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mCodeView.text = item.code
        holder.mContentView.text = item.content
        holder.mDateView.text = item.date


        // Cancellation outranks the O2O flag: an item with both isCancel and isO2O true gets the
        // cancel label and colour.
        if(item.isCancel) {
            holder.mOrderTypeView.text = App.instance.getString(R.string.orderitem_cancel)
            holder.mOrderTypeView.setTextColor(App.instance.getColor(R.color.ordertypeCancel))
        }
        else{
            // The label and the colour are chosen by the same isO2O test, so they always match.
            holder.mOrderTypeView.text = App.instance.getString(if(item.isO2O) R.string.orderitem_o2o else R.string.orderitem_order)
            holder.mOrderTypeView.setTextColor(App.instance.getColor(if(item.isO2O) R.color.ordertypeO2O else R.color.ordertypeOrder))
        }

        holder.mGradeView.text = item.grade.toString()

        // The view named for price shows specialName.
        holder.mPriceView.text = item.specialName

        holder.mImeiView.text = "IMEI : ${item.imei}"
        // The tag is set again on every bind, so a recycled row's button always refers to the item
        // now shown.
        holder.mQRButton.tag = item
        holder.mQRButton.setOnClickListener(mOnClickListener)
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Each view is found once per holder, so binding does no view lookups.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mCodeView: TextView = mView.findViewById(R.id.orderitemcode)
        val mContentView: TextView = mView.findViewById(R.id.orderitemname)
        val mDateView: TextView = mView.findViewById(R.id.orderitemdate)
        val mOrderTypeView: TextView = mView.findViewById(R.id.orderitemtype)
        val mGradeView: TextView = mView.findViewById(R.id.orderitemgrade)
        val mPriceView: TextView = mView.findViewById(R.id.orderitemprice)
        val mQRButton: Button = mView.findViewById(R.id.orderQRbutton)
        val mImeiView: TextView = mView.findViewById(R.id.orderimei)

        /**
         * Adds the row's content text in quotes to the default description.
         */
        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
