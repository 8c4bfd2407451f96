package kr.co.allalin.qcheckv.ui.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlin.jvm.JvmStatic

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.tab1.TestCodeFragment

/**
 * A tab fragment hosting [TestCodeFragment] as its child.
 */
class Tab1Fragment : BaseTabFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // For the first view only, a fresh TestCodeFragment replaces the child and is pushed
        // onto the back stack as "main".
        // A view created again (the tab was out of reach, or the activity was recreated) keeps the
        // children it had.
        val root = inflater.inflate(R.layout.fragment_tab1, container, false)
        if (childFragmentManager.fragments.isNotEmpty()) return root
        val fragment = TestCodeFragment.newInstance()
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.tab1fragment, fragment)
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
     * This tab never consumes the back press.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    override fun loadData() {
        // last() throws when there are no child fragments. Only the topmost child is refreshed,
        // and only when it is a TestCodeFragment.
        val fragment = childFragmentManager.fragments.last()

        if (fragment is TestCodeFragment) {
            fragment.getList()
        }
    }

    override fun gotoMain() {
        val fragment = TestCodeFragment.newInstance()
        val transaction = childFragmentManager.beginTransaction()

        // Each popBackStack call queues one pop, so looping over the current count clears the
        // whole stack. The pops were queued before the commit below, so they run before the
        // replace.
        for (i in 0 until childFragmentManager.backStackEntryCount) {
            childFragmentManager.popBackStack()
        }
        transaction.replace(R.id.tab1fragment, fragment)
        transaction.addToBackStack("main")
        transaction.commit()
    }

    companion object {
        /**
         * Returns a new instance of this fragment.
         */
        @JvmStatic
        fun newInstance(): Tab1Fragment {
            return Tab1Fragment()
        }

    }
}
