/*
 * Shows the stops that follow the current one in a RecyclerView over a background image and
 * colour, and opens a stop when its row is tapped. onCreateView inflates the layout and finds the
 * two views. onViewCreated then sets the background, builds the subclass's adapter and styles it,
 * attaches the layout manager, the decoration and the adapter, and finally loads the stops.
 * Styling comes before the stops are assigned, so the first bind already has the colours and the
 * thumbnail format. Subclasses supply the adapter and the layout manager and may replace the item
 * spacing.
 */
package com.aldenor.orpheodroidui.stop.list.base

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.StopLauncher
import com.aldenor.orpheodroidui.stop.list.ListAdapter
import com.aldenor.orpheodroidui.stop.list.ListItemMarginDecoration
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder

/**
 * The stop's next stops over a background; a tap opens the stop. Subclasses choose the layout
 * manager (list or grid), the gaps and the adapter.
 */
abstract class BaseStopListFragment : StopFragment() {

    /**
     * Set in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    protected lateinit var listView: RecyclerView
    protected lateinit var background: ImageView
    /**
     * Set in onViewCreated; refresh checks whether it is set and does nothing otherwise.
     */
    protected lateinit var adapter: ListAdapter

    /**
     * The default is a gap between rows with none above the first row; the grid subclass replaces
     * it.
     */
    protected open fun buildMarginItemDecoration(): RecyclerView.ItemDecoration =
        ListItemMarginDecoration(resources.getDimensionPixelSize(R.dimen.list_item_divider_height))

    protected abstract fun buildAdapter(): ListAdapter

    protected abstract fun buildLayoutManager(): RecyclerView.LayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached to the container here, because the fragment manager attaches
        // the returned view.
        val view = inflater.inflate(R.layout.stop_list, container, false)
        background = view.findViewById(R.id.list_background_imageview)
        listView = view.findViewById(R.id.list_listview)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initBackground()

        adapter = buildAdapter()
        initAdapterStyle()
        // Routes the holder's click callback to onItemClicked, which subclasses may override.
        adapter.onItemClickListener = BaseItemViewHolder.OnItemClickListener { onItemClicked(it) }
        listView.layoutManager = buildLayoutManager()
        listView.addItemDecoration(buildMarginItemDecoration())
        listView.adapter = adapter

        // The stops are loaded last, once the adapter is styled and attached.
        refresh()
    }

    override fun refresh() {
        // Before onViewCreated there is no adapter to fill, and onViewCreated calls this method
        // itself once the adapter exists.
        if (!::adapter.isInitialized) return
        // Each call assigns a whole new list, which rebinds all rows.
        adapter.stops = TourMLManager.getInstance().getNextStops(mTour, mStop)
    }

    override fun resume() {}

    override fun pause() {}

    override fun clear() {}

    /**
     * The screen rotates with the device, as far as the user's rotation settings allow.
     */
    override fun preferredScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_FULL_USER

    protected open fun onItemClicked(stop: Stop) {
        // Does nothing when the fragment is not attached to an activity.
        activity?.let { StopLauncher.openStop(it, stop) }
    }

    private fun initBackground() {
        // The stop's own list_bg_image asset is tried first, then the theme's background image
        // uri.
        TourMLManager.getInstance().getAsset(mTour, mStop, "list_bg_image")?.let {
            AssetPresenter.loadBitmapInto(background.context, dataPersistence, it, background)
        } ?: ThemeManager.getInstance().getAssetUri("theme_list_bg_image")?.let {
            AssetPresenter.loadBitmapInto(dataPersistence, it, background)
        }
        // The colour is drawn behind the image, so it shows wherever the image is transparent or
        // absent; the stop's colour wins over the theme's, and white is the last default.
        background.setBackgroundColor(
            TourMLManager.getInstance().getColorProperty(mStop, "list_bg_color")
                ?: ThemeManager.getInstance().getColor("theme_list_bg_color", Color.WHITE)
        )
    }

    /**
     * Stop properties first, then the theme (both spellings of its keys), then the tour colour for
     * the rows.
     */
    private fun initAdapterStyle() {
        val tourML = TourMLManager.getInstance()
        val theme = ThemeManager.getInstance()

        // Worked example: a stop with neither text-colour property falls back to
        // theme_list_item_text_color; if that is missing too, theme_listitem_text_color is used,
        // and the colour resource list_item_text is used when every lookup fails.
        adapter.itemTextColor = tourML.getColorProperty(mStop, "list_item_text_color")
            ?: tourML.getColorProperty(mStop, "list_text_color")
            ?: theme.getProperty("theme_list_item_text_color")
            ?: theme.getColor("theme_listitem_text_color", ContextCompat.getColor(requireContext(), R.color.list_item_text))

        // The tour's colour comes in only after all stop and theme row colours are missing, and
        // transparent rows come last.
        adapter.itemBGColor = tourML.getColorProperty(mStop, "list_item_bg_color")
            ?: theme.getProperty("theme_list_item_bg_color")
            ?: theme.getProperty("theme_listitem_bg_color")
            ?: tourML.getColorProperty(mTour, "tour_color")
            ?: Color.TRANSPARENT

        // The theme's string must equal a constant name exactly, e.g. "LeftAlign", or valueOf
        // throws IllegalArgumentException. Without a theme value, the format stays null, which
        // ListAdapter shows as full width.
        adapter.thumbnailFormat = theme.getPropertyString("theme_list_thumbnail_type")?.let {
            ListThumbnailFormat.valueOf(it)
        }
        // Whether rows show the keycode follows the stop's list_display_keycode property.
        adapter.displayKeycode = tourML.isProperty(mStop, "list_display_keycode")
    }
}
