/*
 * Lets a manager place or cancel an order for one tested device. The item shown is looked up in
 * TestDoneContent.ITEM_MAP by the code passed through newInstance, and the manager supplies a shop
 * code, their name, a scanned IMEI and a camera photo. Scans and photos go out as activity results
 * and come back through onActivityResult, which either checks the scanned IMEI against the item's
 * promotion or shows the photo saved at picPath. Ordering validates the inputs, uploads the photo
 * as a multipart request and then posts the order through orderRequest, whether or not the upload
 * succeeded. For O2O members the order button opens O2OInfoActivity first, the upload and order
 * start only when that screen returns OK, and O2OInfoContent carries the customer details into the
 * order body.
 */
package kr.co.allalin.qcheckv.ui.main.tab2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.integration.android.IntentIntegrator

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

import kotlinx.android.synthetic.main.fragment_order.view.*

import kr.co.allalin.qcheckv.App
import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.Util.BeforeOrderDialog
import kr.co.allalin.qcheckv.Util.DataPart
import kr.co.allalin.qcheckv.Util.LoadingDialog
import kr.co.allalin.qcheckv.Util.Utils
import kr.co.allalin.qcheckv.ui.main.tab2.data.O2OInfoContent
import kr.co.allalin.qcheckv.ui.main.tab2.data.TestDoneContent

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OrderFragment : Fragment() {

    private lateinit var tvModel: TextView
    private lateinit var tvImei: TextView
    private lateinit var tvImei2: TextView
    private lateinit var imei2layout: LinearLayout
    private lateinit var tvGrade: TextView
    private lateinit var tvSpecial: TextView
    private lateinit var shopCode: EditText
    private lateinit var managerName: EditText
    private lateinit var managerPic: ImageView
    private lateinit var managerImei: EditText
    private lateinit var imeiScan: Button

    /**
     * Order code from the "ordNum" argument. It is both the key into TestDoneContent.ITEM_MAP and
     * the ord_number sent to the server, and it stays null when the fragment was created without
     * arguments.
     */
    private var testCode: String? = null
    /**
     * Absolute path of the cached photo. It is set just before the camera starts and cleared when
     * the camera is cancelled; while it is null, both ordering paths open the camera instead of
     * ordering.
     */
    private var picPath: String? = null
    /**
     * Kept only in memory, so onResume asks for camera permission at most once per fragment
     * instance.
     */
    private var cameraPermissionAsked = false

    /**
     * Request codes for the camera and the O2O details screen. Any other code that reaches
     * onActivityResult with RESULT_OK is treated as a ZXing scan result.
     */
    private val REQUEST_CODE_TAKE_PIC = 10
    private val REQUEST_CODE_O2O_INFO = 11

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            testCode = it.getString("ordNum")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_order, container, false)
        tvModel = view.modelName
        tvImei = view.imei
        tvImei2 = view.imei2
        imei2layout = view.imei2layout
        tvGrade = view.grade
        tvSpecial = view.special
        shopCode = view.shopCode
        managerName = view.managerName
        managerPic = view.picView
        managerImei = view.managerImei

        // A code missing from ITEM_MAP leaves item null: model and special info are cleared, and
        // the IMEI text keeps whatever the layout gives it.
        val item = TestDoneContent.ITEM_MAP[testCode]
        tvModel.text = item?.content
        item?.imei?.let {
            tvImei.text = it
        }
        tvGrade.text = item?.grade.toString()
        // The second IMEI row is hidden by default and shown only when the item has an imei2
        // value.
        imei2layout.visibility = View.GONE
        item?.imei2?.let {
            imei2layout.visibility = View.VISIBLE
            tvImei2.text = it
        }
        tvSpecial.text = item?.specialInfoName

        view.picBtn.setOnClickListener {
            takePicture()
        }

        view.orderBtn.setOnClickListener {
            // The dialog reports the manager's choice as a boolean, and only a confirmation runs
            // order().
            BeforeOrderDialog {
                if (it) {
                    order()
                }
            }.show(fragmentManager, "reset")
        }

        view.cancelBtn.setOnClickListener {
            orderCancel()
        }

        imeiScan = view.imeiScan
        imeiScan.setOnClickListener {
            imeiBarcodeScan()
        }

        // An O2O member orders through the customer details screen instead of the confirm dialog.
        if (App.instance.loginInfo?.isO2O == true) view.orderBtn.setOnClickListener { o2oOrder() }

        return view
    }

    private fun imeiBarcodeScan() {
        // forSupportFragment routes the scan result back to this fragment's onActivityResult
        // rather than the activity's.
        val scanIntegrator = IntentIntegrator.forSupportFragment(this)
        scanIntegrator.initiateScan()
    }

    private fun takePicture() {
        // Nothing happens when no app can handle the capture intent, because resolveActivity then
        // returns null and the block is skipped.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(context!!.packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    // The path is always cacheDir/pic.jpg, so each new photo replaces the last
                    // one.
                    val parentDir = context!!.cacheDir
                    File(parentDir, "pic.jpg")
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    null
                }
                // Continue only if the File was successfully created
                photoFile?.also {
                    // Deleting the old file first means a cancelled capture leaves no earlier
                    // photo behind at this path.
                    if (photoFile.exists()) {
                        photoFile.delete()
                    }
                    // The authority must match a FileProvider declared in the manifest whose paths
                    // cover the cache directory, otherwise getUriForFile throws. The camera app
                    // writes the full-size image through this URI.
                    val photoURI: Uri = FileProvider.getUriForFile(
                        context!!, "kr.co.allalin.qcheckv.fileprovider", photoFile
                    )
                    // Stored before the camera starts because the captured image comes back only
                    // through EXTRA_OUTPUT, not in the result intent.
                    picPath = photoFile.absolutePath
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PIC)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    REQUEST_CODE_TAKE_PIC -> {
                        // Runs Utils.pictureExifRotation on the saved file before it is shown.
                        Utils.pictureExifRotation(picPath!!)
                        // Both caches are skipped because every photo uses the same path, so a
                        // cached entry would show the previous picture.
                        Glide.with(context!!)
                            .load(picPath)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .placeholder(R.mipmap.pic_thum)
                            .into(managerPic)
                    }
                    REQUEST_CODE_O2O_INFO -> {
                        // O2O path: the details screen has returned OK, so the photo is uploaded
                        // now behind a loading dialog. The order is then posted with "pic.jpg" if
                        // the upload succeeded, or with an empty picture name if it failed.
                        val loading = LoadingDialog()
                        loading.show(childFragmentManager, "loading")
                        val param = HashMap<String, String>()
                        param["ord_number"] = testCode!!
                        val data = HashMap<String, DataPart>()
                        val sendFile = File(picPath!!)
                        // The buffer is sized from the file length, and readFully fills it
                        // completely; use closes the stream chain even if the read throws.
                        val bytes = ByteArray(sendFile.length().toInt())
                        val inputStream = FileInputStream(sendFile)
                        val buf = BufferedInputStream(inputStream)
                        val  dis =  DataInputStream(buf)
                        dis.use { it.readFully(bytes) }
                        data["file"] = DataPart("pic.jpg", bytes).apply { type = "image/jpg" }
                        App.instance.multiPartRequest(
                            "https://api.example/api/order/picture",
                            param,
                            data,
                            {
                                loading.dismiss()
                                orderRequest("pic.jpg")
                            },
                            {
                                loading.dismiss()
                                orderRequest("")
                            }
                        )
                    }
                    else -> {
                        // Scan results arrive here because their request code matches neither
                        // constant above; parseActivityResult returns the scanned text in
                        // contents.
                        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                        result?.contents?.let {
                            managerImei.setText(it)
                            val item = TestDoneContent.ITEM_MAP[testCode]
                            val loading = LoadingDialog()
                            loading.show(
                                childFragmentManager,
                                "loading"
                            )
                            // Checks the scanned IMEI against the item's special promotion by
                            // putting both values into the URL path, as in
                            // .../special/imei/<scanned>/<specialInfoId>.
                            App.instance.jsonObjectRequest(
                                "https://api.example/api/special/imei/" + it + "/" + item!!.specialInfoId,
                                null,
                                {
                                    loading.dismiss()
                                    activity?.runOnUiThread {
                                        try {
                                            // A positive special_imei_count means the IMEI
                                            // qualifies. Zero, a negative value or a missing field
                                            // all show the invalid-promotion message.
                                            val count = it.getJSONObject("special_imei_info").getInt("special_imei_count")
                                            if (count > 0) {
                                                Snackbar.make(view!!, R.string.valid_promotion_imei, Snackbar.LENGTH_SHORT)
                                                    .show()
                                            } else {
                                                Snackbar.make(view!!, R.string.invalid_promotion_imei, Snackbar.LENGTH_SHORT)
                                                    .show()
                                            }
                                        } catch (e: JSONException) {
                                            Snackbar.make(view!!, R.string.invalid_promotion_imei, Snackbar.LENGTH_SHORT)
                                                .show()
                                        }
                                    }
                                },
                                {
                                    loading.dismiss()
                                    activity?.runOnUiThread {
                                        Snackbar.make(view!!, R.string.network_error, Snackbar.LENGTH_SHORT)
                                            .show()
                                    }
                                }
                            )
                        }!!
                    }
                }
            }
            Activity.RESULT_CANCELED -> {
                // O2OInfoContent is shared state that orderRequest reads, so it is re-initialised
                // when the manager backs out of the details screen.
                if (requestCode == REQUEST_CODE_O2O_INFO) {
                    O2OInfoContent.init()
                }
                // The camera wrote no picture there (takePicture deleted the last one)
                if (requestCode == REQUEST_CODE_TAKE_PIC) {
                    picPath = null
                }
            }
            else -> {}
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun orderCancel() {
        val dialog = LoadingDialog()
        dialog.show(childFragmentManager, "loading")

        // Sends a PUT carrying only the order number; on success the fragment pops itself from the
        // back stack.
        App.instance.jsonObjectRequest(
            Request.Method.PUT,
            "https://api.example/api/ordercancel",
            JSONObject().apply {
                put("ord_number", testCode)
            },
            {
                // 성공하면 이전 화면으로 돌아가기
                activity?.runOnUiThread {
                    fragmentManager?.popBackStack()
                }
            },
            {
                dialog.dismiss()
                Snackbar.make(view!!, R.string.network_error, Snackbar.LENGTH_SHORT).show()
            }
        )
    }

    /**
     * Checks only that name and IMEI are filled, without any message, before asking for the photo
     * and then the details screen.
     */
    private fun o2oOrder() {
        if (managerName.text.isEmpty()) {
            managerName.post {
                managerName.requestFocus()
            }
            return
        }
        if (managerImei.text.isEmpty()) {
            managerImei.post {
                managerImei.requestFocus()
            }
            return
        }
        if (picPath == null) {
            takePicture()
            return
        }
        // The upload and the order itself happen later, in onActivityResult, once this screen
        // returns RESULT_OK.
        startActivityForResult(Intent(activity, O2OInfoActivity::class.java), REQUEST_CODE_O2O_INFO)
    }

    /**
     * Luhn check on a 15-digit IMEI. Digits at odd indices are doubled and written out as text,
     * then every character of that text is summed, and the IMEI passes when the sum is a multiple
     * of ten.
     */
    private fun validateImei(imei: String): Boolean {
        // Any length other than 15 fails before the checksum is computed.
        if (imei.length != 15) return false
        var tempImeiValue = ""
        for (i in imei.indices) {
            // Even positions, including the check digit at index 14, are copied unchanged.
            if (i % 2 == 0) {
                tempImeiValue += imei[i].toString()
            } else {
                // Doubling a digit from 5 to 9 gives two characters, for example 7 → "14", which
                // the second loop counts as 1 + 4 = 5, the usual Luhn digit sum.
                tempImeiValue += (Character.getNumericValue(imei[i]) * 2).toString()
            }
        }
        var sumVal = 0
        for (i in tempImeiValue.indices) {
            sumVal += Character.getNumericValue(tempImeiValue[i])
        }

        return (sumVal % 10) == 0
    }

    internal fun order() {
        if (managerName.text.isEmpty()) {
            Snackbar.make(imeiScan, R.string.order_require_info, Snackbar.LENGTH_SHORT).show()
            managerName.post {
                managerName.requestFocus()
            }
            return
        }
        // The IMEI must be present, must differ from the tested device's own IMEI shown in
        // R.id.imei, and must pass the checksum.
        if (
            managerImei.text.isEmpty()
            || managerImei.text.toString() == view!!.findViewById<TextView>(R.id.imei).text.toString()
            || !validateImei(managerImei.text.toString())
        ) {
            Snackbar.make(imeiScan, R.string.order_require_info, Snackbar.LENGTH_SHORT).show()
            managerImei.post {
                managerImei.requestFocus()
            }
            return
        }
        // Without a photo the camera opens instead, and the manager must press order again once it
        // is taken.
        if (picPath == null) {
            takePicture()
            return
        }

        // Unlike the O2O path, no loading dialog covers this upload; orderRequest shows its own.
        val param = HashMap<String, String>()
        param["ord_number"] = testCode!!
        val data = HashMap<String, DataPart>()
        val sendFile = File(picPath!!)
        val bytes = ByteArray(sendFile.length().toInt())
        val inputStream = FileInputStream(sendFile)
        val buf = BufferedInputStream(inputStream)
        val  dis =  DataInputStream(buf)
        dis.use { it.readFully(bytes) }
        data["file"] = DataPart("pic.jpg", bytes).apply { type = "image/jpg" }
        App.instance.multiPartRequest(
            "https://api.example/api/order/picture",
            param,
            data,
            {
                // A failed upload still places the order, just with an empty picture name.
                orderRequest("pic.jpg")
            },
            {
                orderRequest("")
            }
        )
    }

    private fun orderRequest(picName: String) {
        // item and loginInfo are force-unwrapped below, so this needs a code present in ITEM_MAP
        // and a logged-in member.
        val item = TestDoneContent.ITEM_MAP[testCode]

        val json = JSONObject().apply {
            put("orderInfo", JSONObject().apply {
                put("cate01_num", item!!.cate01Num)
                put("mem_id", App.instance.loginInfo!!.memId)
                put("cart_num", item.cartNum)
                put("ord_number", item.code)
                // Fixed values: one unit, no discounts, and the listed price used as both the
                // standard and the condition price.
                put("ord_count", 1)
                put("imei_check", "A")
                put("order_grade", item.grade)
                put("standard_price", item.price)
                put("condition_price", item.price)
                put("discount_price", 0)
                put("pro_num", item.proNum)
                put("pre_price", 0)
                put("corporation_code", "020100")
                put("savina_shop_code", shopCode.text.toString())
                put("req_point", "N")
                put("order_name", managerName.text.toString())
                put("order_picture", picName)
                put("imei_code", managerImei.text.toString())
                // Read from the shared O2OInfoContent state, the same object that is
                // re-initialised when the details screen is cancelled.
                put("is_o2o", O2OInfoContent.isO2oValue())
                put("selling_num", O2OInfoContent.sellingNumber)
                put("special_info_id", item.specialInfoId)
            })
            // Every customer field starts as an empty string. Only name, email, phone and
            // hoped-for price are filled, and only when O2OInfoContent.isO2O() is true; the rest
            // are always sent empty.
            put("orderMember", JSONObject("""{
                "om_name": "",
                "om_email": "",
                "om_hp": "",
                "om_bank_name": "",
                "om_acc_name": "",
                "om_account": "",
                "om_zip": "",
                "om_addr1": "",
                "om_addr2": "",
                "om_memo": "",
                "om_hopeprice": ""
            }""").apply {
                if (O2OInfoContent.isO2O()) {
                    put("om_name", O2OInfoContent.name)
                    put("om_email", O2OInfoContent.email)
                    put("om_hp", O2OInfoContent.phoneNumber)
                    put("om_hopeprice", O2OInfoContent.hopePrice)
                }

            })
            put("discountList", JSONArray())
            put("hardware_discountList", JSONArray())
        }

        val dialog = LoadingDialog()
        dialog.show(childFragmentManager, "loading")
        App.instance.jsonObjectRequest(
            "https://api.example/api/order",
            json,
            {
                dialog.dismiss()
                activity?.runOnUiThread {
                    try {
                        // Missing fields default to -1 and 1, so only an explicit ord_num 0
                        // together with special_imei_count 0 keeps the screen open with the
                        // invalid-promotion message. For example,
                        // {"ord_num":0,"special_imei_count":0} stays, while {"ord_num":123} pops
                        // back.
                        val ord = it.optInt("ord_num", -1)
                        val imeiCount = it.optInt("special_imei_count", 1)
                        if (ord == 0 && imeiCount == 0) {
                            Snackbar.make(view!!, R.string.invalid_promotion_imei, Snackbar.LENGTH_SHORT).show()
                        } else {
                            fragmentManager?.popBackStack()
                        }
                    } catch (e: JSONException) {
                        fragmentManager?.popBackStack()
                    }
                }
            },
            {
                dialog.dismiss()
                Snackbar.make(view!!, R.string.network_error, Snackbar.LENGTH_SHORT).show()
            }
        )
    }

    override fun onResume() {
        super.onResume()

        // Asked once: a refusal resumes this fragment, which must not ask again
        if (!cameraPermissionAsked && ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionAsked = true
            // Request code 1000 gets no specific handling; onRequestPermissionsResult passes every
            // result straight to super.
            requestPermissions(arrayOf(Manifest.permission.CAMERA) ,1000)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param code Param code.
         * @return A new instance of fragment OrderFragment.
         */
        @JvmStatic
        fun newInstance(code: String) =
            OrderFragment().apply {
                // The "ordNum" key must match the one read in onCreate.
                arguments = Bundle().apply {
                    putString("ordNum", code)
                }
            }
    }
}
