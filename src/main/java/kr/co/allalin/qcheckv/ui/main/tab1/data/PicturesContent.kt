/*
 * Keeps a picture checklist with one PicItem per subject string from resources. Each item starts
 * with no image path, and setImage swaps in an item holding a path. itemList and ITEM_MAP change
 * together, and ITEMS is given a fresh copy of itemList so observers see a new value. Subject
 * strings come from App.instance when the object first loads.
 */
package kr.co.allalin.qcheckv.ui.main.tab1.data

import androidx.lifecycle.MutableLiveData
import kr.co.allalin.qcheckv.App
import kr.co.allalin.qcheckv.R

object PicturesContent {
    val itemList: ArrayList<PicItem> = ArrayList()

    val ITEM_MAP: MutableMap<String, PicItem> = HashMap()

    val ITEMS: MutableLiveData<ArrayList<PicItem>> = MutableLiveData()

    fun createItems() {
        itemList.clear()
        ITEM_MAP.clear()

        val items = ITEMS.value
        // The list is emptied in place without a new value being set; the adds below then publish
        // fresh copies.
        items?.clear()

        for (sub in subjects) {
            val item = PicItem(null, sub)
            addItem(item)
        }
    }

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

    private fun getString(rId: Int): String {
        return App.instance.getString(rId)
    }

    private fun addItem(item: PicItem) {
        itemList.add(item)
        // ITEMS gets a copy: were it itemList itself, both sides would be the same list, and later
        // adds would set no new value.
        if(!isEqualList(itemList, ITEMS.value)) {
            // Assigning value is a LiveData setValue, so this must run on the main thread.
            // Example: after createItems, the first add compares itemList (size 1) with an empty
            // or null value and gets false. The second compares size 2 against size 1. Because of
            // this, every add publishes a copy.
            ITEMS.value = ArrayList(itemList)
        }
        ITEM_MAP[item.subject] = item
    }

    fun setImage(subject: String, imagePath: String) {
        try {
            // An unknown subject gives indexOf -1, so subjects[-1] throws inside the Int overload,
            // is swallowed there, and nothing changes.
            setImage(subjects.indexOf(subject), imagePath)
        } catch (e: Exception) {

        }
    }

    fun setImage(idx: Int, imagePath: String) {
        try {
            val item = PicItem(imagePath, subjects[idx])
            // The new item replaces the old one at the same index, so list order always follows
            // subjects.
            itemList[idx] = item

            ITEM_MAP[subjects[idx]] = item
            ITEMS.value = ArrayList(itemList)
        } catch (e: Exception) { }
    }

    data class PicItem(val picPath: String?, val subject: String) {
        override fun toString(): String = "$picPath $subject"
    }

    private fun isEqualList(a: ArrayList<PicItem>?, b: ArrayList<PicItem>?): Boolean {
        // Empty lists count as unequal, so an empty itemList never suppresses a publish.
        if(a == null || b == null || a.size != b.size || a.size == 0) {
            return false
        } else {
            return a.foldIndexed(true) { i, acc, item -> acc && item == b[i] }
        }
    }
}
