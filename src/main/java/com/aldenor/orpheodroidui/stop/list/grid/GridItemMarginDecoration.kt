package com.aldenor.orpheodroidui.stop.list.grid

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps of marginPx between the cells of a grid: one margin between two columns and between two
 * rows, none on the outer edges.
 */
class GridItemMarginDecoration(private val marginPx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view being removed has no position and keeps its offsets.
        if (position == RecyclerView.NO_POSITION) return
        // Any other layout manager counts as a single column.
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        // Assumes every cell spans one column.
        val column = position % spanCount

        // Each cell gives up the same width, e.g. 3 columns and 12px give 0|8, 4|4, 8|0.
        outRect.left = column * marginPx / spanCount
        outRect.right = marginPx - (column + 1) * marginPx / spanCount
        // Every row after the first has the margin on top.
        outRect.top = if (position >= spanCount) marginPx else 0
    }
}
