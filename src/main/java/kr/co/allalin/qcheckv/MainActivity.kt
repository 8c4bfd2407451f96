/*
 * Hosts tab fragments in a ViewPager through SectionsPagerAdapter and treats every page as a
 * BaseTabFragment. Reselecting a tab calls gotoMain on the current fragment, selecting a page
 * calls loadData, and back presses go to the fragment first. On every resume the activity opens
 * LoginActivity if App reports that a login is needed.
 */
package kr.co.allalin.qcheckv

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import kr.co.allalin.qcheckv.ui.main.BaseTabFragment
import kr.co.allalin.qcheckv.ui.main.SectionsPagerAdapter
import kr.co.allalin.qcheckv.ui.main.tab1.data.TestCodeContent

class MainActivity : AppCompatActivity() {
    data class Temp(val a : String, var b : String)

    val tabSelectListener = object: TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
            // The current item must be a BaseTabFragment; otherwise this cast throws.
            val fragment = (findViewById<ViewPager>(R.id.viewPager).adapter as SectionsPagerAdapter)
                .getItem(findViewById<ViewPager>(R.id.viewPager).currentItem) as BaseTabFragment
            fragment.gotoMain()
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
        }

    }

    val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageSelected(position: Int) {
            val fragment = (findViewById<ViewPager>(R.id.viewPager).adapter as SectionsPagerAdapter)
                .getItem(findViewById<ViewPager>(R.id.viewPager).currentItem) as BaseTabFragment
            // Reloads the page's data each time it becomes the selected page.
            fragment.loadData()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        TestCodeContent.loadExteriorList()
        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.viewPager)
        viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = findViewById(R.id.tabs)
        // Builds the tabs from the adapter's pages and keeps tab selection and pager position in
        // sync.
        tabs.setupWithViewPager(findViewById(R.id.viewPager))
        tabs.addOnTabSelectedListener(tabSelectListener)
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(pageChangeListener)
    }

    override fun onResume() {
        super.onResume()
        // This check runs on every resume, including the return from LoginActivity, so the login
        // screen opens again until needLogin is false.
        if (App.instance.needLogin()) {
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    override fun onBackPressed() {
        val fragment = (findViewById<ViewPager>(R.id.viewPager).adapter as SectionsPagerAdapter)
            .getItem(findViewById<ViewPager>(R.id.viewPager).currentItem) as BaseTabFragment
        // The fragment returns true when it handled back itself; otherwise the default back
        // behavior closes the activity.
        if (!fragment.onBackPressed()) {
            super.onBackPressed()
        }
    }
}
