package com.aldenor.orpheodroidui.stop.list.grid

import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.list.ListAdapter
import com.aldenor.orpheodroidui.stop.list.base.BaseStopListFragment

/**
 * The next stops as a grid of thumbnails, two columns on a phone and three on a tablet.
 */
open class StopGridFragment : BaseStopListFragment() {

    override fun buildMarginItemDecoration(): RecyclerView.ItemDecoration {
        // The same dimension as the list row gap, used here between columns and between rows.
        return GridItemMarginDecoration(resources.getDimensionPixelSize(R.dimen.list_item_divider_height))
    }

    override fun buildAdapter(): ListAdapter {
        return ListAdapter(context, dataPersistence)
    }

    override fun buildLayoutManager(): RecyclerView.LayoutManager {
        // The isTablet resource picks the column count: 3 on a tablet, 2 otherwise.
        val spanCount = if (resources.getBoolean(R.bool.isTablet)) 3 else 2
        return CustomGridLayoutManager(context, spanCount)
    }
}
