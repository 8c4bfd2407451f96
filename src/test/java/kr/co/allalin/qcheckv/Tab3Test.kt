/*
 * Opens tab 2 of MainActivity, the ordered list, and checks how four seeded orders render: codes,
 * a type label whose colour depends on the type, grade, price and IMEI, along with the QR dialog
 * and the refresh button.
 */
package kr.co.allalin.qcheckv

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Tab3Test {
    @get:Rule
    val server = StandIn()

    @Test
    fun orderedListOfTheLastYear() {
        val main = startMain()
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        idle()
        // The tab's top fragment loads its list from the server, so the row count is polled.
        val ordered = main.top(2)
        val list = ordered.view!!.findViewById<RecyclerView>(R.id.orderDonelist)
        idleUntil { list.adapter?.itemCount == 4 }
        fun text(row: Int, id: Int) = list.row(row).findViewById<TextView>(id)
        assertEquals(listOf("O1001", "O1002", "O1003", "O1004"), (0..3).map { text(it, R.id.orderitemcode).text.toString() })
        // O1003 is cancelled and O2O; O1004 has no is_o2o and no special name
        assertEquals(listOf("Ordered", "O2O", "Cancelled", "Ordered"), (0..3).map { text(it, R.id.orderitemtype).text.toString() })
        assertEquals(listOf(R.color.ordertypeOrder, R.color.ordertypeO2O, R.color.ordertypeCancel, R.color.ordertypeOrder).map { main.getColor(it) },
            (0..3).map { text(it, R.id.orderitemtype).currentTextColor })
        // Row 0 has grade 2 and a price shown as None, while row 3's price is left empty.
        assertEquals(listOf("2", "None"), listOf(R.id.orderitemgrade, R.id.orderitemprice).map { text(0, it).text.toString() })
        assertEquals("", text(3, R.id.orderitemprice).text.toString())
        assertEquals("IMEI : 354075119988776", text(0, R.id.orderimei).text.toString())

        // Row 1's QR button shows a dialog tagged QR on the fragment's manager.
        list.row(1).findViewById<Button>(R.id.orderQRbutton).performClick()
        idle()
        assertTrue((ordered.fragmentManager!!.findFragmentByTag("QR") as DialogFragment).dialog!!.isShowing)

        // Refresh reloads from the server, and the same four rows must come back.
        ordered.view!!.findViewById<FloatingActionButton>(R.id.refreshfab).performClick()
        idleUntil { list.adapter?.itemCount == 4 }
    }
}
