/*
 * Shows one of two inspection questions, either screen ("LCD") or exterior, with a grid of example
 * photos and three answer checkboxes. The question type comes from newInstance, travels through
 * the fragment arguments, and is read back in onCreate before onCreateView builds the view.
 * Pressing Next with an answer checked stores that answer in ExteriorData. After the LCD question
 * it opens a new instance for the exterior question in the same container. After the exterior
 * question it copies ExteriorData into ExteriorTestResult and moves on to PhonePicturesFragment.
 */
package kr.co.allalin.qcheckv.ui.main.tab1

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import kr.co.allalin.qcheckv.R
import kr.co.allalin.qcheckv.ui.main.SpaceItemDecoration
import kr.co.allalin.qcheckv.ui.main.tab1.data.ExteriorData
import kr.co.allalin.qcheckv.ui.main.tab1.data.ExteriorData.ANSWER
import kr.co.allalin.qcheckv.ui.main.tab1.data.ExteriorTestResult
import kr.co.allalin.qcheckv.ui.main.tab1.data.PicExamContent

/**
 * Bundle key that newInstance writes the question type under and onCreate reads it from.
 */
private const val QUESTION_TYPE = "question"

class ExteriorFragment : Fragment() {

    /**
     * Only the exact value "LCD" selects the screen question; every other value, such as
     * "EXTERIOR", selects the exterior question.
     */
    private var viewType: String = "LCD"

    /**
     * These are assigned in onCreateView, so the click listeners and getAnswer can only run once
     * the view exists.
     */
    lateinit var normalCheck: CheckBox
    lateinit var littleAbnormalCheck: CheckBox
    lateinit var strongAbnormalCheck: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the key is missing or its value is null, the current default is kept rather than
            // replaced with null.
            viewType = it.getString(QUESTION_TYPE) ?: viewType
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_exterior, container, false)

        viewType.let {
            when {
                it.equals("LCD") -> {
                    view.findViewById<TextView>(R.id.tvQuestion).setText(getString(R.string.lcd_question_title))

                    val exampleString = getString(R.string.answer_abnormal_example)
                    val exampleItems = arrayOf(
                        R.mipmap.img_lcd1,
                        R.mipmap.img_lcd2,
                        R.mipmap.img_lcd3,
                        R.mipmap.img_lcd4,
                        R.mipmap.img_lcd5,
                        R.mipmap.img_lcd6
                    )
                    // Titles pair with the images by position, so the third title ("… 3") is shown
                    // with img_lcd3.
                    val exampleTitles = arrayOf(
                        "$exampleString 1",
                        "$exampleString 2",
                        "$exampleString 3",
                        "$exampleString 4",
                        "$exampleString 5",
                        "$exampleString 6"
                    )
                    // This fills the shared PicExamContent, and the grid adapter below reads
                    // PicExamContent.ITEMS, so this call must come before the adapter is created.
                    PicExamContent.createItems(exampleItems, exampleTitles)
                }
                else -> {
                    view.findViewById<TextView>(R.id.tvQuestion).setText(getString(R.string.exterior_question_title))

                    val exampleString = getString(R.string.answer_abnormal_example)
                    val exampleItems = arrayOf(
                        R.mipmap.img_surface1,
                        R.mipmap.img_surface2,
                        R.mipmap.img_surface3,
                        R.mipmap.img_surface4,
                        R.mipmap.img_surface5,
                        R.mipmap.img_surface6
                    )
                    val exampleTitles = arrayOf(
                        "$exampleString 1",
                        "$exampleString 2",
                        "$exampleString 3",
                        "$exampleString 4",
                        "$exampleString 5",
                        "$exampleString 6"
                    )
                    PicExamContent.createItems(exampleItems, exampleTitles)
                }
            }
        }

        view.findViewById<RecyclerView>(R.id.examGridView).run {
            adapter =
                ExteriorExamRecyclerViewAdapter(PicExamContent.ITEMS)
            // The spacing is a dimension resource converted to whole pixels for
            // SpaceItemDecoration.
            val spacingInPixels = this@ExteriorFragment.resources.getDimensionPixelSize(R.dimen.exam_grid_spacing)
            addItemDecoration(SpaceItemDecoration(spacingInPixels))
        }


        normalCheck = view.findViewById(R.id.cbNormal)
        littleAbnormalCheck = view.findViewById(R.id.cbLabnormal)
        strongAbnormalCheck = view.findViewById(R.id.cbSabnormal)

        // Checking one answer clears the other two
        normalCheck.setOnClickListener{
            if (normalCheck.isChecked()) {
                littleAbnormalCheck.setChecked(false)
                strongAbnormalCheck.setChecked(false)
            }
        }

        littleAbnormalCheck.setOnClickListener{
            if (littleAbnormalCheck.isChecked()) {
                normalCheck.setChecked(false)
                strongAbnormalCheck.setChecked(false)
            }
        }

        strongAbnormalCheck.setOnClickListener{
            if (strongAbnormalCheck.isChecked()) {
                littleAbnormalCheck.setChecked(false)
                normalCheck.setChecked(false)
            }
        }


        view.findViewById<Button>(R.id.nextBtn).setOnClickListener {

            // With the mutual-clearing listeners, at most one box is normally checked; getAnswer
            // resolves any overlap by its own order.
            val ans = getAnswer()
            when (ans) {
                // With no box checked, Next does nothing and the fragment stays on screen.
                ANSWER.NONE -> {
                }
                else -> {
                    if (viewType.equals("LCD")) {
                        ExteriorData.LCD = ans

                        // Replacing the fragment in tab1fragment with an "EXTERIOR" instance
                        // chains the two questions: the LCD answer first, then the exterior
                        // answer.
                        val fragment = ExteriorFragment.newInstance("EXTERIOR")
                        fragmentManager?.beginTransaction()?.replace(R.id.tab1fragment, fragment)?.commit()
                    } else {
                        // Stored before ExteriorTestResult.exterior is set, so the result receives both answers.
                        ExteriorData.EXTERIOR = ans
                        ExteriorTestResult.exterior = ExteriorData


                        val fragment = PhonePicturesFragment.newInstance()
                        fragmentManager?.beginTransaction()?.replace(R.id.tab1fragment, fragment)?.commit()
                    }

                }
            }
        }
        return view
    }


    /**
     * Checks run in the order normal, then little abnormal, then strong abnormal, so the first
     * checked box wins; if none is checked the result is NONE.
     */
    private fun getAnswer(): ANSWER {
        when {
            normalCheck.isChecked() -> return ANSWER.NORMAL
            littleAbnormalCheck.isChecked() -> return ANSWER.LITTLE_ABNORMAL
            strongAbnormalCheck.isChecked() -> return ANSWER.STRONG_ABNORMAL
            else -> return ANSWER.NONE
        }

    }


    companion object {
        /**
         * Called with no argument, it yields the LCD question, which is how OtherItemFragment
         * starts the sequence.
         */
        @JvmStatic
        fun newInstance(questionType: String = "LCD") =
            ExteriorFragment().apply {
                arguments = Bundle().apply {
                    putString(QUESTION_TYPE, questionType)
                }
            }
    }
}
