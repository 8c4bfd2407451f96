package kr.co.allalin.qcheckv.ui.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlin.jvm.JvmStatic

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.tab2.TestDoneItemFragment

/**
 * A tab fragment hosting [TestDoneItemFragment] as its child.
 */
class Tab2Fragment : BaseTabFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // For the first view only, a fresh TestDoneItemFragment replaces the child and is
        // pushed as "main".
        // A view created again (the tab was out of reach, or the activity was recreated) keeps the
        // children it had.
        val root = inflater.inflate(R.layout.fragment_tab2, container, false)
        if (childFragmentManager.fragments.isNotEmpty()) return root
        val fragment = TestDoneItemFragment.newInstance()
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.tab2fragment, fragment)
        transaction.addToBackStack("main")
        transaction.commit()
        return root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Back presses are never consumed here.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    override fun loadData() {
        // Throws if there are no child fragments. Only the top child is refreshed, and only when
        // it is a TestDoneItemFragment.
        val fragment = childFragmentManager.fragments.last()

        if (fragment is TestDoneItemFragment) {
            fragment.refreshData()
        }
    }

    override fun gotoMain() {
        val fragment = TestDoneItemFragment.newInstance()
        val transaction = childFragmentManager.beginTransaction()

        // One pop is queued per back stack entry, which empties the stack. These pops come before
        // the replace because they are queued ahead of the commit.
        for (i in 0 until childFragmentManager.backStackEntryCount) {
            childFragmentManager.popBackStack()
        }
        transaction.replace(R.id.tab2fragment, fragment)
        transaction.addToBackStack("main")
        transaction.commit()
    }

    companion object {
        /**
         * Returns a new instance of this fragment.
         */
        @JvmStatic
        fun newInstance(): Tab2Fragment {
            return Tab2Fragment()
        }
    }
}
