/*
 * Shows a web page or an inline HTML string in a WebView, with a navigation drawer and a title in
 * the action bar. initActivity reads three intent extras and sets the title only when one is
 * given. A URL extra takes precedence; otherwise the HTML extra is wrapped by HTMLUtils and loaded
 * against the local data directory. Unused accessibility and loading views are hidden, and the
 * WebView is destroyed with the activity.
 */
package jp.go.selrivia.iha

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView

import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity
import com.aldenor.orpheodroidui.utils.HTMLUtils
import com.aldenor.orpheodroidui.utils.BrateriaWebClient

class StopHTMLActivity : NavigationViewActivity() {

    private lateinit var webView: WebView
    private var url: String? = null
    private var title: String? = null
    private var html: String? = null

    override fun initActivity(application: Application?, savedInstanceState: Bundle?) {
        setContentView(com.aldenor.orpheodroidui.R.layout.stop_html)
        initNavigationView(com.aldenor.orpheodroidui.R.id.navigation_view, com.aldenor.orpheodroidui.R.id.drawer_layout)

        initProperties()
        // Without a title extra the action bar keeps its existing title.
        title?.let { brateriaActionBar.title = it }
        initWebView()
        hideUnusedViews()
    }

    private fun hideUnusedViews() {
        findViewById<View>(com.aldenor.orpheodroidui.R.id.stop_html_layout_accessibility).visibility = View.GONE
        findViewById<View>(com.aldenor.orpheodroidui.R.id.stop_html_progress_loading).visibility = View.GONE
    }

    override fun onDestroy() {
        // The check avoids touching a WebView that initActivity never set; destroy runs before
        // super.onDestroy.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    private fun initWebView() {
        webView = findViewById(com.aldenor.orpheodroidui.R.id.stop_html_webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.builtInZoomControls = false
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.webViewClient = BrateriaWebClient(true, false)

        url?.let {
            webView.loadUrl(it)
        } ?: run {
            //We need to add style and base uri to our content
            val formatHtml = HTMLUtils.embedHTML(this, html ?: "", null, null, null)
            webView.loadDataWithBaseURL("file://" + ApplicationIntentFeatures.instance.dataDir, formatHtml, "text/html", "utf-8", null)
        }

        // Transparent so the layout's background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun initProperties() {
        val bundle = intent.extras
        // With no extras all three fields stay null, so an empty page is loaded.
        bundle?.let {
            url = it.getString("ARG_URL")
            title = it.getString("ARG_TITLE")
            html = it.getString("ARG_HTML")
        }
    }
}
