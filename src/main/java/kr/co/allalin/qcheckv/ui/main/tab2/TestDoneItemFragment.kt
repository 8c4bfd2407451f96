/*
 * Shows the completed test items loaded by getList and sends each tapped item to a follow-up
 * screen. onCreateView sets up the list, and the refresh button and pull-to-refresh both call
 * refreshData, which also runs on every onResume. The list's adapter is only installed after a
 * load succeeds. The listener object takes taps from the adapter and either swaps the tab2fragment
 * container for a retake or order screen, pushing it onto the back stack, or shows an ErrorDialog.
 */
package kr.co.allalin.qcheckv.ui.main.tab2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.fragment_testdoneitem_list.view.*

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.Camera.ErrorDialog
import kr.co.allalin.qcheckv.ui.main.tab2.data.TestDoneContent.ITEMS
import kr.co.allalin.qcheckv.ui.main.tab2.data.TestDoneContent.TestDoneItem
import kr.co.allalin.qcheckv.ui.main.tab2.data.TestDoneContent.getList

/**
 * A fragment representing a list of Items.
 */
class TestDoneItemFragment : Fragment() {

    private var listener =

        object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: TestDoneItem) {
                // Only an "R" item with a non-null message is routed by messageCode, and any other
                // messageCode does nothing. Every other item, including an "R" item with a null
                // message, opens OrderFragment for its code.
                if (item.isDone == "R" && item.message != null) {
                    when(item.messageCode) { // 0001:재촬영, 0002:메시지
                        "0001" -> {
                            val fragment = ReTakePictureFragment.newInstance(item.code, item.message, item.cate01Num)
                            // fragmentManager is null while the fragment is not attached, and the
                            // ?. chain then skips the whole transaction.
                            val transaction = fragmentManager?.beginTransaction()
                            transaction?.replace(R.id.tab2fragment, fragment)
                            // Keeping this list on the back stack lets Back return to it, and the
                            // list is reloaded when onResume runs again.
                            transaction?.addToBackStack(null)
                            transaction?.commit()
                        }
                        "0002" -> {
                            val errorDialog  = ErrorDialog.newInstance(item.message)
                            // The dialog is shown through childFragmentManager, so it belongs to
                            // this fragment.
                            errorDialog.show(childFragmentManager, "dialog")
                        }
                        else -> {

                        }
                    }
                } else {
                    val fragment = OrderFragment.newInstance(item.code)
                    val transaction = fragmentManager?.beginTransaction()
                    transaction?.replace(R.id.tab2fragment, fragment)
                    transaction?.addToBackStack(null)

                    transaction?.commit()
                }

            }

        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_testdoneitem_list, container, false)

        with(view.testdonelist) {
            layoutManager = LinearLayoutManager(context)
            // The divider orientation comes from a fresh LinearLayoutManager, which is vertical by
            // default, matching the list's own manager.
            addItemDecoration(DividerItemDecoration(context, LinearLayoutManager(context).orientation))
            // adapter 설정은 refreshData()에서 수행.
        }

        //새로고침 버튼 이벤트
        view.refreshfab.setOnClickListener {
            refreshData()

        }

        view.refreshLayout.setOnRefreshListener {
            // 리스트 업데이트하기
            refreshData()
        }


        return view
    }

    fun refreshData() {
        // view is null before onCreateView or after the view is destroyed, and then the spinner
        // updates are skipped.
        view?.refreshLayout?.isRefreshing = true

        getList { success: Boolean ->
            view?.refreshLayout?.isRefreshing = false
            if(success) {
                // Each successful load builds a new adapter over the shared ITEMS list. After a
                // failed load, the previous adapter and its rows stay.
                view?.testdonelist?.adapter = TestDoneItemRecyclerViewAdapter(ITEMS, listener)
            }

            activity?.runOnUiThread {
                view?.refreshLayout?.isRefreshing = false
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }


    override fun onResume() {
        super.onResume()

        // The list reloads on every resume, both on first display and when returning from a pushed
        // screen.
        refreshData()
    }


    override fun onDetach() {
        super.onDetach()
    }



    /**
     * The adapter calls this for each enabled result button that is tapped.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: TestDoneItem)
    }

    companion object {

        @JvmStatic
        fun newInstance(): TestDoneItemFragment =
            TestDoneItemFragment()

    }
}
