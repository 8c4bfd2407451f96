package kr.co.allalin.qcheckv.Util

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The vertical list layout of the test-code list.
 */
class CustomLinearLayoutManager(context: Context) : LinearLayoutManager(context)
