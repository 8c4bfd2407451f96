/*
 * Drives the inspected-results tab (tab 1) of MainActivity under Robolectric, against a server
 * process that the StandIn rule starts for each test, and checks where each row's result button
 * leads: a retake screen, an error dialog or the order form. The helpers chain: doneList waits for
 * the list to fill, open clicks a row's button and returns the tab's new top view, and scan and
 * placeOrder feed the order form. Orders and retakes are checked through the files the server
 * writes under server.uploads, in folders named by item code. Tests that reach the camera call
 * installCamera first so that the capture intent resolves.
 */
package kr.co.allalin.qcheckv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import kr.co.allalin.qcheckv.Util.BeforeOrderDialog
import kr.co.allalin.qcheckv.Util.Utils
import kr.co.allalin.qcheckv.ui.main.Camera.ErrorDialog
import kr.co.allalin.qcheckv.ui.main.tab2.O2OInfoActivity
import kr.co.allalin.qcheckv.ui.main.tab2.OrderFragment
import kr.co.allalin.qcheckv.ui.main.tab2.ReTakePictureFragment
import kr.co.allalin.qcheckv.ui.main.tab2.TestDoneItemFragment
import kr.co.allalin.qcheckv.ui.main.tab2.data.O2OInfoContent
import kr.co.allalin.qcheckv.ui.main.tab2.data.TestDoneContent
import kr.co.allalin.qcheckv.ui.main.tab3.data.DoneItemContent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Tab2Test {
    /**
     * The annotation goes on the getter because JUnit needs a public rule, and a Kotlin property's
     * field is private; each test gets its own server and empty uploads folder.
     */
    @get:Rule
    val server = StandIn()

    /**
     * Scanned in orderWithPromotionImei to get the valid-promotion snackbar, while
     * orderRequiresNameValidImeiAndPromotion scans a different number to get the invalid one.
     */
    private val promotionImei = "353918057698231"

    /**
     * Pumps the main looper until the adapter holds exactly rows items, so callers never read a
     * half-loaded list; callers pass 5 after an order or a cancel has removed a row.
     */
    private fun doneList(main: MainActivity, rows: Int): RecyclerView {
        val list = main.top(1).view!!.findViewById<RecyclerView>(R.id.testdonelist)
        idleUntil { list.adapter?.itemCount == rows }
        return list
    }

    /**
     * rows defaults to the six items the default member sees; the O2O member's list has one, so
     * askCustomerDetails passes 1.
     */
    private fun open(main: MainActivity, row: Int, rows: Int = 6): View? {
        doneList(main, rows).row(row).findViewById<Button>(R.id.btnResult).performClick()
        idle()
        return main.top(1).view
    }

    private fun View.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Two steps: the order button shows a confirm dialog tagged reset, and its yes button submits;
     * idling after the first click lets that dialog exist before it is looked up.
     */
    private fun placeOrder(main: MainActivity) {
        main.top(1).view!!.findViewById<Button>(R.id.orderBtn).performClick()
        idle()
        (main.top(1).fragmentManager!!.findFragmentByTag("reset") as androidx.fragment.app.DialogFragment)
            .dialog!!.findViewById<Button>(R.id.yesBtn).performClick()
        idle()
    }

    /**
     * Answers the intent that the scan button started for a result with RESULT_OK and the IMEI in
     * the SCAN_RESULT extra.
     */
    private fun scan(main: MainActivity, imei: String) {
        main.top(1).view!!.findViewById<Button>(R.id.imeiScan).performClick()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", imei))
        idle()
    }

    @Test
    fun inspectedListResultButtons() {
        val list = doneList(startMain(), 6)
        val buttons = (0..5).map { list.row(it).findViewById<Button>(R.id.btnResult) }
        // Label, enabled state and red background together show each row's state: rows 2, 3 and 5
        // need attention (Retake or Message) and are red, while row 4 reads Result but is
        // disabled.
        assertEquals(listOf("Result", "Result", "Retake", "Message", "Result", "Message"), buttons.map { it.text.toString() })
        assertEquals(listOf(true, true, true, true, false, true), buttons.map { it.isEnabled })
        assertEquals(listOf(false, false, true, true, false, true),
            buttons.map { shadowOf(it.background).createdFromResId == R.drawable.btn_red_n })
        // Fields missing from a row come back null: T1003, the Retake row, has no IMEI, and T1006,
        // the last Message row, has no message.
        assertNull(TestDoneContent.ITEM_MAP["T1003"]!!.imei)
        assertNull(TestDoneContent.ITEM_MAP["T1006"]!!.message)
    }

    @Test
    fun retakeSendsTheNamedPictures() {
        installCamera()
        val main = startMain()
        val view = open(main, 2)!!
        assertTrue(main.top(1) is ReTakePictureFragment)
        assertEquals("Please retake pictures 2, 5", view.findViewById<TextView>(R.id.message).text.toString())
        val pictures = view.findViewById<RecyclerView>(R.id.pictureList)
        // Only the pictures named in the message, 2 and 5, are listed, each labelled by its
        // subject.
        assertEquals(listOf("Back", "Left side"), (0..1).map { pictures.row(it).findViewById<TextView>(R.id.subject).text.toString() })
        // Each click starts the camera and answerCamera supplies the JPEG; after the last one the
        // retake is sent and the tab returns to the list.
        for (i in 0..1) {
            pictures.row(i).performClick()
            answerCamera(main)
        }
        idleUntil { main.top(1) is TestDoneItemFragment }
        // The server keeps each retaken picture under its number beside the retake.json body, in
        // the item's folder.
        assertEquals(setOf("file_2-file2.jpg", "file_5-file5.jpg", "retake.json"), File(server.uploads, "T1003").list()!!.toSet())
        // A row whose retake has been sent has its button disabled, like row 4.
        assertFalse(doneList(main, 6).row(2).findViewById<Button>(R.id.btnResult).isEnabled)
    }

    @Test
    fun messageShowsInDialogAndMissingMessageOrders() {
        val main = startMain()
        // Row 3's message opens in an ErrorDialog held by the top fragment's child manager; row 5
        // has no message and goes to the order form instead.
        open(main, 3)
        val dialog = main.top(1).childFragmentManager.findFragmentByTag("dialog") as ErrorDialog
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals("The back cover is not the original part.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        dialog.dismiss()
        idle()
        open(main, 5)
        assertTrue(main.top(1) is OrderFragment)
    }

    @Test
    fun orderWithPromotionImei() {
        installCamera()
        val main = startMain()
        val view = open(main, 1)!!
        assertEquals("Galaxy Note 9", view.findViewById<TextView>(R.id.modelName).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.imei2layout).visibility)
        // Scanning a promotion IMEI fills the field and confirms it with a snackbar.
        scan(main, promotionImei)
        assertEquals(main.getString(R.string.valid_promotion_imei), snackbar(main))
        view.edit(R.id.managerName, "Kim")
        // The first order has no picture yet, so it starts the camera instead of submitting;
        // answerCamera returns a 40 x 30 picture.
        placeOrder(main)
        answerCamera(main, 40, 30)
        val thumbnail = view.findViewById<android.widget.ImageView>(R.id.picView)
        // The thumbnail leaves its placeholder mipmap only once the picture has loaded, so it is
        // polled rather than checked once.
        idleUntil { shadowOf(thumbnail.drawable).createdFromResId != R.mipmap.pic_thum }
        placeOrder(main)
        idleUntil { main.top(1) is TestDoneItemFragment }
        val order = JSONObject(File(server.uploads, "T1002/order.json").readText()).getJSONObject("orderInfo")
        // orderInfo must carry the scanned IMEI, the name, the picture's file name and is_o2o N
        // for a member who is not O2O.
        assertEquals(listOf(promotionImei, "Kim", "pic.jpg", "N"), listOf("imei_code", "order_name", "order_picture", "is_o2o").map { order.getString(it) })
        assertTrue(File(server.uploads, "T1002/file-pic.jpg").exists())
        // The ordered item leaves this list, leaving five rows, and once tab 2 is shown it must
        // appear in DoneItemContent.
        doneList(main, 5)
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        idleUntil { DoneItemContent.ITEM_MAP["T1002"] != null }
    }

    @Test
    fun orderRequiresNameValidImeiAndPromotion() {
        installCamera()
        val main = startMain()
        val view = open(main, 1)!!
        val require = main.getString(R.string.order_require_info)
        // An empty form is refused with order_require_info.
        placeOrder(main)
        assertEquals(require, snackbar(main))
        view.edit(R.id.managerName, "Kim")
        // Each IMEI here, whether empty, too short, or one of two 15-digit numbers, is refused
        // with the same message; the IMEI is passed as the assertion message so that a failure
        // names it.
        for (imei in listOf("", "12345", "353918057698232", "490154203237518")) {
            view.edit(R.id.managerImei, imei)
            placeOrder(main)
            assertEquals(imei, require, snackbar(main))
        }
        // A scanned IMEI that is not a promotion one shows invalid_promotion_imei, and the order
        // that follows starts the camera.
        scan(main, "356938035643809")
        assertEquals(main.getString(R.string.invalid_promotion_imei), snackbar(main))
        placeOrder(main)
        // no picture from a cancelled camera: the next order asks for one again
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        placeOrder(main)
        answerCamera(main)
        placeOrder(main)
        // Even with a picture, the invalid promotion IMEI blocks the order; the snackbar comes
        // later, so it is polled, and the form stays with no order.json written.
        idleUntil { snackbar(main) == main.getString(R.string.invalid_promotion_imei) }
        assertTrue(main.top(1) is OrderFragment)
        assertFalse(File(server.uploads, "T1002/order.json").exists())
    }

    @Test
    fun orderConfirmSurvivesRotation() {
        val controller = launchMain()
        // The confirm dialog is left unanswered when the activity is recreated.
        open(controller.get(), 1)!!.findViewById<Button>(R.id.orderBtn).performClick()
        idle()
        controller.recreate()
        idle()
        val main = controller.get()
        // After recreation the dialog is back on top of tab 1 and still showing; no returns to the
        // order form without ordering.
        val confirm = main.top(1) as BeforeOrderDialog
        assertTrue(confirm.dialog!!.isShowing)
        confirm.dialog!!.findViewById<Button>(R.id.noBtn).performClick()
        idle()
        assertTrue(main.top(1) is OrderFragment)
    }

    @Test
    fun cancelOrder() {
        val main = startMain()
        // The cancel button drops row 0's item, so the list reloads with five rows and T1002,
        // formerly row 1, moves to the top.
        open(main, 0)!!.findViewById<Button>(R.id.cancelBtn).performClick()
        idleUntil { main.top(1) is TestDoneItemFragment }
        assertEquals("T1002", doneList(main, 5).row(0).findViewById<TextView>(R.id.itemcode).text.toString())
    }

    /** An O2O member's order: its picture taken, the order button opens the customer details. */
    private fun askCustomerDetails(): Pair<MainActivity, Intent> {
        installCamera()
        // Logs in as an O2O member, number 102, whose list has a single row.
        val main = startMain("o2oshop", 102, true)
        val view = open(main, 0, 1)!!
        view.edit(R.id.managerName, "Lee")
        view.edit(R.id.managerImei, "356938035643809")
        view.findViewById<Button>(R.id.orderBtn).performClick()
        answerCamera(main)
        // The first click started the camera; with a picture in hand, this second click starts
        // O2OInfoActivity for a result, and its intent is returned so that the test can run that
        // activity and answer it.
        view.findViewById<Button>(R.id.orderBtn).performClick()
        return main to shadowOf(main).nextStartedActivityForResult.intent
    }

    @Test
    fun o2oOrderTakesCustomerDetails() {
        val (main, started) = askCustomerDetails()
        assertEquals(O2OInfoActivity::class.java.name, started.component!!.className)
        // Built from the intent MainActivity started, so it sees the same extras.
        val info = Robolectric.buildActivity(O2OInfoActivity::class.java, started).setup().get()
        listOf(R.id.o2oName to "Park", R.id.o2oEmail to "park@example.com", R.id.o2oPhone to "01012345678",
            R.id.o2oHopePrice to "200000", R.id.o2oSellingNumber to "S-1").forEach { (id, text) ->
            info.findViewById<EditText>(id).setText(text)
        }
        info.findViewById<Button>(R.id.okBtn).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(info).resultCode)
        // The OK click only sets the activity's result; MainActivity is answered separately here.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null)
        idleUntil { main.top(1) is TestDoneItemFragment }
        val order = JSONObject(File(server.uploads, "T2001/order.json").readText())
        // is_o2o becomes Y and the selling number goes into orderInfo, while the customer fields
        // go into orderMember.
        assertEquals("Y", order.getJSONObject("orderInfo").getString("is_o2o"))
        assertEquals("S-1", order.getJSONObject("orderInfo").getString("selling_num"))
        assertEquals(listOf("Park", "park@example.com", "01012345678", "200000"),
            listOf("om_name", "om_email", "om_hp", "om_hopeprice").map { order.getJSONObject("orderMember").getString(it) })
        // O2OInfoContent is a shared object whose fields outlive the test, so it is reset for the
        // next one.
        O2OInfoContent.init()
    }

    @Test
    fun o2oCancelClearsDetails() {
        val (main, started) = askCustomerDetails()
        val info = Robolectric.buildActivity(O2OInfoActivity::class.java, started).setup().get()
        info.findViewById<Button>(R.id.cancelBtn).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(info).resultCode)
        // A name is set just before the cancel reaches MainActivity, to show that the cancel
        // clears it.
        O2OInfoContent.name = "Park"
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null)
        assertEquals("", O2OInfoContent.name)
        assertEquals("N", O2OInfoContent.isO2oValue())
        listOf("Park", "p@example.com", "010", "1").let { (n, e, p, h) ->
            O2OInfoContent.name = n; O2OInfoContent.email = e; O2OInfoContent.phoneNumber = p; O2OInfoContent.hopePrice = h
        }
        // With name, email, phone and hope price all set, isO2oValue gives Y; after the cancel
        // cleared them it gave N.
        assertEquals("Y", O2OInfoContent.isO2oValue())
        O2OInfoContent.init()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoHelpers() {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        val path = Utils.bitmapToFileName(bitmap, "photo")
        assertEquals(File(App.instance.cacheDir, "photo.jpg").absolutePath, path)
        // With no EXIF orientation nothing is rotated, and false is returned.
        assertFalse(Utils.pictureExifRotation(path))
        ExifInterface(path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        // With orientation 90 the file is rotated in place, so the 40 x 30 bitmap decodes as 30 x
        // 40.
        assertTrue(Utils.pictureExifRotation(path))
        val upright = BitmapFactory.decodeFile(path)
        assertEquals(30 to 40, upright.width to upright.height)
        assertEquals(path, Utils.bitmapToFile(upright, path))
        // A path below a regular file can't be written, and bitmapToFile then returns an empty
        // string.
        assertEquals("", Utils.bitmapToFile(upright, File(path, "x.jpg").path))
    }
}
