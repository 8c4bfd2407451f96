/*
 * Shows the shared TestCodeContent.ITEMS list in a RecyclerView and reloads it on resume, on the
 * reload button and on swipe-to-refresh. A LiveData observer tied to the view lifecycle refreshes
 * the adapter whenever ITEMS changes. Tapping an item writes its code and cate01Num into
 * ExteriorTestResult and swaps OtherItemFragment into tab1fragment, while a QR tap opens a
 * QRDialog for that string. The plus button first asks App.instance.update: if it reports true, a
 * blocking dialog opens a download page; otherwise a cart-insert JSON request is sent and the list
 * is reloaded on success.
 */
package kr.co.allalin.qcheckv.ui.main.tab1

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import org.json.JSONObject

import kr.co.allalin.qcheckv.App
import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.Util.CustomLinearLayoutManager
import kr.co.allalin.qcheckv.Util.LoadingDialog
import kr.co.allalin.qcheckv.Util.QRDialog
import kr.co.allalin.qcheckv.ui.main.tab1.data.ExteriorTestResult
import kr.co.allalin.qcheckv.ui.main.tab1.data.TestCodeContent

class TestCodeFragment : Fragment() {
    /**
     * One listener object is shared by every adapter this fragment creates, so all item and QR
     * taps arrive here.
     */
    private val listener = object: MyTestCodeRecyclerViewAdapter.OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: TestCodeContent.TestCodeItem) {
                val testCode = item.code
                // The selection is kept in the shared ExteriorTestResult object, not passed
                // through newInstance, which takes no arguments.
                ExteriorTestResult.testCode = testCode
                ExteriorTestResult.cate01Num = item.cate01Num
                val fragment = OtherItemFragment.newInstance()
                fragmentManager?.beginTransaction()?.apply {
                    replace(R.id.tab1fragment,fragment)
                    // Adding to the back stack lets the back button return to this list instead of
                    // leaving the tab.
                    addToBackStack(null)
                    commit()
                }
            }
        override fun onQRCodeInteraction(codeStr: String) {
            QRDialog(codeStr).show(fragmentManager,"QR")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_testcode_list, container, false)

        val list = rootView.findViewById<RecyclerView>(R.id.testcodelist)
        with(list) {
            layoutManager = CustomLinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(list.context, CustomLinearLayoutManager(context).orientation))
            // An adapter is attached here only if ITEMS already holds a value. Otherwise the
            // observer below creates it on the first emission.
            TestCodeContent.ITEMS.value?.let { adapter = MyTestCodeRecyclerViewAdapter(it, listener) }
        }

        TestCodeContent.ITEMS.observe(viewLifecycleOwner, Observer {
            val recyclerView = rootView.findViewById<RecyclerView>(R.id.testcodelist)
            // The emitted value is ignored and ITEMS.value is read again. An existing adapter is
            // reused and told to redraw all rows.
            TestCodeContent.ITEMS.value?.let {
                var adapter = recyclerView.adapter as? MyTestCodeRecyclerViewAdapter
                if (adapter == null) {
                    adapter = MyTestCodeRecyclerViewAdapter(it, listener)
                    recyclerView.adapter = adapter
                }
                adapter?.notifyDataSetChanged()
            }
        })

        rootView.findViewById<FloatingActionButton>(R.id.fabplus).setOnClickListener{
            addCode()
        }

        rootView.findViewById<FloatingActionButton>(R.id.fabreload).setOnClickListener {
            getList()
        }

        rootView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            getList()
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the fragment returns to the foreground, including after coming back from
        // OtherItemFragment.
        getList()
    }
    private fun addCode() {
        val load = LoadingDialog()
        load.show(childFragmentManager,"loading")
        // The loading dialog is dismissed on every path: the update branch, request success and
        // request failure.
        App.instance.update {
            if (it) {
                load.dismiss()
                // If activity is null, no update dialog is shown. Because the dialog cannot be
                // cancelled, OK is the only way to close it.
                activity?.runOnUiThread {
                    AlertDialog.Builder(activity).apply {
                        setMessage(R.string.update)
                        setCancelable(false)
                        setPositiveButton(android.R.string.ok) { _, _ ->
                            val intent =
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://api.appvendor.example/static/down/app.html"))
                            startActivity(intent)
                        }
                    }.show()
                }
            } else {
                // The body is one cartInsert object with a fixed pro_num, prod_num set to 0, and
                // the member number from the login info. This requires a logged-in user, because a
                // null getLoginInfo() throws here.
                val jsonbody = "{" +
                        " \"cartInsert\": {" +
                        "\"pro_num\": 281864," +
                        "\"mem_num\": ${App.instance.getLoginInfo()!!.memNum}," +
                        " \"prod_num\":0" +
                        "}" +
                        "}"
                val json = JSONObject(jsonbody)
                App.instance.jsonObjectRequest("https://api.appvendor.example/api/cart", json, {
                    load.dismiss()
                    getList()
                }, {
                    // The Snackbar is shown only while the fragment still has a view.
                    load.dismiss()
                    //Failed to add product
                    view?.let { Snackbar.make(it, R.string.network_error, Snackbar.LENGTH_SHORT).show() }
                })
            }
        }


    }

    fun getList(){
        // The refresh spinner is turned on before loading and off in the getList callback. Both
        // calls do nothing once the view is gone.
        view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = true
        TestCodeContent.getList {
            view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        @JvmStatic
        fun newInstance() = TestCodeFragment().apply {
        }
    }
}
