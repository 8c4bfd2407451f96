package kr.co.allalin.qcheckv.ui.main

import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import kr.co.allalin.qcheckv.R

/**
 * getCount uses this array's size, so it must stay the same length and order as items.
 */
private val TAB_TITLES = arrayOf(
    R.string.tab_text_1,
    R.string.tab_text_2,
    R.string.tab_text_3
)

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {
    // Created once with the adapter. getItem hands back these same instances, and callers can
    // reach a tab through items to call loadData or gotoMain. After a recreation the pager shows
    // the restored fragments instead, and instantiateItem puts those in their places.
    val items = arrayOf<BaseTabFragment>(Tab1Fragment.newInstance(), Tab2Fragment.newInstance(), Tab3Fragment.newInstance())
    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return items[position]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { items[position] = it as BaseTabFragment }

    override fun getPageTitle(position: Int): CharSequence? {
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        return TAB_TITLES.size
    }
}
