package kr.co.allalin.qcheckv.Util

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.Button

import androidx.fragment.app.DialogFragment

import kr.co.allalin.qcheckv.R

/**
 * The listener gets true from the yes button and false from the no button, always after the dialog
 * is dismissed. A dialog restored after a rotation has no listener left: its buttons only close it.
 */
class BeforeOrderDialog(val selectedListener: (returned: Boolean) -> Unit = {}) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_before_order, null, false)

        view.findViewById<Button>(R.id.noBtn).setOnClickListener {
            dismiss()
            selectedListener(false)
        }

        view.findViewById<Button>(R.id.yesBtn).setOnClickListener {
            dismiss()
            selectedListener(true)
        }
        val dialog = builder.setView(view).setCancelable(true).create()
        // Touches outside do not close the dialog, which leaves the two buttons to close it.
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false

        return dialog
    }
}
