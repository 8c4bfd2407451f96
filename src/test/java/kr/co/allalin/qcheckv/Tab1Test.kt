/*
 * Checks the test-code tab against the server rule: the list and its exterior buttons, adding a
 * code, the update check, the QR dialog, keeping a check in progress across tab switches and
 * recreation, the whole exterior check down to the uploaded files, and the saved list of
 * exterior-done codes. That list lives in the "prefs" shared preferences under "exterior_list" as
 * comma-separated codes. Tests write it before the screen starts to set the buttons' state, and
 * read it afterwards to see what the app recorded.
 */
package kr.co.allalin.qcheckv

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kr.co.allalin.qcheckv.Util.QRDialog
import kr.co.allalin.qcheckv.ui.main.tab1.ExteriorFragment
import kr.co.allalin.qcheckv.ui.main.tab1.OtherItemFragment
import kr.co.allalin.qcheckv.ui.main.tab1.PhonePicturesFragment
import kr.co.allalin.qcheckv.ui.main.tab1.TestCodeFragment
import kr.co.allalin.qcheckv.ui.main.tab1.data.ExteriorData
import kr.co.allalin.qcheckv.ui.main.tab1.data.OtherItemContent
import kr.co.allalin.qcheckv.ui.main.tab1.data.TestCodeContent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Tab1Test {
    @get:Rule
    val server = StandIn()

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private fun prefs() = App.instance.getSharedPreferences("prefs", 0)

    /**
     * Waits until the first tab's list shows exactly rows entries, then returns the list.
     */
    private fun codeList(main: MainActivity, rows: Int): RecyclerView {
        val list = main.top(0).view!!.findViewById<RecyclerView>(R.id.testcodelist)
        idleUntil { list.adapter?.itemCount == rows }
        return list
    }

    private fun RecyclerView.button(row: Int, id: Int) = row(row).findViewById<Button>(id)

    @Test
    fun listShowsCartsWithExteriorButtons() {
        // Marks C1003 as exterior-done before the list loads.
        prefs().edit().putString("exterior_list", "C1003").commit()
        val list = codeList(startMain(), 3)
        assertEquals(listOf("C1001", "C1002", "C1003"), (0..2).map { list.row(it).findViewById<TextView>(R.id.itemcode).text.toString() })
        // C1002's button is disabled while the other two are enabled; the done code C1003 gets the
        // red background and C1001 the navy one.
        assertEquals(listOf(true, false, true), (0..2).map { list.button(it, R.id.itembutton).isEnabled })
        assertEquals(R.drawable.btn_navy, shadowOf(list.button(0, R.id.itembutton).background).createdFromResId)
        assertEquals(R.drawable.btn_red_n, shadowOf(list.button(2, R.id.itembutton).background).createdFromResId)
    }

    @Test
    fun plusAddsACodeAndReloads() {
        val main = startMain()
        val list = codeList(main, 3)
        main.top(0).view!!.findViewById<FloatingActionButton>(R.id.fabplus).performClick()
        // The plus button adds C2002 as a fourth row.
        idleUntil { list.adapter?.itemCount == 4 }
        assertEquals("C2002", list.row(3).findViewById<TextView>(R.id.itemcode).text.toString())
    }

    @Test
    fun newerVersionBlocksWithDownloadDialog() {
        // isNewer compares the dot-separated parts as numbers: 1 = 1, 0 = 0, then 10 > 0, so
        // 1.0.10 counts as newer than 1.0.0 and the download dialog appears.
        server.restart { it.replace("\"app_version\": \"1.0.0\"", "\"app_version\": \"1.0.10\"") }
        val main = startMain()
        codeList(main, 3)
        main.top(0).view!!.findViewById<FloatingActionButton>(R.id.fabplus).performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog can't be cancelled, so its button is the only way on, and that button opens
        // an ACTION_VIEW intent.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        main.top(0).view!!.findViewById<FloatingActionButton>(R.id.fabreload).performClick()
        idle()
        // Still three rows after the reload: the plus press that brought up the dialog added no
        // code.
        assertEquals(3, main.top(0).view!!.findViewById<RecyclerView>(R.id.testcodelist).adapter!!.itemCount)
    }

    @Test
    fun qrButtonShowsTheCode() {
        // The controller is kept so the same activity can be recreated later in the test.
        val controller = launchMain()
        codeList(controller.get(), 3).button(1, R.id.itemQRbutton).performClick()
        idle()
        // the same after a rotation
        for (rotate in listOf(false, true)) {
            if (rotate) {
                controller.recreate()
                idle()
            }
            // After the recreation, the QRDialog is found again by its "QR" tag and still shows
            // C1002's code as an image 400 pixels wide.
            val qr = controller.get().top(0).fragmentManager!!.findFragmentByTag("QR") as QRDialog
            assertEquals("C1002", qr.QRCode)
            assertTrue(qr.dialog!!.isShowing)
            val image = qr.dialog!!.findViewById<ImageView>(R.id.imageVew).drawable as BitmapDrawable
            assertEquals(400, image.bitmap.width)
        }
    }

    @Test
    fun checkInProgressSurvivesOtherTabsAndRotation() {
        val controller = launchMain()
        codeList(controller.get(), 3).button(0, R.id.itembutton).performClick()
        idle()
        // without smooth scrolling, so that the first tab's view goes at once
        controller.get().findViewById<ViewPager>(R.id.viewPager).apply { setCurrentItem(2, false); idle(); setCurrentItem(0, false) }
        idle()
        assertTrue(controller.get().top(0) is OtherItemFragment)
        controller.recreate()
        idle()
        val main = controller.get()
        assertTrue(main.top(0) is OtherItemFragment)
        // The tab's fragment manager still holds two back-stack entries, and the other tabs still
        // load: the inspected list shows its six rows.
        assertEquals(2, main.top(0).fragmentManager!!.backStackEntryCount)
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idleUntil { main.top(1).view?.findViewById<RecyclerView>(R.id.testdonelist)?.adapter?.itemCount == 6 }
    }

    @Test
    fun exteriorCheckSendsAnswersAndPictures() {
        installCamera()
        val main = startMain()
        codeList(main, 3).button(0, R.id.itembutton).performClick()
        idle()
        val other = main.top(0) as OtherItemFragment
        val questions = other.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        fun choice(row: Int, i: Int) = questions.row(row).findViewById<RadioGroup>(R.id.answers).getChildAt(i) as RadioButton
        // Row 3 starts on choice 2, which is Answer A, since A's selectedIndex() is 2 (see
        // answerLetters).
        assertTrue(choice(3, 2).isChecked)
        choice(0, 0).performClick()
        choice(3, 1).performClick()
        other.view!!.findViewById<Button>(R.id.nextBtn).performClick()
        idle()

        val lcd = main.top(0) as ExteriorFragment
        assertEquals(6, lcd.view!!.findViewById<RecyclerView>(R.id.examGridView).adapter!!.itemCount)
        lcd.view!!.findViewById<Button>(R.id.nextBtn).performClick()
        idle()
        // Next with nothing checked stays on the same screen.
        assertSame(lcd, main.top(0))
        lcd.view!!.findViewById<CheckBox>(R.id.cbLabnormal).performClick()
        // Once an abnormal box is checked, next goes on to a second ExteriorFragment that asks the
        // exterior question.
        lcd.view!!.findViewById<Button>(R.id.nextBtn).performClick()
        idle()
        val exterior = main.top(0) as ExteriorFragment
        assertEquals(main.getString(R.string.exterior_question_title), exterior.view!!.findViewById<TextView>(R.id.tvQuestion).text)
        exterior.view!!.findViewById<CheckBox>(R.id.cbSabnormal).performClick()
        exterior.view!!.findViewById<Button>(R.id.nextBtn).performClick()
        idle()

        val pictures = (main.top(0) as PhonePicturesFragment).view!!.findViewById<RecyclerView>(R.id.pictureList)
        // There are ten picture slots, and taking the last picture starts the send.
        for (i in 0 until 10) {
            pictures.row(i).performClick()
            answerCamera(main)
        }
        idleUntil { main.top(0) is TestCodeFragment }
        val sent = JSONObject(File(server.uploads, "C1001/exterior.json").readText())
        // The uploaded exterior.json holds one letter per answer, Y, N or A, as the answer enums
        // print them.
        assertEquals(listOf("N", "A", "Y", "N", "N", "A"),
            listOf("picture_front_check", "picture_back_check", "pen", "usimtray", "touchid", "faceid").map { sent.getString(it) })
        // Each slot's picture arrives as file_N-fileN.jpg, e.g. file_3-file3.jpg for slot 3, next
        // to exterior.json.
        assertEquals((1..10).map { "file_$it-file$it.jpg" }.toSet(), File(server.uploads, "C1001").list()!!.toSet() - "exterior.json")
        // After sending, ExteriorData is reset, C1001's button turns red and C1001 becomes the
        // saved exterior list.
        assertEquals(ExteriorData.ANSWER.NONE, ExteriorData.LCD)
        val list = codeList(main, 3)
        assertEquals(R.drawable.btn_red_n, shadowOf(list.button(0, R.id.itembutton).background).createdFromResId)
        assertEquals("C1001", prefs().getString("exterior_list", null))
    }

    @Test
    fun answerLetters() {
        // NONE prints as an empty string and the others as one letter each; Answer A maps to
        // choice 2, Y to choice 0 and N to choice 1.
        assertEquals(listOf("", "Y", "N", "A"), ExteriorData.ANSWER.values().map { it.toString() })
        assertEquals(listOf("A2", "Y0", "N1"), OtherItemContent.Answer.values().map { "$it${it.selectedIndex()}" })
    }

    @Test
    fun savedExteriorListSurvivesRestartAndEmptyCartClearsIt() {
        // The empty entry between the two commas is dropped on load.
        prefs().edit().putString("exterior_list", "C1001,,C1003").commit()
        TestCodeContent.loadExteriorList()
        assertEquals(listOf("C1001", "C1003"), TestCodeContent.exteriorDoneList)
        TestCodeContent.setExterior("C1002")
        // Setting the same code twice adds it only once, at the end of the list.
        TestCodeContent.setExterior("C1002")
        assertEquals("C1001,C1003,C1002", prefs().getString("exterior_list", null))

        // This shop's list comes back empty, and the saved list is then cleared to an empty
        // string.
        val main = startMain("oldshop", 103)
        idleUntil { prefs().getString("exterior_list", null) == "" }
        assertEquals(0, main.top(0).view!!.findViewById<RecyclerView>(R.id.testcodelist).adapter!!.itemCount)
    }
}
