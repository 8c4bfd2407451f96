/*
 * Fetches the member's finished inspections as a JSON array, rebuilds ITEMS and ITEM_MAP from it
 * and reports through the callback. getList reports false at once when login is needed, and
 * returns without calling complete if memNum is null. The lists are cleared only inside the
 * success callback, so a failed request leaves the previous entries in place.
 */
package kr.co.allalin.qcheckv.ui.main.tab2.data

import kr.co.allalin.qcheckv.App
import kr.co.allalin.qcheckv.ui.main.tab1.data.TestCodeContent

object TestDoneContent {
    val ITEMS: MutableList<TestDoneItem> = ArrayList()
    val ITEM_MAP: MutableMap<String, TestDoneItem> = HashMap()

    fun getList(complete: (Boolean)->Unit) {
        if (App.instance.needLogin()) {
            complete(false)
            return
        }
        val memNum = App.instance.loginInfo?.memNum ?: return
        val url = "https://api.example/api/atm/hardwareinspection/confirm/$memNum"

        App.instance.jsonArrayRequest(
            url,
            null,
            {
                ITEMS.clear()
                ITEM_MAP.clear()

                // A null array leaves both collections empty yet still reports true.
                it?.let {
                    val length = it.length()
                    for (idx in 0 until length) {
                        val item = it.getJSONObject(idx)

                        // isNull covers both a missing key and an explicit JSON null.
                        val imei = if (item.isNull("imei")) null else item.getString("imei")
                        val imei2 = if (item.isNull("imei2")) null else item.getString("imei2")
                        // getString throws when message_text is absent, which is turned into null.
                        val message = try {
                            item.getString("message_text")
                        } catch (e: Exception) {
                            null
                        }

                        // Overwritten on every pass, so after the loop it holds the last row's
                        // ord_number.
                        TestCodeContent.exterior = item.getString("ord_number")

                        // A missing required key throws JSONException here, leaving ITEMS partly
                        // filled and skipping complete(true).
                        addItem(
                            TestDoneItem(
                                item.getString("ord_number"),
                                item.getString("cate03_name"),
                                imei,
                                imei2,
                                item.getInt("confirm_grade"),
                                item.getInt("confirm_price"),
                                item.getInt("cart_num"),
                                item.getInt("pro_num"),
                                item.getInt("special_info_id"),
                                item.getString("special_info_name"),
                                item.getString("is_confirm"),
                                messageCode = item.getString("message_code"),
                                message = message,
                                cate01Num = item.getInt("cate01_num")
                            )
                        )
                    }
                }
                complete(true)
            },
            {
                complete(false)
            }
        )
    }

    private fun addItem(item: TestDoneItem) {
        ITEMS.add(item)
        // A repeated ord_number keeps both rows in ITEMS, but the map keeps only the later one.
        ITEM_MAP[item.code] = item
    }

    data class TestDoneItem(
        val code: String,
        val content: String,
        val imei: String?,
        val imei2: String?,
        val grade: Int,
        val price: Int,
        val cartNum: Int,
        val proNum: Int,
        val specialInfoId: Int,
        val specialInfoName: String,
        val isDone: String,
        val messageCode: String,
        val message: String?,
        val cate01Num: Int
    ) {
        /**
         * Returns only the cate03_name value.
         */
        override fun toString(): String = content
    }
}
