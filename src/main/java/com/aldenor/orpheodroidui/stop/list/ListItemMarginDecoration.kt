package com.aldenor.orpheodroidui.stop.list

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical gap of spacingPx between two rows of a list, none before the first row.
 */
class ListItemMarginDecoration(private val spacingPx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 gets no gap, and neither does a row with NO_POSITION (-1) while it is being
        // removed.
        outRect.top = if (parent.getChildAdapterPosition(view) > 0) spacingPx else 0
    }
}
