/*
 * Displays one tour stop as web content in one of two ways. It can hand the stop's URL to an
 * external browser and close, or it can load a URL or an HTML fragment into an embedded WebView.
 * Arguments give the first values. onViewCreated then reads the stop's TourML properties, which
 * can add HTML or replace the URL, picks a background color, derives inverted dark-mode colors
 * from it, loads the page and paints the accessibility buttons. Those buttons move the WebView
 * text zoom between resource limits and toggle a dark mode, tracked both in darkModeEnabled and in
 * the page through JavaScript. Back presses go through a dispatcher callback that is active only
 * while resumed; it walks the WebView history before closing the activity.
 */
package com.aldenor.orpheodroidui.stop.html;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.utils.HTMLUtils;
import com.aldenor.orpheodroidui.utils.BrateriaWebClient;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.ResourceUtils;

public class StopHTMLFragment extends StopFragment {

    /* ----- PROPERTIES ----- */

    public static final String THEME_BG_COLOR = "theme_html_bg_color";
    public static final String THEME_BG_IMAGE = "theme_html_bg_image";
    public static final String THEME_ACCESSIBILITY_BG_COLOR = "theme_player_transcription_accessibility_bg_color";

    public static final int DEFAULT_COLOR_DARK_BG = android.graphics.Color.BLACK;
    public static final int DEFAULT_COLOR_DARK_TXT = android.graphics.Color.WHITE;

    /**
     * Argument keys read in onCreate. The title only replaces the action bar title; url and html
     * are the initial content.
     */
    public static final String ARG_URL = "ARG_URL";
    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_HTML = "ARG_HTML";
    public static final String ARG_ENABLE_ACCESSIBILITY = "ARG_ENABLE_ACCESSIBILITY";
    public static final String ARG_ENABLE_INTERNAL_NAVIGATION = "ARG_ENABLE_INTERNAL_NAVIGATION";

    /**
     * Flipped by the switch button together with the page script, so each click must change both
     * to keep them in step.
     */
    protected boolean darkModeEnabled = false;
    protected boolean enableAccessibilityControls = false;
    protected boolean enableInternalNavigation = false;
    /**
     * These defaults hold only until onViewCreated sets the dark-mode colors to the opposite of
     * the background's brightness.
     */
    protected int htmlDarkBgColor = DEFAULT_COLOR_DARK_BG;
    protected int htmlDarkTxtColor = DEFAULT_COLOR_DARK_TXT;
    protected int defaultTxtColor = android.graphics.Color.BLACK;

    /**
     * Text zoom bounds and step, in WebView text zoom percent, read from integer resources in
     * onCreate.
     */
    protected int maxTextZoom;
    protected int minTextZoom;
    protected int textZoomStep;

    protected WebView mWebview;

    /**
     * Boxed because the stop property can be absent. onViewCreated fills it before
     * updateDarkModeViews unboxes it.
     */
    protected Integer bgColor;
    protected LinearProgressIndicator loadingView;
    protected ImageView mBackground;
    protected String url;
    protected String html;
    protected String keycode;
    protected String title;

    protected View bgColorView;
    protected Button btnAccessibilityDarkMode;
    protected Button btnAccessibilityDecreaseTxt;
    protected Button btnAccessibilityIncreaseTxt;

    protected OnBackPressedCallback onBackPressedCallback;

