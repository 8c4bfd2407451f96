/*
 * Builds seven additional question items when the object is first used, with titles and answer
 * strings taken from string resources. It keeps the items both in display order and keyed by
 * question text. The first three items get two answer strings and start at NONE; the rest get
 * three and start at NOT_AVAILABLE. initData restores those starting answers in place, and each
 * Answer converts to a one-letter code and to a position in the answer list.
 */
package kr.co.allalin.qcheckv.ui.main.tab1.data

import java.util.ArrayList
import java.util.HashMap

import kr.co.allalin.qcheckv.App
import kr.co.allalin.qcheckv.R

/**
 * Additional question items shown for the exterior test.
 */
object OtherItemContent {

    /**
     * The question items, in display order.
     */
    val ITEMS: MutableList<AdditionalQuestionItem> = ArrayList()

    /**
     * The question items, by question text.
     */
    val ITEM_MAP: MutableMap<String, AdditionalQuestionItem> = HashMap()

    /**
     * App.instance must be ready before first use, since every title and answer string is loaded
     * through it here.
     */
    init {
        val titles = arrayListOf<String>()
        titles.add(App.instance.getString(R.string.other_item_1_title))
        titles.add(App.instance.getString(R.string.other_item_2_title))
        titles.add(App.instance.getString(R.string.other_item_3_title))
        titles.add(App.instance.getString(R.string.other_item_4_title))
        titles.add(App.instance.getString(R.string.other_item_5_title))
        titles.add(App.instance.getString(R.string.other_item_6_title))
        titles.add(App.instance.getString(R.string.other_item_7_title))

        titles.forEachIndexed { index, s ->
            val strings: ArrayList<String>
            when (index) {
                in 0..2 -> {
                    strings = arrayListOf()
                    strings.add(App.instance.getString(R.string.other_item_anser1))
                    strings.add(App.instance.getString(R.string.other_item_anser2))
                }
                else -> {
                    strings = arrayListOf()
                    strings.add(App.instance.getString(R.string.other_item_anser3))
                    strings.add(App.instance.getString(R.string.other_item_anser4))
                    strings.add(App.instance.getString(R.string.other_item_anser5))
                }
            }

            // The index below 3 matches the 0..2 branch above, so the two-answer items start at
            // NONE and the three-answer items start at NOT_AVAILABLE.
            addItem(AdditionalQuestionItem(s, if (index <3) Answer.NONE else Answer.NOT_AVAILABLE, strings))
        }
    }

    private fun addItem(item: AdditionalQuestionItem) {
        ITEMS.add(item)
        // Items with the same question text share one key, so the later item replaces the earlier
        // one in ITEM_MAP while both stay in ITEMS.
        ITEM_MAP.put(item.question, item)
    }

    fun initData() {
        // Changes answers on the existing objects rather than building new ones, so anything
        // holding ITEMS, such as the default otherItemAnswer in ExteriorTestResult, sees the
        // reset.
        ITEMS.forEachIndexed { index, additionalQuestionItem ->
            when(index) {
                in 0..2 -> additionalQuestionItem.answer = Answer.NONE
                else -> additionalQuestionItem.answer = Answer.NOT_AVAILABLE
            }
        }
    }

    data class AdditionalQuestionItem(val question: String, var answer: Answer, val answerStrings: ArrayList<String>)

    enum class Answer {
        NOT_AVAILABLE,
        OK,
        NONE;

        override fun toString(): String {
            return when(this) {
                OK -> "Y"
                NONE -> "N"
                NOT_AVAILABLE -> "A"
            }
        }

        fun selectedIndex(): Int {
            return when(this) {
                OK -> 0
                NONE -> 1
                NOT_AVAILABLE -> 2
            }
        }
    }
}
