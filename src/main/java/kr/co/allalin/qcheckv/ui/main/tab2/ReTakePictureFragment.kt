/*
 * Runs PhonePicturesFragment's capture flow on ReTakeContent's items, which are built from the
 * numbers in the message argument, and sends through ReTakeContent instead of the exterior result.
 * When the send succeeds, it goes back to the previous screen.
 */
package kr.co.allalin.qcheckv.ui.main.tab2

import android.os.Bundle

import kr.co.allalin.qcheckv.ui.main.tab1.PhonePicturesFragment
import kr.co.allalin.qcheckv.ui.main.tab2.data.ReTakeContent

private const val ARG_CODE = "code"
private const val ARG_MESSAGE = "message"
private const val ARG_CATE01 = "cate01Num"

/**
 * Retakes the pictures that the inspector's message names by their file numbers (1-based, as in
 * file_N) and sends them through ReTakeContent.
 */
class ReTakePictureFragment : PhonePicturesFragment() {
    override val items get() = ReTakeContent.ITEMS

    override val message: String? get() = arguments?.getString(ARG_MESSAGE)

    override fun createItems() {
        ReTakeContent.orderNumber = arguments!!.getString(ARG_CODE)!!
        ReTakeContent.cate01Num = arguments!!.getInt(ARG_CATE01)
        // Every run of digits becomes a 0-based slot, e.g. "Retake 2 and 10" gives [1, 9], so any
        // other number in the message counts too; the arguments must come from newInstance.
        ReTakeContent.createItems(Regex("\\d+").findAll(message!!).map { it.value.toInt() - 1 }.toList())
    }

    override fun setImage(idx: Int, imagePath: String) = ReTakeContent.setImage(idx, imagePath)

    override fun sendResult(complete: (Boolean) -> Unit) = ReTakeContent.sendResult(complete)

    /**
     * Only pops the back stack; unlike the base class, it leaves ExteriorData as it is.
     */
    override fun onSent() {
        fragmentManager?.popBackStack()
    }

    companion object {
        @JvmStatic
        fun newInstance(code: String, message: String, cate01Num: Int) = ReTakePictureFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CODE, code)
                putString(ARG_MESSAGE, message)
                putInt(ARG_CATE01, cate01Num)
            }
        }
    }
}