    /* ----- FRAGMENT LIFECYCLE ----- */

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Created disabled; it is enabled in onResume and disabled in onPause, so a paused
        // fragment does not take back presses.
        onBackPressedCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        };
        ((AppCompatActivity) context).getOnBackPressedDispatcher().addCallback(onBackPressedCallback);
    }

    @Override
    public void onDetach() {
        if (onBackPressedCallback != null) {
            // Removing it on detach stops the activity's dispatcher from keeping a callback for a
            // detached fragment.
            onBackPressedCallback.remove();
        }
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults; stop properties in onViewCreated can
        // still supply content.
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            title = getArguments().getString(ARG_TITLE);
            html = getArguments().getString(ARG_HTML);
            enableAccessibilityControls = getArguments().getBoolean(ARG_ENABLE_ACCESSIBILITY);
            enableInternalNavigation = getArguments().getBoolean(ARG_ENABLE_INTERNAL_NAVIGATION);
        }

        maxTextZoom = getResources().getInteger(R.integer.stop_html_max_text_zoom);
        minTextZoom = getResources().getInteger(R.integer.stop_html_min_text_zoom);
        textZoomStep = getResources().getInteger(R.integer.stop_html_text_zoom_step);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Open external web browser
        if (TourMLManager.getInstance().isProperty(mStop, "url_open_external_browser")) {

            // url_android is preferred over url. The activity is finished before the browser
            // intent is started.
            String url = TourMLManager.getInstance().getProperty(mStop, "url_android");
            if (url == null) {
                url = TourMLManager.getInstance().getProperty(mStop, "url");
            }
            finishActivity();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            // Returning null leaves the fragment without a view, so onViewCreated is not called
            // and none of the WebView setup runs.
            return null;
        }

        View mainView = inflater.inflate(R.layout.stop_html, container, false);

        mWebview = mainView.findViewById(R.id.stop_html_webview);
        bgColorView = mainView.findViewById(R.id.stop_html_view_bg_color);
        mBackground = mainView.findViewById(R.id.stop_html_background_imageview);
        loadingView = mainView.findViewById(R.id.stop_html_progress_loading);
        btnAccessibilityDarkMode = mainView.findViewById(R.id.stop_html_btn_switch_color);
        btnAccessibilityIncreaseTxt = mainView.findViewById(R.id.stop_html_btn_increase_text);
        btnAccessibilityDecreaseTxt = mainView.findViewById(R.id.stop_html_btn_decrease_text);

        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get accessibility bg color
        int accessibilityBgColor = ThemeManager.getInstance().getColor(THEME_ACCESSIBILITY_BG_COLOR, android.graphics.Color.BLACK);

        // Apply colors to accessibility btns
        btnAccessibilityIncreaseTxt.setOnClickListener((v) -> onIncreaseTextClicked());
        // The dark mode button is painted later, in updateDarkModeViews, because its colors depend
        // on the current mode.
        setAccessibilityBtnBackgroundColor(btnAccessibilityIncreaseTxt, accessibilityBgColor);

        loadingView.setVisibility(View.GONE);

        btnAccessibilityDarkMode.setOnClickListener((v) -> onSwitchColorClicked());
        btnAccessibilityDecreaseTxt.setOnClickListener((v) -> onDecreaseTextClicked());

        setAccessibilityBtnBackgroundColor(btnAccessibilityDecreaseTxt, accessibilityBgColor);
        view.findViewById(R.id.stop_html_layout_accessibility).setVisibility(enableAccessibilityControls ? View.VISIBLE : View.GONE);

        // Enable internal navigation
        if (TourMLManager.getInstance().isProperty(mStop, "html_enable_internal_navigation")) {
            // The stop property can only turn internal navigation on; it never turns off a true
            // argument.
            enableInternalNavigation = true;
        }

        // Add close button
        if (stopActivityListener != null) {
            stopActivityListener.getBrateriaActionBar().setOnClickCloseListener((v) ->
                    finishActivity());
        }

        // Configure WebView
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // With internal navigation on, links stay inside the WebView; otherwise the first flag is
        // passed as true. What each flag does is decided by BrateriaWebClient.
        mWebview.setWebViewClient(new BrateriaWebClient(!enableInternalNavigation, enableInternalNavigation) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar shows for every page load, including pages reached through
                // links, and hides when the load finishes.
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingView.setVisibility(View.GONE);
            }
        });

        // Load background image
        String bgImageUri = ThemeManager.getInstance().getAssetUri(THEME_BG_IMAGE);
        // With accessibility controls on, the image is not loaded, leaving only bgColorView behind
        // the transparent WebView.
        if (!enableAccessibilityControls && bgImageUri != null) {
            AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, bgImageUri, mBackground);
        }

        // Load properties
        if (mStop != null && mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {

            // Parse properties
            for (Property property : mStop.getPropertySet().getList()) {

                // HTML content
                if (property.getName().equalsIgnoreCase("html")
                        || property.getName().equalsIgnoreCase("description")
                        || property.getName().equalsIgnoreCase("poi_description")
                        || property.getName().equalsIgnoreCase("audio_description")
                        || property.getName().equalsIgnoreCase("video_description")
                        || property.getName().equalsIgnoreCase("html_description")) {
                    // An HTML argument wins over these properties. Among the listed names, only
                    // the first one found in list order is kept.
                    if (html == null) {
                        html = property.getProperty();
                    }

                    // HTML keycode
                } else if (property.getName().equalsIgnoreCase("keycode")
                        || property.getName().equalsIgnoreCase("poi_keycode")) {
                    // The last keycode or poi_keycode in list order is kept.
                    keycode = property.getProperty();

                    // URL
                } else if (property.getName().equalsIgnoreCase("url")
                        || property.getName().equalsIgnoreCase("url_android")) {
                    // A non-null url or url_android replaces even the URL argument; if both exist,
                    // the later one in the list wins. loadWebView prefers url, so such a stop
                    // shows the URL rather than the HTML.
                    if (property.getProperty() != null) {
                        url = property.getProperty();
                    }
                }
            }
        }

        // Get BG Color
        bgColor = TourMLManager.getInstance().getColorProperty(mStop, "poi_bg_color");
        if (bgColor == null) {
            // Fallback chain: the stop's poi_bg_color, then the theme color, then the html_bg
            // resource color.
            bgColor = ThemeManager.getInstance().getColor(THEME_BG_COLOR, getResources().getColor(R.color.html_bg));
        }

        // Apply colors
        boolean isDarkBgColor = Color.isDarkColor(bgColor);
        // Dark mode inverts the background's brightness. A dark background gets a white dark-mode
        // background with black text; a light one gets black with white text.
        htmlDarkBgColor = isDarkBgColor ? android.graphics.Color.WHITE : android.graphics.Color.BLACK;
        htmlDarkTxtColor = isDarkBgColor ? android.graphics.Color.BLACK : android.graphics.Color.WHITE;
        defaultTxtColor = ThemeManager.getInstance().getColor("theme_default_html_txt_color", android.graphics.Color.BLACK);

        // Load web view if there is content
        if (url != null || html != null) {
            // With neither url nor html the WebView stays empty, but the dark-mode views are still
            // updated below.
            loadWebView();
        }

        // Check dark mode
        updateDarkModeViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebview != null) {
            // mWebview is null when onCreateView took the external-browser path.
            mWebview.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (onBackPressedCallback != null) {
            onBackPressedCallback.setEnabled(true);
        }

        // Update screen name for Analytics
        String screenName = getResources().getString(R.string.analytics_screen_poi_html);
        AnalyticsManager.sendScreenView(getContext(), screenName, this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (onBackPressedCallback != null) {
            onBackPressedCallback.setEnabled(false);
        }
    }

    /* ----- HELPERS ----- */

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();

        // Override the TourML title with the one passed as argument
        if (stopActivityListener != null
                && stopActivityListener.getBrateriaActionBar() != null
                && !TextUtils.isEmpty(title)) {
            // Runs after the superclass has set the TourML title, so a non-empty argument title
            // replaces it.
            stopActivityListener.getBrateriaActionBar().setTitle(title);
        }
    }

    protected void goBack() {
        // Back first steps through the WebView history; only when no history is left does the
        // fragment close the activity.
        if (mWebview != null && mWebview.canGoBack()) {
            mWebview.goBack();

        } else {
            super.onBackPressed();
            finishActivity();
        }
    }

    /**
     * Back is handled by onBackPressedCallback, so this override does nothing.
     */
    @Override
    public void onBackPressed() {
        // nothing to do
    }

    @Override
    public void pause() {
        // nothing to do
    }

    @Override
    public void resume() {
        // nothing to do
    }

    @Override
    public void refresh() {
        // nothing to do
    }

    @Override
    public void clear() {
        // nothing to do
    }

    protected String getHtml() {

        String htmlData;

        // Debug font mode: show font size summary
        if (BrateriaApplication.isDebugFontEnabled) {
            // Debug font mode shows the text of FontSize.body1 instead of the stop content.
            htmlData = FontSize.body1.toString();

            // Else read HTML description
        } else {
            // Called from loadWebView only when url is null, so html is non-null there. The text
            // and dark-mode colors passed in are already set, because onViewCreated computes them
            // before loadWebView runs.
            htmlData = HTMLUtils.embedHTML(mBackground.getContext(), html, null, null, defaultTxtColor, htmlDarkBgColor, htmlDarkTxtColor);
        }

        return htmlData;
    }

    private void loadWebView() {

        // From Url
        if (url != null) {
            mWebview.loadUrl(url);

            // Or HTML data
        } else {
            // The HTML is loaded with a file URL of the app data directory as its base, so
            // relative references resolve against that directory.
            String htmlData = getHtml();

            // And read HTML description
            mWebview.loadDataWithBaseURL("file://" + ApplicationIntentFeatures.instance.getDataDir(), htmlData, "text/html", "utf-8", null);
        }

        if (bgColor != null) {
            bgColorView.setBackgroundColor(bgColor);
        }

        // A transparent WebView lets bgColorView and the background image behind it show through.
        mWebview.setBackgroundColor(0x00000000);
    }

    /* ----- ACCESSIBILITY CONTROLS ----- */

    protected void onSwitchColorClicked() {

        // Switch mode
        darkModeEnabled = !darkModeEnabled;

        // Call JS
        mWebview.evaluateJavascript("toggleDarkMode()", null);

        // Repaints the switch button and background to match the new flag.
        updateDarkModeViews();
    }

    protected void onIncreaseTextClicked() {

        btnAccessibilityDecreaseTxt.setEnabled(true);

        // Increase zoom
        int newZoom = mWebview.getSettings().getTextZoom() + textZoomStep;

        // Block button if max size reached
        if (newZoom >= maxTextZoom) {
            // Example with step 10 and max 200: zoom 190 goes to 200 and disables the button; 195
            // would reach 205 and is clamped to 200. Each press re-enables the opposite button
            // first.
            btnAccessibilityIncreaseTxt.setEnabled(false);
            newZoom = maxTextZoom;
        }

        // Update web view
        mWebview.getSettings().setTextZoom(newZoom);
    }

    protected void onDecreaseTextClicked() {

        btnAccessibilityIncreaseTxt.setEnabled(true);

        // Decrease zoom
        int newZoom = mWebview.getSettings().getTextZoom() - textZoomStep;

        // Block button if min size reached
        if (newZoom <= minTextZoom) {
            // The same clamping at the lower bound: with step 10 and min 50, zoom 55 would reach
            // 45 and is set to 50.
            btnAccessibilityDecreaseTxt.setEnabled(false);
            newZoom = minTextZoom;
        }

        // Update web view
        mWebview.getSettings().setTextZoom(newZoom);
    }

    protected void updateDarkModeViews() {

        // The switch button shows the colors of the mode it switches to. In normal mode it uses
        // the dark-mode colors; in dark mode it uses the default text color on the page
        // background.
        btnAccessibilityDarkMode.setTextColor(darkModeEnabled ? defaultTxtColor : htmlDarkTxtColor);
        bgColorView.setBackgroundColor(darkModeEnabled ? htmlDarkBgColor : bgColor);

        // setAlphaComponent makes bgColor fully opaque for the button, even when the page color is
        // translucent.
        int darkModeBtnColor = darkModeEnabled ? ColorUtils.setAlphaComponent(bgColor, 255) : htmlDarkBgColor;
        setAccessibilityBtnBackgroundColor(btnAccessibilityDarkMode, darkModeBtnColor);
    }

    private void setAccessibilityBtnBackgroundColor(Button btn, int bgColor) {
        // Only shape backgrounds can be recolored here; any other drawable is left unchanged.
        if (!(btn.getBackground() instanceof GradientDrawable)) {
            return;
        }

        // mutate gives this button its own drawable state, so recoloring does not change other
        // views that share the same background resource.
        GradientDrawable shape = (GradientDrawable) btn.getBackground().mutate();
        shape.setColor(ResourceUtils.getSelectableColorStateList(bgColor));
        shape.invalidateSelf();
    }
}
