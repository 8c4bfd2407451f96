/*
 * Builds picture slots for a chosen subset of subjects, lets an image path be attached to each
 * slot, and uploads the attached files as one multipart request. createItems must run first: it
 * resets itemList, ITEM_MAP and ITEMS together, then fills them in sorted index order. setImage
 * replaces a slot by its position in itemList and posts a fresh copy to ITEMS so observers see the
 * change. sendResult reads orderNumber, cate01Num and the login info at call time and reports
 * through its callback. ITEMS.value is assigned directly, so these calls belong on the main
 * thread.
 */
package kr.co.allalin.qcheckv.ui.main.tab2.data

import androidx.lifecycle.MutableLiveData

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream

import kr.co.allalin.qcheckv.App
import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.Util.DataPart
import kr.co.allalin.qcheckv.ui.main.tab1.data.PicturesContent.PicItem

object ReTakeContent {
    var orderNumber = ""
    /**
     * Sent as cate01_num by sendResult; it stays 4 unless changed from outside.
     */
    var cate01Num = 4
    val itemList = ArrayList<PicItem>()
    val ITEM_MAP: MutableMap<String, PicItem> = HashMap()
    val ITEMS = MutableLiveData<ArrayList<PicItem>>()

    /**
     * A subject's index here both selects it in createItems and fixes its upload file number in
     * sendResult.
     */
    val subjects = arrayOf(
        getString(R.string.pic_subject1),
        getString(R.string.pic_subject2),
        getString(R.string.pic_subject3),
        getString(R.string.pic_subject4),
        getString(R.string.pic_subject5),
        getString(R.string.pic_subject6),
        getString(R.string.pic_subject7),
        getString(R.string.pic_subject8),
        getString(R.string.pic_subject9),
        getString(R.string.pic_subject10)
    )

    fun createItems(indexes: List<Int>) {
        itemList.clear()
        ITEM_MAP.clear()
        // This empties the published copy in place without notifying observers; the first addItem
        // below then sees differing sizes and posts a new list.
        ITEMS.value?.clear()

        for (idx in indexes.sorted()) {
            // An index outside subjects throws and is skipped without notice, e.g. [3, 0, 12]
            // gives slots for 0 and 3 only.
            try {
                addItem(PicItem(null, subjects[idx]))
            } catch (e: Exception) {

            }
        }
    }

    private fun getString(rId: Int): String {
        return App.instance.getString(rId)
    }

    private fun addItem(item: PicItem) {
        itemList.add(item)
        // Posting a copy keeps observers from sharing the list this object keeps mutating.
        if (!isEqualList(itemList, ITEMS.value))
            ITEMS.value = ArrayList(itemList)               // ITEMS값에 ArrayList<PicItem>값 넣어줌
        // A duplicate index leaves two entries in itemList but only one in ITEM_MAP, since both
        // share a subject key.
        ITEM_MAP[item.subject] = item
    }

    fun setImage(idx: Int, imagePath: String) {
        try {
            // An idx outside itemList throws here, before anything is changed, and the call does
            // nothing.
            val item = PicItem(imagePath, itemList[idx].subject)
            itemList[idx] = item
            ITEM_MAP[item.subject] = item
            ITEMS.value = ArrayList(itemList)
        } catch (e: Exception) {

        }
    }

    private fun isEqualList(l1: ArrayList<PicItem>?, l2: ArrayList<PicItem>?): Boolean {
        // A null, differing sizes or two empty lists all count as unequal.
        if (l1 == null || l2 == null || l1.size != l2.size || l1.size == 0)
            return false
        var result = true
        l1.forEachIndexed { index, obj ->
            if (obj != l2[index])
                result = false
        }
        return result
    }

    fun sendResult(complete: (Boolean)->Unit) {
        val itemParams = HashMap<String, String>()
        itemParams["ord_number"] = orderNumber
        // Without login this throws before any request, so complete is never called.
        itemParams["mem_id"] = App.instance.loginInfo?.memId ?: throw NullPointerException()
        itemParams["cate01_num"] = cate01Num.toString()
        itemParams["ord_type"] = "Y"

        val dataParams = HashMap<String, DataPart>()
        itemList.forEach { picItem ->
            // file number follows the subject's position in subjects
            val idx = subjects.indexOf(picItem.subject) + 1
            // E.g. the subject at subjects[2] gives file3.jpg under key file_3; a subject not in
            // subjects gets 0.
            val name = "file$idx.jpg"
            // Slots without a picture path add nothing, so only taken photos are uploaded.
            picItem.picPath?.let { path ->
                val bmp = File(path)
                val byteImage = ByteArray(bmp.length().toInt())
                val inStream = BufferedInputStream(FileInputStream(bmp))
                val dataInStream = DataInputStream(inStream) //wrap input stream as data input stream
                // readFully fills exactly the file's length and throws out of sendResult if the
                // file is shorter; use closes the whole stream chain.
                dataInStream.use { it.readFully(byteImage) } //read the byte array
                dataParams["file_$idx"] =
                        DataPart(name, byteImage).apply { type = "image/jpg" }
            }
        }

        App.instance.multiPartRequest(
            "https://api.example/api/atm/hardwareinspection/fileonly/update",
            itemParams,
            dataParams,
            {
                complete(true)
            },
            {
                complete(false)
            }
        )
    }
}
