/*
 * Home screen that lays out the current application's home blocks as a grid of horizontal rows in
 * home_layout, hiding tour blocks whose tours are not visible. initActivity sets the language and
 * the block strategy before building the grid, because block filtering reads the language and
 * block clicks use the strategy. It then styles the action bar and applies the theme's background
 * colour when one is defined. Each block becomes a HomeBlockView whose click is handed to the
 * block strategy, and the builders are open so subclasses can override them.
 */
package com.aldenor.orpheodroidui.home

import android.os.Bundle
import android.widget.LinearLayout
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidmodel.tourml.extended.Block
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.block.BlockStrategy
import com.aldenor.orpheodroidui.block.IBlockStrategy
import com.aldenor.orpheodroidui.managers.AnalyticsManager
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidutils.ClassUtils
import java.util.Locale
import kotlin.math.ceil

open class HomeActivity : NavigationViewActivity() {

    protected val dataPersistence = DataFilesPersistence(null)
    protected lateinit var blockStrategy: IBlockStrategy
    protected lateinit var currentLanguage: String

    companion object {
        /**
         * Total vertical weight shared equally by all rows; for example, 6 / 3 rows gives each row
         * a weight of 2.
         */
        protected var PARENT_LAYOUT_WEIGHT = 6f
    }

    override fun initActivity(currentApplication: Application, savedInstanceState: Bundle?) {
        setContentView(R.layout.home)
        initNavigationView(R.id.navigation_view, R.id.drawer_layout)

        val brateriaApplication = application as BrateriaApplication
        // Falls back to the device locale's language when the application has no language set.
        currentLanguage = brateriaApplication.getLanguage()?.lang ?: Locale.getDefault().language
        // The class named in the resource is instantiated reflectively, and a null result falls
        // back to BlockStrategy.
        blockStrategy = ClassUtils.newInstanceFromClassName(resources.getString(R.string.class_block_strategy)) as IBlockStrategy? ?: BlockStrategy()

        initActionBar()

        // Home Layout
        val homeLayout = findViewById<LinearLayout>(R.id.home_layout)
        val currentApplication = TourMLManager.getInstance().currentApplication
        buildHomeLayout(homeLayout, currentApplication?.applicationMetadata?.home?.blocks ?: emptyList())

        // Set Tour Bg color if any defined in theme
        ThemeManager.getInstance().getProperty<Int>("theme_tour_bg_color")?.let {
            mDrawerLayout.setBackgroundColor(it)
        }
    }

    override fun onResume() {
        super.onResume()

        // Analytics
        val screenName = this.resources.getString(R.string.analytics_screen_home)
        val screenClass = this.javaClass.simpleName
        AnalyticsManager.sendScreenView(this, screenName, screenClass)
    }

    /**
     * View builders
     */
    protected open fun buildHomeLayout(parentLayout: LinearLayout, blocks: List<Block>) {
        val displayedBlocks = blocks.filter { shouldDisplayBlock(it) }

        // Fewer than four blocks get one block per row, otherwise two; for example, 5 blocks give
        // 2 per row and ceil(5 / 2) = 3 rows.
        val maxBlockPerLine = if (displayedBlocks.size < 4) 1 else 2
        val nbLine = ceil(displayedBlocks.size / maxBlockPerLine.toFloat()).toInt()

        // Applies only when the last row would be partly filled, as with 5 blocks at 2 per row.
        val hasFirstItemFullWidth = ThemeManager.getInstance().isProperty("theme_home_first_item_full_width") && displayedBlocks.size % maxBlockPerLine != 0

        var lineLayout = buildLineLayout(parentLayout, nbLine)

        // With 5 blocks and the first item full width, the rows become [0], [1, 2], [3, 4];
        // without it they become [0, 1], [2, 3], [4].
        displayedBlocks.forEachIndexed { index, block ->
            // Put the first item alone on its line when the blocks don't fill every line
            if (lineLayout.childCount >= maxBlockPerLine || (hasFirstItemFullWidth && index == 1)) {
                lineLayout = buildLineLayout(parentLayout, nbLine)
            }
            buildBlockLayout(lineLayout, block)
        }
    }

    protected open fun buildLineLayout(parentLayout: LinearLayout, nbLine: Int): LinearLayout {
        val lineLayout = LinearLayout(this)
        // Height 0 with a weight makes rows divide the parent's height by weight instead of by
        // content.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, PARENT_LAYOUT_WEIGHT / nbLine)
        lineLayout.layoutParams = layoutParams
        lineLayout.orientation = LinearLayout.HORIZONTAL
        parentLayout.addView(lineLayout)
        return lineLayout
    }

    protected open fun buildBlockLayout(parentLayout: LinearLayout, block: Block) {
        val blockView = HomeBlockView(parentLayout.context)
        blockView.updateView(block)
        blockView.setOnClickListener { v ->
            val context = v.context
            blockStrategy.onBlockClick(context, block)
        }
        // Zero width with weight 0.5 means two blocks on a row split it evenly, while a block
        // alone takes the whole row.
        val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5F)
        parentLayout.addView(blockView, layoutParams)
    }

    /**
     * Filter Tours Block
     */
    protected open fun shouldDisplayBlock(block: Block): Boolean {
        // Only filter Block Tours
        if (!TourMLManager.getInstance().getProperty(block, "action").equals("TOURS", true)) {
            // Blocks whose action is not TOURS, or that have no action, are always shown.
            return true
        }

        val tourList = TourMLManager.getInstance().getProperties(block, "tour_ref")

        // The block is shown if any referenced tour exists for the current language, is visible
        // and is not flagged tour_hide_from_default_list. An empty tour_ref list hides the block.
        return tourList.any { tourId ->
            val tour = TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().currentApplication, tourId + "-" + currentLanguage)
            tour?.let {
                val isHidden = TourMLManager.getInstance().isProperty(it, "tour_hide_from_default_list")
                TourMLManager.getInstance().isTourVisible(it) && !isHidden
            } ?: false
        }
    }

    /**
     * ActionBar
     */
    protected open fun initActionBar() {
        actionBar.displayHome(false)

        // Scan button when applicationId is not set or no server is registered
        val applicationId = TranslationManager.getInstance().getTranslationForDefaultLocale(applicationContext, "application_id")
        val serverUris = resources.getStringArray(R.array.default_server_uris)
        // The scan button appears when no application id is translated or no default server URI is
        // configured.
        if (applicationId.isNullOrBlank() || serverUris.isNullOrEmpty()) {
            actionBar.displayScan(true)
        }

        // Set actionbar logo instead title if any defined in theme
        var titleImageUri = ThemeManager.getInstance().getAssetUri("theme_actionbar_logo")
        // When the theme defines a logo, the title text is cleared and the logo is loaded into the
        // title image view instead.
        if (!titleImageUri.isNullOrBlank()) {
            actionBar.setTitle("")
            AssetPresenter.loadBitmapInto(dataPersistence, titleImageUri, actionBar.titleImageView)
        } else {
            actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(applicationContext, "home_title"))
        }
    }

}
