/*
 * Holds the LCD and exterior answers as shared singleton state; each answer converts through
 * toString to a one-letter code, NONE gives an empty string, and reset clears both.
 */
package kr.co.allalin.qcheckv.ui.main.tab1.data

object ExteriorData {
    enum class ANSWER {
        NONE,
        NORMAL, //Y
        LITTLE_ABNORMAL, //N
        STRONG_ABNORMAL; //A
        override fun toString(): String {
            return when(this) {
                NORMAL -> "Y"
                LITTLE_ABNORMAL -> "N"
                STRONG_ABNORMAL -> "A"
                else -> ""
            }
        }
    }

    var LCD: ANSWER = ANSWER.NONE
    var EXTERIOR: ANSWER = ANSWER.NONE

    fun reset() {
        LCD = ANSWER.NONE
        EXTERIOR = ANSWER.NONE
    }
}
