/*
 * Loads the logged-in member's inspection list from the server into itemList, ITEM_MAP and ITEMS.
 * It also tracks which order numbers have had their exterior check, as a comma-joined
 * SharedPreferences string. getList answers false at once when login is needed. Otherwise it
 * rebuilds the lists from the JSON array, posts itemList and answers true, or posts the current
 * list and answers false on error. Call loadExteriorList before relying on isExteriorDone.
 */
package kr.co.allalin.qcheckv.ui.main.tab1.data

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import com.android.volley.VolleyError
import kr.co.allalin.qcheckv.App
import org.json.JSONArray
import java.util.Date

object TestCodeContent {
    // Test code items.
    val itemList: ArrayList<TestCodeItem> = ArrayList()

    val ITEMS: MutableLiveData<ArrayList<TestCodeItem>> = MutableLiveData<ArrayList<TestCodeItem>>()

    // Test code items, by code.
    val ITEM_MAP: MutableMap<String, TestCodeItem> = HashMap()

    val exteriorDoneList = ArrayList<String>()

    // Order number of the last inspected item that tab 2 loaded.
    @JvmField
    var exterior: String = ""

    fun getList(complete: ((Boolean) -> Unit)) {
        if(App.instance.needLogin()) {
            complete(false)
        } else {
            synchronized(TestCodeContent) {
                val info = App.instance.getLoginInfo()
                // Without login info no request is made and complete is never called.
                if(info != null) {
                    val url = "https://service.example/api/cart/${info.memNum}"
                    App.instance.jsonArrayRequest(url, null,
                        { json: JSONArray? ->
                            itemList.clear()
                            ITEM_MAP.clear()

                            val items = ITEMS.value
                            items?.clear()

                            if(json != null) {
                                // A server list that comes back empty while done codes are still
                                // stored clears those codes and saves the cleared list.
                                if(json.length() == 0 && exteriorDoneList.size != 0) {
                                    exteriorDoneList.clear()
                                    saveExteriorList()
                                }

                                // For an empty array max is -1, and 0..-1 is an empty range, so
                                // the loop body never runs.
                                val max = json.length() - 1
                                for(i in 0..max) {
                                    val jsonItem = json.getJSONObject(i)
                                    val code = jsonItem.getString("ord_number")
                                    val date = jsonItem.getString("reg_date")
                                    // Any nonzero hardware_inspection_num becomes exterior = true.
                                    // A missing field makes getString or getInt throw, which stops
                                    // the loop partway.
                                    val exterior = jsonItem.getInt("hardware_inspection_num")
                                    val cate01 = jsonItem.getInt("cate01_num")
                                    addItem(TestCodeItem(code, date, exterior != 0, cate01))
                                }
                            }

                            //리스트 생성
                            completeDataSet()

                            complete(true)
                        },
                        { e: VolleyError ->
                            completeDataSet()
                            // The lists were not cleared on this path, so the previous items are
                            // posted again.
                            complete(false)
                        }
                    )
                }
            }
        }
    }

    private fun addItem(item: TestCodeItem) {
        itemList.add(item)
        ITEM_MAP[item.code] = item
    }

    private fun completeDataSet() {
        // postValue works from any thread but posts the itemList instance itself, so later edits
        // to itemList show through ITEMS.value.
        ITEMS.postValue(itemList)
    }

    private fun createDummyItem(position: Int): TestCodeItem {
        // Example: position 2 gives code "2", exterior true and cate01Num 4.
        return TestCodeItem(position.toString(), Date().toString(), (position % 2 == 0), 4)
    }

    fun loadExteriorList() {
        try {
            val pref: SharedPreferences = App.instance.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            val res = pref.getString("exterior_list", null)
            // Clearing comes before the parse. If nothing was stored, res!! throws, the error is
            // printed, and the list stays empty.
            exteriorDoneList.clear()

            val list = res!!.split(",").toTypedArray()
            for (i in list) {
                if(i.isNotEmpty()) {
                    // Empty pieces are skipped: "a,,b" loads as a and b, and an empty saved string
                    // loads as no codes.
                    exteriorDoneList.add(i)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveExteriorList() {
        val pref = App.instance.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("exterior_list", exteriorDoneList.joinToString(","))
        // commit writes synchronously; its success result is ignored.
        editor.commit()
    }

    fun setExterior(code: String) {
        exteriorDoneList.filter{it == code}.let {
            // A code is added and saved only when not already present, so the list holds no
            // duplicates.
            if(it.count() == 0) {
                exteriorDoneList.add(code)
                saveExteriorList()
            }
        }
    }

    fun isExteriorDone(code: String):Boolean {
        return exteriorDoneList.any { it == code }
    }

    /**
     * (testCode) item.
     */
    data class TestCodeItem(val code: String, val date: String, val exterior: Boolean, val cate01Num: Int) {
        override fun toString(): String {
            return "$code $date"
        }
    }
}
