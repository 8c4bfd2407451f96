/*
 * Shows completed-order items in a vertical list with dividers, reloading it whenever the fragment
 * resumes, the floating button is tapped or the list is swiped down. refreshData turns the swipe
 * spinner on and asks DoneItemContent.getList for data. On success it puts a new
 * OrderDoneItemRecyclerViewAdapter over DoneItemContent.ITEMS on the list. The adapter hands
 * QR-button taps back through listener, which opens a QRDialog for the tapped item.
 */
package kr.co.allalin.qcheckv.ui.main.tab3

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.Util.QRDialog
import kr.co.allalin.qcheckv.ui.main.tab3.data.DoneItemContent

/**
 * A fragment representing a list of Items.
 */
class OrderDoneItemFragment : Fragment() {
    /**
     * Given to every adapter that refreshData creates; a tap on a row's QR button ends here and
     * shows QRDialog with that item's code under the tag "QR".
     */
    private var listener: OnListFragmentInteractionListener = object: OnListFragmentInteractionListener {
        override fun onListFragmentInteraction(item:DoneItemContent.DoneItem) {
            QRDialog(
                item.code
            ).show(fragmentManager, "QR")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_orderdoneitem_list, container, false)

        val list = view.findViewById<RecyclerView>(R.id.orderDonelist)
        // The layout manager is kept in a variable so the divider can use its orientation, which
        // is vertical by default.
        val mLayoutManager = LinearLayoutManager(list.context)
        list.layoutManager = mLayoutManager
        list.addItemDecoration(
            DividerItemDecoration(
                list.context,
                mLayoutManager.orientation
            )
        )

        // The button and the swipe gesture both run the same refreshData.
        view.findViewById<FloatingActionButton>(R.id.refreshfab).setOnClickListener {
            refreshData()
        }

        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            refreshData()
        }

        return view
    }

    //목록 데이터 불러오기
    fun refreshData(){
        // view is null when the fragment has no view yet or any more, so ?. turns these steps into
        // no-ops instead of failing.
        view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.let {
            it.isRefreshing = true
        }
        // The callback only gets a success flag; the rows themselves are read from
        // DoneItemContent.ITEMS.
        DoneItemContent.getList { ret ->
            view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.let {
                it.isRefreshing = false
            }

            // When ret is false, the current adapter is left in place, so the rows from the last
            // successful load stay on screen.
            if(ret){
                val list = view?.findViewById<RecyclerView>(R.id.orderDonelist)

                list?.let {
                    with(it) {
                        // A new adapter is built on each success rather than notifying the old
                        // one.
                        adapter =
                            OrderDoneItemRecyclerViewAdapter(
                                DoneItemContent.ITEMS,
                                listener
                            )
                    }
                }
            }

            // The spinner is reset here on the UI thread; if the fragment has no activity, this
            // step is skipped.
            activity?.runOnUiThread {
                view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.let {
                    it.isRefreshing = false
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onResume() {
        super.onResume()
        // Reloading here refreshes the list every time the fragment comes back into view.
        refreshData()
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Callback for a tap on a list item's QR button.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: DoneItemContent.DoneItem)
    }

    companion object {

        @JvmStatic
        fun newInstance() =
            OrderDoneItemFragment()
    }
}
