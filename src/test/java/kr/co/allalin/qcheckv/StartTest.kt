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

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val server = StandIn()

    @Test
    fun agreementOpensMainAndCancelCloses() {
        val eula = Robolectric.buildActivity(EULAActivity::class.java).setup().get()
        eula.findViewById<Button>(R.id.agreeBtn).performClick()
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
        login.findViewById<Button>(R.id.btnLogin).performClick()
        idle()
        return login
    }

    @Test
    fun loginSetsMemberAndRemembersId() {
        val login = login("shop1", "pass1")
        idleUntil { login.isFinishing }
        assertEquals(LoginActivity.LoginInfo("shop1", 101, false), App.instance.loginInfo)
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("shop1", again.findViewById<TextInputEditText>(R.id.idInput).text.toString())
        assertEquals("Ver 1.0.0", again.findViewById<TextView>(R.id.version).text.toString())
    }

    @Test
    fun mainTabs() {
        val main = startMain()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Test codes", "Inspected", "Ordered"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        assertNull(null)
    }
}
