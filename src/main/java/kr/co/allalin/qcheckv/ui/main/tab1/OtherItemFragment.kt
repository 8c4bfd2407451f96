/*
 * Shows the list of additional questions from OtherItemContent in a RecyclerView, and its Next
 * button opens ExteriorFragment. ExteriorFragment opens with its default LCD question, which
 * starts the screen-then-exterior pair. OtherItemContent.initData runs in onCreate, before
 * onCreateView hands OtherItemContent.ITEMS to the adapter.
 */
package kr.co.allalin.qcheckv.ui.main.tab1

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.tab1.data.OtherItemContent

class OtherItemFragment : Fragment() {

    private var listener: OnListFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        OtherItemContent.initData()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_otheritem_list, container, false)

        with(view.findViewById<RecyclerView>(R.id.recyclerView)) {
            // The adapter receives this fragment's listener field as it is when the view is
            // created.
            adapter = OtherItemRecyclerViewAdapter(OtherItemContent.ITEMS, listener)
        }

        view.findViewById<Button>(R.id.nextBtn).setOnClickListener {
            // No argument is passed, so the next screen asks the LCD question first.
            val fragment = ExteriorFragment.newInstance()
            fragmentManager?.beginTransaction()?.replace(R.id.tab1fragment, fragment)?.commit()

        }

        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }
    
    /**
     * The item passed to the callback is nullable.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: OtherItemContent.AdditionalQuestionItem?)
    }

    companion object {

        @JvmStatic
        fun newInstance() = OtherItemFragment()
    }
}
