/*
 * Lists the current application's tours in the app's current language and opens TourActivity for
 * the tapped one. onCreate fills toursToDisplay first, because the list view builds its titles
 * from it and the click handler indexes it by row position. The remaining steps set up the action
 * bar, the translated heading texts, the heading color and an optional themed background image.
 * The tapped tour's id is forwarded under the "tour" extra.
 */
package jp.go.selrivia.iha.tours

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import jp.go.selrivia.iha.IHAActionBar
import jp.go.selrivia.iha.R
import jp.go.selrivia.iha.TourActivity

/**
 * This lists all the tours available
 */
class ToursActivity : AppCompatActivity(R.layout.tours) {

    /**
     * Filled by getToursToDisplay, and each row position in the list matches an index here
     * one-to-one.
     */
    private lateinit var toursToDisplay: List<TourRef>

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (applicationContext as BrateriaApplication).refreshDefaultLocale()

        // Must be assigned before initTourListView reads it, or the lateinit access throws.
        toursToDisplay = getToursToDisplay()

        this.initActionBar()
        this.initTitleView()
        this.initSubtitleView()
        this.initToursImage()
        this.initTourListView()
    }

    //endregion

    //region Private Methods

    private fun initTourListView() {
        // Titles keep the order of toursToDisplay, so a row's position is also its tour's index. A
        // null title shows as an empty row.
        val tourTitles = toursToDisplay.map { it.title ?: "" }

        findViewById<ListView>(R.id.tours_list).also {
            it.adapter = TourAdapter(applicationContext, tourTitles)
            it.setOnItemClickListener(::onTourClicked)
        }
    }

    private fun initTitleView() {
        // Find color in theme properties or fall back to the default color
        val defaultColor = ContextCompat.getColor(this, R.color.default_color)
        val titleColor = ThemeManager.getInstance().getColor("theme_tours_text_color", defaultColor)

        val translationKey = "tours_text"
        val translation = TranslationManager.getInstance().getTranslationForDefaultLocale(this, translationKey)

        findViewById<TextView>(R.id.tours_text).also {
            it.setTextColor(titleColor)
            it.text = translation
        }
    }

    private fun initSubtitleView() {
        val translationKey = "tours_subtext"
        val translation = TranslationManager.getInstance().getTranslationForDefaultLocale(this, translationKey)
        findViewById<TextView>(R.id.tours_subtext).text = translation
    }

    private fun initActionBar() {
        val titleText = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "title_tours")
        val supportBar = this@ToursActivity.supportActionBar
        if (supportBar != null) {
            val actionbar = IHAActionBar()
            actionbar.initActionBar(this, supportBar)
            actionbar.setTitle(titleText)
            actionbar.displayPracticalInfoActionBar()
        }
    }

    private fun initToursImage() {
        // Without a theme asset the method returns early, and the image view keeps whatever the
        // layout gives it.
        val assetUri = ThemeManager.getInstance().getAssetUri("theme_tours_bg_image") ?: return
        val imageView = findViewById<ImageView>(R.id.tours_image)
        val persistence: IDataPersistence = DataFilesPersistence(null)
        AssetPresenter.loadBitmapInto(persistence, assetUri, imageView)
    }

    private fun getToursToDisplay(): List<TourRef> {
        val currentApp = TourMLManager.getInstance().currentApplication
        val currentLanguage = (applicationContext as BrateriaApplication).language.lang
        // A tour stays only when its language equals the app's current language and its id is
        // non-null and free of the hard-coded string. For a null id the let yields null, and null
        // == true is false, so that tour is dropped.
        return currentApp.tourRefList.filter { tour ->
            tour.lang == currentLanguage && tour.id?.let {
                // Exclude the tour with this id
                !it.contains("2d2a2962-6365-4667-ba60-6e010cf6323b")
            } == true
        }
    }

    private fun onTourClicked(adapterView: AdapterView<*>, view: View, position: Int, l: Long) {
        // The position indexes toursToDisplay directly, which is valid because the adapter was
        // built from the same list in the same order.
        startTourActivity(toursToDisplay[position])
    }

    private fun startTourActivity(tour: TourRef) {
        val intent = Intent(this, TourActivity::class.java)
        // TourActivity reads this id back from the "tour" extra to look up the TourRef.
        intent.putExtra("tour", tour.id)
        startActivity(intent)
    }

    //endregion

}
