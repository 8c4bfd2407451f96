/*
 * Copies five text fields into the shared fields of O2OInfoContent when OK is pressed and finishes
 * with RESULT_OK; cancel finishes with RESULT_CANCELED and leaves O2OInfoContent untouched, so
 * values from an earlier OK stay there.
 */
package kr.co.allalin.qcheckv.ui.main.tab2

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.tab2.data.O2OInfoContent

/**
 * Takes the O2O customer's details into O2OInfoContent. OK returns RESULT_OK; cancel or Back
 * returns RESULT_CANCELED.
 */
class O2OInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_o2o_info)

        findViewById<Button>(R.id.okBtn).setOnClickListener {
            O2OInfoContent.name = text(R.id.o2oName)
            O2OInfoContent.email = text(R.id.o2oEmail)
            O2OInfoContent.phoneNumber = text(R.id.o2oPhone)
            O2OInfoContent.hopePrice = text(R.id.o2oHopePrice)
            O2OInfoContent.sellingNumber = text(R.id.o2oSellingNumber)
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Returns the text as typed, with no trimming or checks; an empty field gives an empty string.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString()
}
