/*
 * Builds the hardware-inspection upload from the shared exterior answers, the additional question
 * answers and picture file paths, and sends them as one multipart request. sendResult reads every
 * value when it is called, so callers must set testCode, the answers and pictures first. On
 * success it marks the test code through TestCodeContent.setExterior before reporting true; any
 * error reports false.
 */
package kr.co.allalin.qcheckv.ui.main.tab1.data

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import java.util.HashMap

import kr.co.allalin.qcheckv.App
import kr.co.allalin.qcheckv.Util.DataPart

object ExteriorTestResult {
    var testCode: String = ""
    var cate01Num: Int = 4
    var exterior = ExteriorData
    var otherItemAnswer: List<OtherItemContent.AdditionalQuestionItem> = OtherItemContent.ITEMS
    var pictures: ArrayList<String> = arrayListOf("")

    fun sendResult(complete: (isSuccess: Boolean) -> Unit) {
        val params: HashMap<String, String> = HashMap()
        params["ord_number"] = testCode
        // Throws if no login info is held, and no request is sent.
        params["mem_id"] = App.instance.loginInfo!!.memId
        params["pro_num"] = "0"
        params["cate01_num"] = cate01Num.toString()
        params["picture_front_check"] = exterior.LCD.toString()
        params["picture_back_check"] = exterior.EXTERIOR.toString()
        // Positions 0 through 6 of the additional items map to these fields in order, so the item
        // list needs at least seven entries in that order; fingerprint is always sent empty.
        params["pen"] = otherItemAnswer[0].answer.toString()
        params["usimtray"] = otherItemAnswer[1].answer.toString()
        params["backcover"] = otherItemAnswer[2].answer.toString()
        params["touchid"] = otherItemAnswer[3].answer.toString()
        params["faceid"] = otherItemAnswer[4].answer.toString()
        params["iris"] = otherItemAnswer[5].answer.toString()
        params["fingerprint"] = ""
        params["usimcheck"] = otherItemAnswer[6].answer.toString()
        params["ord_type"] = "Y"

        //image
        val data: HashMap<String, DataPart> = HashMap()
        // The index is raised before it is used, so the pictures become file1.jpg under file_1,
        // file2.jpg under file_2, and so on in list order.
        var index: Int = 0
        for (p in pictures) {
            index++
            val name = "file$index.jpg"
            if (p != null) {
                val file = File(p)
                val contentByte = ByteArray(file.length().toInt())
                val fin = FileInputStream(file)
                val inputStream = BufferedInputStream(fin)
                val dataInputStream = DataInputStream(inputStream)
                // Fills a buffer sized from the file length; use closes the stream chain even if
                // readFully throws.
                dataInputStream.use { it.readFully(contentByte) }
                val dp = DataPart(name, contentByte)
                dp.type = "image/jpg"
                data.put("file_$index", dp)
            }
        }

        App.instance.multiPartRequest(
            "https://api.service.example/api/atm/hardwareinspection/update",
            params,
            data,
            {
                TestCodeContent.setExterior(testCode)
                complete(true)
            },
            {
                //Error
                complete(false)
            })
    }
}
