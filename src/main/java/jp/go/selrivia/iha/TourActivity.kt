/*
 * Shows one tour's description and two themed buttons: one opens the download screen for the tour,
 * the other opens a reservation page. onCreate first resolves the TourRef from the "tour" intent
 * extra and reads the reservation title and URL from tour properties. Only then does it build the
 * action bar, the buttons and the WebView, because those steps read the lateinit fields that this
 * first step fills. Texts come from TranslationManager for the default locale, colors come from
 * ThemeManager with resource colors as fallbacks, and both clicks launch other activities through
 * intents.
 */
package jp.go.selrivia.iha

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.utils.HTMLUtils

/**
 * This presents information about a tour and lets the user start or reserve it
 */
class TourActivity : AppCompatActivity(R.layout.tour) {

    /**
     * Set once in initProperties from the "tour" intent extra, then read by the action bar, the
     * WebView and the start button's intent.
     */
    private lateinit var tourRef: TourRef
    /**
     * Translated reservation button label, shown on the button and passed as the page title when
     * the reservation page opens.
     */
    private lateinit var reserverTitle: String
    /**
     * Reservation page address: the raw URL property, or the translation of the URL key property
     * when that is blank. It stays blank if both are absent.
     */
    private lateinit var tourButtonURL: String

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (applicationContext as BrateriaApplication).refreshDefaultLocale()

        // initProperties must run first, because the later init steps read tourRef and
        // reserverTitle. Reading a lateinit property before it is set throws
        // UninitializedPropertyAccessException.
        this.initProperties()
        this.initActionBar()
        this.initStartButton()
        this.initReserverButton()
        this.initWebView()
    }

    //endregion

    //region Private Methods

    private fun initProperties() {

        tourRef = findTourRef()

        val prop_tour_button_text = "tour_reservation_name_key"
        // A missing property becomes an empty key, and that empty key is still passed to the
        // translation lookup.
        val reserverTitleKey: String = TourMLManager.getInstance().getProperty(tourRef, prop_tour_button_text) ?: ""
        reserverTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(this, reserverTitleKey)

        val prop_tour_button_url = "tour_reservation_url"
	    val url: String = TourMLManager.getInstance().getProperty(tourRef, prop_tour_button_url) ?: ""
	    tourButtonURL = url


	    // With no direct URL, a translation key may supply a per-locale URL. For example, an empty
	    // tour_reservation_url and a tour_reservation_url_key of "k" give tourButtonURL the
	    // translation of "k". If both are empty, tourButtonURL keeps the blank URL value.
	    if (url.isBlank()) {
            val prop_tour_button_url_key  = "tour_reservation_url_key"
            val reservationUrlKey: String = TourMLManager.getInstance().getProperty(tourRef, prop_tour_button_url_key) ?: ""

            // translate reservation url
	        if (reservationUrlKey.isNotBlank()) {
		        tourButtonURL = TranslationManager.getInstance().getTranslationForDefaultLocale(this, reservationUrlKey)
	        }
        }
    }

    private fun initWebView() {
        val description = tourRef.description ?: ""
        val body = HTMLUtils.embedHTML(this, description)
        val stopDescriptionWebView = findViewById<WebView>(R.id.tour_description)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        stopDescriptionWebView.webViewClient = WebViewClient()
        stopDescriptionWebView.settings.javaScriptEnabled = true
        stopDescriptionWebView.settings.builtInZoomControls = false
        stopDescriptionWebView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        // The asset base URL lets relative paths in the embedded HTML resolve to files under the
        // app's assets folder.
        stopDescriptionWebView.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "utf-8", null)
        // Transparent so the layout's background shows behind the description text.
        stopDescriptionWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    private fun initStartButton() {
        val defaultColor = ContextCompat.getColor(this, R.color.default_color)
        val backgroundColor = ThemeManager.getInstance().getColor("theme_tour_button_start_color", defaultColor)
        // This variant is used for the pressed, focused and selected states. The idle color is the
        // theme color, or default_color when the theme lacks it.
        val alteredColor = com.aldenor.orpheodroidutils.Color.alterColor(backgroundColor, 0.8f)

        val translationKey = "tour_button_start"
        val translation = TranslationManager.getInstance().getTranslationForDefaultLocale(this, translationKey)

        // StateListDrawable picks the first state set that matches, and the empty set matches
        // every state. The default entry must therefore stay last, or it would hide the active
        // colors.
        val buttonModes = StateListDrawable().also {
            // Active state
            it.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(alteredColor))
            it.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(alteredColor))
            it.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(alteredColor))
            // Default color
            it.addState(intArrayOf(), ColorDrawable(backgroundColor))
        }

        findViewById<TextView>(R.id.tour_start).apply {
            background = buttonModes
            text = translation
            setOnClickListener {
                startDownloadTourActivity()
            }
        }
    }

    private fun initReserverButton() {
        // Same state-color scheme as the start button, but with its own theme key and
        // default_color2 as the fallback.
        val defaultColor = ContextCompat.getColor(this, R.color.default_color2)
        val backgroundColor = ThemeManager.getInstance().getColor("theme_tour_button_reservation_color", defaultColor)
        val alteredColor = com.aldenor.orpheodroidutils.Color.alterColor(backgroundColor, 0.8f)

        val buttonModes = StateListDrawable().also {
            // Active state
            it.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(alteredColor))
            it.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(alteredColor))
            it.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(alteredColor))
            // Default color
            it.addState(intArrayOf(), ColorDrawable(backgroundColor))
        }

        findViewById<TextView>(R.id.tour_reserver).apply {
            background = buttonModes
            // The label is filled by initProperties, so this method has to run after it.
            text = reserverTitle
            setOnClickListener {
                onReserverClicked()
            }
        }
    }

    private fun initActionBar() {
        val titleText = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "title_tours")
        val supportBar = this@TourActivity.supportActionBar
        if (supportBar != null) {
	        val actionbar = IHAActionBar()
	        actionbar.initActionBar(this, supportBar)
	        actionbar.setTitle(titleText)
            actionbar.displayPracticalInfoActionBar()
            actionbar.displayBack(true)
            // A null tour title is shown as empty text.
            actionbar.setTitle(tourRef.title ?: "")
        }
    }

    private fun onReserverClicked() {
        val intent = Intent(this, StopHTMLActivity::class.java)
        // tourButtonURL can be blank when neither URL property was found, and it is passed on
        // unchanged.
        intent.putExtra("ARG_URL", tourButtonURL)
        intent.putExtra("ARG_TITLE", reserverTitle)
        startActivity(intent)
    }

    private fun startDownloadTourActivity() {
        val intent = Intent(this, DownloadActivity::class.java)
        // Passes the id under the same "tour" key that this activity's own caller used to open it.
        intent.putExtra("tour", tourRef.id)
        startActivity(intent)
    }

    private fun findTourRef(): TourRef {
        val application = TourMLManager.getInstance().currentApplication
        val bundle: Bundle? = intent.extras
        // A missing extra yields an empty id, which is still passed to getTourRef.
        val tourID: String = bundle?.getString("tour") ?: ""
        return TourMLManager.getInstance().getTourRef(application, tourID)
    }

    //endregion

}
