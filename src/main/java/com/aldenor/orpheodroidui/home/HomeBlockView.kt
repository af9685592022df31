/*
 * Renders one home-screen block as a relative layout that inflates the home_block layout into
 * itself and keeps references to its background image and title. Every constructor runs initView,
 * so both views exist before updateView is called. updateView then reads the block's translation
 * key, colors and image asset through TourMLManager, and shows or hides each view to match.
 */
package com.aldenor.orpheodroidui.home

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.tourml.extended.Block
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.BrateriaTextView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.AssetPresenter

/**
 * Home Block layout
 */
open class HomeBlockView : RelativeLayout {

    protected lateinit var imgBackground: ImageView
    protected lateinit var txtTitle: BrateriaTextView
    /**
     * Created on first use, which happens only when updateView finds an image asset to load.
     */
    protected val dataPersistence by lazy { DataFilesPersistence(context) }

    constructor(context: Context?): super(context){
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs){
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle){
        initView()
    }

    /**
     * Init Home Block view.
     */
    private fun initView(){
        // Passing true attaches the inflated layout to this view, so the findViewById calls below
        // find the block's own children.
        LayoutInflater.from(context).inflate(R.layout.home_block, this, true)

        imgBackground = findViewById(R.id.home_block_img_background)

        txtTitle = findViewById(R.id.home_block_txt_title)
        txtTitle.setTextSize(FontSize.body2)
    }

    /**
     * Update Home Block layout
     *
     * @param block to update view with.
     */
    open fun updateView(block: Block) {
        // text
        val titleKey = TourMLManager.getInstance().getProperty(block, "translation_key")
        if (titleKey != null) {
            val text = TranslationManager.getInstance().getTranslationForDefaultLocale(context, titleKey)
            txtTitle.text = text

            val textColor = TourMLManager.getInstance().getIntProperty(block, "color_text")
            // Without a color_text property the title falls back to black.
            txtTitle.setTextColor(textColor ?: Color.BLACK)
            txtTitle.visibility = View.VISIBLE
        } else {
            // GONE removes the title from the layout, while a missing image below uses INVISIBLE,
            // which keeps its space.
            txtTitle.visibility = View.GONE
        }
        // image
        val application = TourMLManager.getInstance().currentApplication
        val asset = TourMLManager.getInstance().getAsset(application, block, "image")
        if (asset != null) {
            AssetPresenter.loadBitmapInto(context, dataPersistence, asset, imgBackground)
            imgBackground.visibility = View.VISIBLE
        } else {
            imgBackground.visibility = View.INVISIBLE
        }
        // background color
        val bgColor = TourMLManager.getInstance().getIntProperty(block, "color_bg")
        // With no color_bg property the background is left as it was, so a view updated with a
        // second block keeps the first block's color.
        if (bgColor != null) {
            setBackgroundColor(bgColor)
        }
    }
}
