/*
 * Common contract for pager tabs: back handling, refreshing, and returning to the main child.
 */
package kr.co.allalin.qcheckv.ui.main

import androidx.fragment.app.Fragment

abstract class BaseTabFragment : Fragment() {
    abstract fun onBackPressed(): Boolean
    abstract fun loadData()
    abstract fun gotoMain()
}
