package kr.co.allalin.qcheckv.ui.main.tab1.data

import java.util.ArrayList
import java.util.HashMap

object PicExamContent {
    /**
     * The exam items, in display order.
     */
    val ITEMS: MutableList<ExamItem> = ArrayList()
    /**
     * The exam items, by subject.
     */
    val ITEM_MAP: MutableMap<String, ExamItem> = HashMap()

    /**
     * This replaces all items; titles needs at least as many entries as imgResources, and extra
     * titles are ignored.
     */
    fun createItems(imgResources: Array<Int>, titles: Array<String>) {
        ITEMS.clear()
        ITEM_MAP.clear()

        imgResources.forEachIndexed { index, i ->
            addItem(ExamItem(i, titles[index]))
        }
    }

    /**
     * A repeated subject replaces the earlier entry in ITEM_MAP, while ITEMS keeps both.
     */
    private fun addItem(item: ExamItem) {
        ITEMS.add(item)
        ITEM_MAP.put(item.subject, item)
    }

    data class ExamItem(val imageResourceId: Int, val subject: String) {
        override fun toString(): String {
            return "$imageResourceId $subject"
        }
    }
}
