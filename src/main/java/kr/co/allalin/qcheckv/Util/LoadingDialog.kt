package kr.co.allalin.qcheckv.Util

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import kr.co.allalin.qcheckv.R

/**
 * A progress dialog shown while a request runs; the user can't cancel it, only dismiss() closes it.
 */
class LoadingDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return ProgressDialog(activity).apply {
            setMessage(getString(R.string.loading))
            setCanceledOnTouchOutside(false)
        }
    }
}
