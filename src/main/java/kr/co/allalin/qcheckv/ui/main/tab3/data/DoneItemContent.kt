/*
 * Keeps a shared list and a code-keyed map of completed inspection orders, refilled from a JSON
 * array fetched for the logged-in member. getList checks login, requests the array, clears both
 * collections, turns each object into a DoneItem through addItem, then reports through the
 * callback. Readers of ITEMS or ITEM_MAP see them emptied and refilled on each successful
 * response.
 */
package kr.co.allalin.qcheckv.ui.main.tab3.data

import kr.co.allalin.qcheckv.App

object DoneItemContent {

    val ITEMS: MutableList<DoneItem> = ArrayList()
    /**
     * A duplicate code keeps only the last item here, while ITEMS holds both.
     */
    val ITEM_MAP: MutableMap<String, DoneItem> = HashMap()

    data class DoneItem(
        val code: String,
        val imei: String,
        val content: String,
        val date: String,
        val grade: Int,
        val price: Int,
        val specialName: String,
        val isCancel: Boolean,
        val isO2O: Boolean
    )

    fun getList(complete: (success: Boolean) -> Unit) {
        if (App.instance.needLogin()) {
            complete(false)
            return
        }

        // With a null loginInfo nothing is requested and the callback is not invoked.
        App.instance.loginInfo?.let { loginInfo ->
            val url = "https://api.service.example/api/atm/hardwareinspection/order/${loginInfo.memNum}/365/0"

            App.instance.jsonArrayRequest(url, null, { response ->
                ITEMS.clear()
                // Clearing happens only on success, so after an error the earlier items stay.
                ITEM_MAP.clear()

                // A null response leaves both collections empty yet still reports true.
                response?.let { array ->
                    val arrayCount = array.length()
                    for (i in 0 until arrayCount) {
                        val obj = array.getJSONObject(i)
                        val code = obj.getString("ord_number")
                        val imei = obj.optString("imei", "")
                        val content = obj.getString("cate03_name")
                        val date = obj.getString("reg_date")
                        val grade = obj.getInt("confirm_grade")
                        val price = obj.getInt("confirm_price")

                        // A JSON null name becomes an empty string.
                        val specialName = if (obj.isNull("special_info_name")) "" else obj.getString("special_info_name")
                        // Only an exact "Y" counts as cancelled; "N" or "y" gives false.
                        val isCancel = "Y" == obj.getString("cancel_order")
                        var isO2O = false
                        try {
                            isO2O = "Y" == obj.getString("is_o2o")
                        } catch (e: Exception) {
                            // "is_o2o" may be missing; treat as not O2O
                        }

                        addItem(DoneItem(code, imei, content, date, grade, price, specialName, isCancel, isO2O))
                    }
                }
                complete(true)
            }, {
                complete(false)
            })
        }
    }

    private fun addItem(item: DoneItem) {
        ITEMS.add(item)
        ITEM_MAP[item.code] = item
    }
}
