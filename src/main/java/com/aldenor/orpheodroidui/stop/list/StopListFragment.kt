/*
 * Shows a stop's items as a vertical list by overriding the adapter, layout manager and
 * spacing-decoration hooks of BaseStopListFragment. After the view is created, a TourML property
 * on the stop can stretch the list to fill its parent. Item spacing comes from the theme when it
 * is set there and from a dimension resource otherwise.
 */
package com.aldenor.orpheodroidui.stop.list

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.list.base.BaseStopListFragment
import com.aldenor.orpheodroidutils.ImageFactory

open class StopListFragment : BaseStopListFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing property falls back to "center", which leaves the list's layout as it is.
        val alignment =
            TourMLManager.getInstance().getProperty(mStop, "list_vertical_centering") ?: "center"

        // Only "top", in any letter case, changes the layout; every other value, including unknown
        // ones, keeps the current height.
        if (alignment.equals("top", ignoreCase = true)) {
            // A MATCH_PARENT height makes the list fill its parent, so items start at the top
            // instead of being centred.
            listView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            listView.requestLayout() // Notify the list that its layout needs to be computed again
        }
    }

    override fun buildMarginItemDecoration(): RecyclerView.ItemDecoration {
        val px: Int? = ThemeManager.getInstance().getProperty("theme_list_item_spacing")
        // The theme value is read as dp and converted to pixels, while the resource fallback is
        // already a pixel size.
        val height = if (px != null) {
            ImageFactory.convertDpToPixel(context, px).toInt()
        } else {
            resources.getDimensionPixelSize(R.dimen.list_item_divider_height)
        }
        return ListItemMarginDecoration(height)
    }

    override fun buildAdapter(): ListAdapter {
        return ListAdapter(context, dataPersistence)
    }

    override fun buildLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
    }
}
