/*
 * Shows a string as a 400 by 400 QR code inside a dialog. The secondary constructor stores the
 * string in the fragment arguments, and the QRCode getter reads it back when onCreateDialog builds
 * the view, so a re-created dialog still has it. If encoding throws, the dialog is created anyway
 * without an image and closes itself one second later. Back and touches outside also close it.
 */
package kr.co.allalin.qcheckv.Util

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

import kr.co.allalin.qcheckv.R

class QRDialog() : DialogFragment() {
    // Kept in the arguments, so that the dialog restored after a rotation shows the same code.
    constructor(QRCode: String) : this() { arguments = Bundle().apply { putString("QRCode", QRCode) } }

    /**
     * The arguments are read on each access. Without them, as with the no-argument constructor,
     * this falls back to an empty string.
     */
    val QRCode: String get() = arguments?.getString("QRCode") ?: ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_qr, null, false)

        try {
            val barcodeEncoder = BarcodeEncoder()
            // The encoder can throw on content it cannot encode. The catch below handles that.
            val bitmap = barcodeEncoder.encodeBitmap(QRCode, BarcodeFormat.QR_CODE, 400, 400)

            view.findViewById<ImageView>(R.id.imageVew).setImageBitmap(bitmap)

        } catch (e: Exception) {
            // The dismissal is posted for later rather than done here, because the dialog is still
            // being built at this point.
            Handler().postDelayed({
                dismiss()
            }, 1000)
        }

        val dialog = builder.setView(view).setCancelable(true).create()
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }
}
