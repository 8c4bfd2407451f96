/*
 * Drives the first screens through Robolectric against the server from the StandIn rule: the
 * agreement screen, login with its checks for empty fields and a refused password, how the com
 * flag sets LoginInfo's O2O field, and the three main tabs. Each test builds its activities
 * afresh. Login starts from MainActivity, so the LoginActivity under test gets the intent
 * MainActivity sends when nobody is logged in. Waits go through idle and idleUntil, because Volley
 * delivers the server's replies asynchronously.
 */
package kr.co.allalin.qcheckv

import android.widget.Button
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import kr.co.allalin.qcheckv.ui.main.tab2.OrderFragment
import kr.co.allalin.qcheckv.ui.main.tab2.TestDoneItemFragment
import kr.co.allalin.qcheckv.ui.main.tab3.OrderDoneItemFragment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val server = StandIn()

    @Test
    fun agreementOpensMainAndCancelCloses() {
        val eula = Robolectric.buildActivity(EULAActivity::class.java).setup().get()
        eula.findViewById<Button>(R.id.agreeBtn).performClick()
        // Agreeing starts MainActivity but keeps the agreement screen open; only cancel finishes
        // it.
        assertEquals(MainActivity::class.java.name, shadowOf(eula).nextStartedActivity.component!!.className)
        assertTrue(!eula.isFinishing)
        eula.findViewById<Button>(R.id.cancelBtn).performClick()
        assertTrue(eula.isFinishing)
    }

    private fun login(id: String, pw: String): LoginActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<TextInputEditText>(R.id.idInput).setText(id)
        login.findViewById<TextInputEditText>(R.id.pwInput).setText(pw)
        // Focus is put on the password field first, so a later isFocused check on the id field
        // shows that the activity moved it there.
        login.findViewById<TextInputEditText>(R.id.pwInput).requestFocus()
        login.findViewById<Button>(R.id.btnLogin).performClick()
        idle()
        return login
    }

    @Test
    fun loginSetsMemberAndRemembersId() {
        val login = login("shop1", "pass1")
        idleUntil { login.isFinishing }
        // The id is the one typed; the other two values come from the server's reply for that id.
        assertEquals(LoginActivity.LoginInfo("shop1", 101, false), App.instance.loginInfo)
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("shop1", again.findViewById<TextInputEditText>(R.id.idInput).text.toString())
        // The id field is refilled from the previous login, and the version label shows the app's
        // version name as "Ver 1.0.0".
        assertEquals("Ver 1.0.0", again.findViewById<TextView>(R.id.version).text.toString())
    }

    @Test
    fun emptyFieldsSendNothing() {
        val login = login("", "pass1")
        assertTrue(login.findViewById<TextInputEditText>(R.id.idInput).isFocused)
        login.findViewById<TextInputEditText>(R.id.idInput).setText("shop1")
        login.findViewById<TextInputEditText>(R.id.pwInput).setText("")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        idle()
        assertTrue(login.findViewById<TextInputEditText>(R.id.pwInput).isFocused)
        // No loading dialog and no LoginInfo mean no request was sent.
        assertNull(login.supportFragmentManager.findFragmentByTag("loading"))
        assertNull(App.instance.loginInfo)
    }

    @Test
    fun refusedLoginClearsPassword() {
        val login = login("shop1", "wrong")
        idleUntil { login.findViewById<TextInputEditText>(R.id.pwInput).text.toString().isEmpty() }
        idle()
        assertEquals("shop1", login.findViewById<TextInputEditText>(R.id.idInput).text.toString())
        assertTrue(login.findViewById<TextInputEditText>(R.id.idInput).isFocused)
        assertNull(App.instance.loginInfo)
        assertTrue(!login.isFinishing)
    }

    @Test
    fun comFlagDecidesO2O() {
        idleUntil { login("o2oshop", "pass2").isFinishing }
        assertEquals(LoginActivity.LoginInfo("o2oshop", 102, true), App.instance.loginInfo)
        // Cleared so that MainActivity asks for a login again for the second shop.
        App.instance.setLoginInfo(null)
        idleUntil { login("oldshop", "pass3").isFinishing }
        assertEquals(LoginActivity.LoginInfo("oldshop", 103, false), App.instance.loginInfo)
    }

    @Test
    fun mainTabsReloadResetAndBack() {
        val main = startMain()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Test codes", "Inspected", "Ordered"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = 2
        idleUntil { (main.top(2) as OrderDoneItemFragment).view!!.findViewById<RecyclerView>(R.id.orderDonelist).adapter?.itemCount == 4 }

        pager.currentItem = 1
        val inspected = main.top(1).view!!.findViewById<RecyclerView>(R.id.testdonelist)
        // Six rows at first; after the result screen is opened and cancelled, the reloaded list
        // has five.
        idleUntil { inspected.adapter?.itemCount == 6 }
        inspected.row(0).findViewById<Button>(R.id.btnResult).performClick()
        idle()
        main.top(1).view!!.findViewById<Button>(R.id.cancelBtn).performClick()
        idleUntil { main.top(1) is TestDoneItemFragment }
        val reloaded = main.top(1).view!!.findViewById<RecyclerView>(R.id.testdonelist)
        idleUntil { reloaded.adapter?.itemCount == 5 }
        reloaded.row(0).findViewById<Button>(R.id.btnResult).performClick()
        idle()
        // The new first row's result button opens OrderFragment in the same tab, and selecting tab
        // 1 again goes back to the list.
        assertTrue(main.top(1) is OrderFragment)
        tabs.getTabAt(1)!!.select()
        idle()
        assertTrue(main.top(1) is TestDoneItemFragment)

        pager.currentItem = 2
        val ordered = main.top(2).view!!.findViewById<RecyclerView>(R.id.orderDonelist)
        // The ordered list now has five rows, one more than the four seen at the start.
        idleUntil { ordered.adapter?.itemCount == 5 }

        // Back on the main screen finishes it instead of popping a tab's fragment.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
