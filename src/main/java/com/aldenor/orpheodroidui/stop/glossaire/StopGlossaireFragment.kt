/*
 * Shows a glossary list inside a tour stop, styled from the stop's TourML properties with theme
 * fallbacks. The adapter exists from construction, so onAttach can set its click listener before
 * any view exists, and onDetach clears it. onViewCreated configures the RecyclerView, loads the
 * background, then fills the adapter with styled items. onResume logs a screen-view analytics
 * event.
 */
package com.aldenor.orpheodroidui.stop.glossaire

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.list.ListItemMarginDecoration

class StopGlossaireFragment : StopFragment() {
    /**
     * Created with an empty list and kept for the fragment's whole life; updateList later sets its
     * colors and items.
     */
    private val glossaireAdapter = GlossaireAdapter(arrayListOf())
    private lateinit var listView: RecyclerView
    private lateinit var mBackground: ImageView
    private var mLayout: RelativeLayout? = null

    override fun preferredScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.stop_glossaire, container, false)
        mLayout = rootView.findViewById(R.id.list_layout)
        mBackground = rootView.findViewById(R.id.list_background_imageview)
        listView = rootView.findViewById(R.id.list_listview)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initListView runs first because initBackgroundView reads listView.context, and
        // updateList fills an adapter that is already attached to the list.
        initListView()
        initBackgroundView()
        updateList()
    }
    override fun onResume() {
        super.onResume()
        // The event is logged only while the fragment has an activity, under the list screen's
        // name and this class's simple name.
        activity?.let {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, resources.getString(R.string.analytics_screen_list))
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this@StopGlossaireFragment.javaClass.simpleName)
            FirebaseAnalytics.getInstance(requireActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        glossaireAdapter.setItemClickedListener {
            onItemClicked(it)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener stops the adapter from calling onItemClicked after the fragment is
        // detached.
        glossaireAdapter.setItemClickedListener(null)
    }

    override fun pause() {
        //nothing to do;
    }

    override fun resume() {
        //nothing to do;
    }

    override fun clear() {
        //nothing to do;
    }

    override fun refresh() {
        //nothing to do;
    }

    private fun initBackgroundView() {
        // Background image
        TourMLManager.getInstance().getAsset(mTour, mStop, "list_bg_image")?.let {
            AssetPresenter.loadBitmapInto(listView.context, dataPersistence, it, mBackground)
        } ?: ThemeManager.getInstance().getAssetUri("theme_list_bg_image")?.let {
            AssetPresenter.loadBitmapInto(
                    dataPersistence,
                    it,
                    mBackground)
        }
        // The color follows the same order: stop property, then theme color, then white.
        val backgroundColor = TourMLManager.getInstance().getColorProperty(mStop, "list_bg_color")
                ?: ThemeManager.getInstance().getColor("theme_list_bg_color", Color.WHITE)
        mBackground.setBackgroundColor(backgroundColor)
    }

    private fun initListView() {
        val dividerHeight = resources.getDimensionPixelSize(R.dimen.list_item_divider_height)

        listView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        listView.addItemDecoration(ListItemMarginDecoration(dividerHeight))
        listView.adapter = glossaireAdapter
        listView.setHasFixedSize(true)
    }

    private fun onItemClicked(position: Int) {
        // position indexes the adapter's items directly; for an expanded row, an offset of 0 puts
        // its top at the top of the list, so tapping row 5 makes row 5 the first visible row.
        if (glossaireAdapter.items[position].isExpanded) {
            val layoutManager = listView.layoutManager as? LinearLayoutManager
            layoutManager?.scrollToPositionWithOffset(position, 0)
        }
    }

    /**
     * Show list of glossary items
     */
    private fun updateList() {
        // Styles values
        var textColor = TourMLManager.getInstance().getColorProperty(mStop, "list_item_text_color")
                ?: TourMLManager.getInstance().getColorProperty(mStop, "list_text_color")
                ?: ThemeManager.getInstance().getProperty("theme_list_item_text_color")
                ?: ThemeManager.getInstance().getColor("theme_listitem_text_color", ContextCompat.getColor(requireContext(), R.color.list_item_text))

        // The glossary background defaults to white when the stop has no glossaire_bg_color, and
        // it is also the fallback for expanded rows below.
        var bgColor = TourMLManager.getInstance().getColorProperty(mStop, "glossaire_bg_color")
                ?: Color.WHITE


        // Each item found is wrapped in GlossaireData; an empty result gives an empty list.
        val items = GlossaireUtils.findGlossaireItems().map {
            GlossaireData(it)
        }

        with(glossaireAdapter) {
            // textColor is the first non-null of two stop properties, a theme property, then a
            // theme color that defaults to the list_item_text resource.
            setTextColor(textColor)
            setBgColor(bgColor)
            setItemExpandedBgColor(TourMLManager.getInstance().getColorProperty(mStop, "glossaire_item_expanded_bg_color") ?: bgColor)
            setItems(items)
        }
    }
}
