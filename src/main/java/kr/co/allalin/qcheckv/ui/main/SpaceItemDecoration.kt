/*
 * Gives every item the same inset on all four sides, so two neighbouring items end up 2 × space
 * apart while items at the edge sit space from the list border.
 */
package kr.co.allalin.qcheckv.ui.main

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [space] pixels around each grid item.
 */
class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }
}
