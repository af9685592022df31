/*
 * Shows a stop's downloaded web archive, such as a panorama, in a WebView. onViewCreated
 * configures the WebView, exposes this fragment to page scripts as "POI", and starts downloading
 * the stop's assets. When an asset with a web usage finishes, launchPOI looks up its first source
 * through persistence, and displayHTML loads the extracted folder's index.html or 360.html by file
 * URL, adding the tour language and an optional query string. After each page load, a listener
 * forwards the page's "open_poi" events to openKeycode, which opens another stop. The webview
 * field is shared by all these callbacks and is set to null by destroyWebView, so later callbacks
 * must check it.
 */
package com.aldenor.orpheodroidui.stop.m360;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.utils.BrateriaWebClient;

import java.io.File;

/**
 * Fragment for POI that contains Krpano or other dynamic web archive.
 */
public class Stop360Fragment extends StopFragment {

    /**
     * Stop property read in onViewCreated; its boolean and the negation of it are passed as the
     * two flags of the web client.
     */
    public static final String PROP_OPEN_EXTERNAL_BROWSER = "html_open_url_in_external_browser";

    private RelativeLayout containerView;
    private ProgressBar mProgressBar;
    /**
     * Null after destroyWebView runs from clear or onDestroy; displayHTML and the lifecycle
     * methods check for that.
     */
    protected WebView webview;

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stop_360, container, false);
        webview = (WebView) view.findViewById(R.id.stop_360_webview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.stop_360_progressbar);
        containerView = view.findViewById(R.id.stop_360_layout);

        return view;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean openInExternalBrowser = TourMLManager.getInstance()
                .isProperty(mStop, PROP_OPEN_EXTERNAL_BROWSER);
        // Page scripts can call this fragment's @JavascriptInterface methods through the global
        // "POI"; openKeycode is the only annotated one.
        webview.addJavascriptInterface(this, "POI");
        webview.setWebViewClient(new BrateriaWebClient(openInExternalBrowser, !openInExternalBrowser) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the spinner on the first finished page; if no matching asset is ever
                // downloaded, no page loads and the spinner stays visible.
                mProgressBar.setVisibility(View.GONE);

                // If web archive dispatches the "open_poi" event, open the stop through POI.openKeycode()
                String javaScript = "document.addEventListener(\"open_poi\", "
                        + "function(e) { POI.openKeycode(e.detail); });";
                // Re-run on every finished page because a new page load replaces the document and
                // drops earlier listeners; the null callback ignores the script's result.
                webview.evaluateJavascript(javaScript, null);
            }
        });
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The WebView cache is not used, so pages and archive files are read fresh on each load.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setBuiltInZoomControls(true);
        // These file flags let a page opened by a file URL, and its scripts, load the other local
        // files of the extracted archive.
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webview.setBackgroundColor(android.graphics.Color.BLACK);

        // Downloads start only when both the stop's asset refs and the tour's asset list exist;
        // otherwise the web view stays empty.
        if (mStop != null
                && mStop.getAssetRefList() != null
                && mTour != null
                && mTour.getAssetList() != null) {
            // Download asset. Display web archive on finished
            DownloadManager.getInstance().downloadStopAssets(getContext(),
                    mTour,
                    mStop,
                    dataPersistence,
                    new DownloadAssetHandler() {
                        @Override public void onStartDownload() {
                            Log.d("POI 360", "Download started");
                        }

                        @Override public void onDownloadedAsset(DownloadAsset asset) {
                            String usage = asset.getAssetRef().getUsage();
                            // Other assets of the stop are downloaded but ignored; if several web
                            // assets match, each one triggers a load and the last load to run is
                            // displayed.
                            if (usage.equals("360") || usage.equals("krpano") || usage.equals(
                                    "web_archive")) {
                                Log.d("POI 360", "Web asset is ready");
                                android.app.Activity activity = getActivity();
                                if (activity != null) {
                                    // The download callback may come off the UI thread, and
                                    // WebView calls belong on the UI thread; when the fragment has
                                    // no activity the result is dropped.
                                    activity.runOnUiThread(() -> launchPOI(asset.getAsset()));
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The no-op refresh, resume and pause hooks leave lifecycle work to onPause and onResume.
     */
    @Override
    public void refresh() {

    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webview != null) {
            // Pauses the page's extra processing, such as animations, while the fragment is not in
            // the foreground.
            webview.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webview != null) {
            webview.onResume();
        }
        // Sends an analytics screen view on every resume, including a return from the background.
        String screenName = getResources().getString(R.string.analytics_screen_poi_360);
        AnalyticsManager.sendScreenView(getActivity(), screenName, getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen stays awake only between onStart and onStop.
        containerView.setKeepScreenOn(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        containerView.setKeepScreenOn(false);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the fragment's own teardown.
        destroyWebView();
        super.onDestroy();
    }

    @Override
    public void clear() {
        // After clear, a late download result reaches displayHTML and returns early because
        // webview is null.
        destroyWebView();
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    private void launchPOI(Asset asset) {
        // Only the first source of the asset is used; an asset without one shows nothing.
        if (asset.getSourceList() == null || asset.getSourceList().isEmpty() || asset.getSourceList().get(0) == null) {
            return; // No source file to display
        }
        dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(),
                new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        Log.d(getClass().getSimpleName(), "asset.getFilePath() " + source.getFilePath());
                        displayHTML(source);
                    }
                });
    }

    /**
     * Search index.html or 360.html and display it in the web view.
     */
    protected void displayHTML(SourceDB source) {
        // The extracted archive lives in the "zips" folder instead of the "assets" one
        String path = source.getFilePath().replace("assets", "zips");
        String urlQuery = "";

        // Remove the .zip extension (folder has same name without the extension).
        String folderPath = path.replace(".zip", "");
        // Example: a source at /x/assets/t/pano.zip gives /x/zips/t/pano/index.html, or
        // /x/zips/t/pano/360.html when index.html is missing. String.replace changes every
        // occurrence of "assets" and ".zip" in the path.
        String htmlPath = folderPath + "/index.html";
        if (!new File(htmlPath).exists()) {
            htmlPath = folderPath + "/360.html";
        }
        if (mTour != null && mTour.getLang() != null) {
            urlQuery += "?lang=" + mTour.getLang();
        }

        // Add query string if the property is not empty (propertyId = web_query_string)
        String queryString = TourMLManager
                .getInstance()
                .getProperty(mStop, "web_query_string");

        // The first parameter gets "?" and the next gets "&". With lang "fr" and the property
        // "start=2" the query is ?lang=fr&start=2; with no lang it is ?start=2.
        if (!TextUtils.isEmpty(queryString)) {
            if (urlQuery.isEmpty()) {
                urlQuery += "?" + queryString;
            } else {
                urlQuery += "&" + queryString;
            }
        }

        String prefixFileProtocole = "file://";
        // The check comes after the path work because a download can finish after the view was
        // destroyed.
        if (webview == null) {
            return; // Web view already destroyed
        }
        webview.loadUrl(prefixFileProtocole + htmlPath + urlQuery);
        Log.d("POI 360", "displayHTML from file at " + prefixFileProtocole + htmlPath + urlQuery);
    }

    private void destroyWebView() {
        if (webview == null) {
            return;
        }
        webview.onPause();
        webview.destroy();
        // Nulling the field is what the other methods test to skip a destroyed WebView.
        webview = null;
    }

    @JavascriptInterface
    public void openKeycode(String keycode) {
        Log.d("POI 360", "openKeycode(" + keycode + ")");
        // The keycode must be a decimal integer, or Integer.parseInt throws NumberFormatException.
        StopLauncher.openStop(getActivity(), Integer.parseInt(keycode));
    }
}
