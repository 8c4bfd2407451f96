/*
 * Shows one message string in a plain AlertDialog whose only button is OK; the button has no
 * listener, so pressing it just closes the dialog.
 */
package kr.co.allalin.qcheckv.ui.main.Camera

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

/**
 * Shows a message from the server with an OK button.
 */
class ErrorDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(activity)
            .setMessage(arguments?.getString(MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private const val MESSAGE = "message"

        @JvmStatic
        fun newInstance(message: String) = ErrorDialog().apply {
            // The message is kept in the fragment's arguments, which the framework restores when
            // it recreates the dialog, so the text survives a rotation.
            arguments = Bundle().apply { putString(MESSAGE, message) }
        }
    }
}
