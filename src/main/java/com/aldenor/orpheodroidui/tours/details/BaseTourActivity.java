/*
 * Builds the detail screen for one tour reference, chosen by the "tourRefId" intent extra, and
 * drives a single state button through the states held in tourDLState. initActivity fills the
 * description and image list from the tour reference. It then routes the button to an external
 * URL, a QR-code lock or a purchase prompt, or calls checkUpdate. checkUpdate either downloads the
 * tour document from a checked server or loads the saved copy, and both paths end in processTour.
 * processTour and the asset download callbacks set tourDLState and call updateState, which
 * rewrites the label, icon, progress visibility and click action for that state. Subclasses supply
 * the layout through setContentView, and purchase broadcasts are received only between onStart and
 * onStop.
 */
package com.aldenor.orpheodroidui.tours.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.blesdk.BleScan;
import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.Image;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetsTask;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.billing.IAPManager;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;
import com.aldenor.orpheodroidui.utils.NumberUtils;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.ui.CircleProgress;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract so each subclass installs its own layout; that layout must contain every view id looked
 * up in initActivity, because the lookup results are used directly.
 */
public abstract class BaseTourActivity extends NavigationViewActivity {
    protected static final Logger LOG = LoggerFactory.getLogger(BaseTourActivity.class);
    protected static final String THEME_STATE_BTN_FG_COLOR = "theme_tour_state_btn_fg_color";
    /**
     * Keys read as properties of the tour reference; a non-null store URL turns the state button
     * into a link instead of a download control.
     */
    protected static final String PROPERTY_PLAYSTORE_URL = "tour_playstore_url";
    protected static final String PROPERTY_TOUR_COLOR = "tour_color";
    protected static final String PROPERTY_DURATION_COLOR = "tour_duration_color";
    protected static final String PROPERTY_TOUR_DISTANCE = "tour_distance";
    protected static final String PROPERTY_TOUR_DURATION = "tour_duration";

    protected BrateriaTextView txtState, txtDuration;
    protected ViewGroup blocStateLayout;
    protected ImageView stateImage;
    protected CircleProgress circleProgress;
    /**
     * State shown on the button; it starts at LOADING so the label reads as loading until a gate,
     * processTour or a download callback sets another value, each followed by updateState.
     */
    protected TourState tourDLState = TourState.LOADING;
    protected TourRef mTourRef;
    protected Tour mTour;

    /**
     * Filled in initActivity with one entry per image-usage asset reference whose asset has a
     * first source; cleared first so entries are not added twice.
     */
    protected List<Image> mImages = new ArrayList<>();

    protected DataFilesPersistence dataPersistence;
    protected IDataDownload dataDownload;

    protected String tourPlayStoreURL = null;
    /**
     * Code stored earlier for this tour reference in the QR-code shared preferences; compared with
     * the tour's tour_qrcode property to decide the QR lock.
     */
    protected String tourQRCode = null;

    protected TourPresenter tourPresenter;

    /**
     * Default ring colour, replaced in initActivity by the tour_progress_circle_bg colour
     * resource.
     */
    protected int tourProgressColor = Color.BLACK;
    /**
     * When false, onProgressUpdate still updates the percentage text but leaves the ring
     * unchanged.
     */
    protected boolean enableCircleProgress = true;
    /**
     * Non-null only when the tour is gated by a purchase; read in initActivity and checked again
     * on every purchase update broadcast.
     */
    protected String tourInAppPurchaseSku;

    /**
     * Must install the layout; initActivity calls it before any view lookup.
     */
    protected abstract void setContentView();

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        // Runs first because every findViewById below needs the layout in place.
        setContentView();

        initNavigationView(R.id.navigation_view, R.id.drawer_layout);
        BrateriaTextView tourDescription = findViewById(R.id.tour_description);
        tourDescription.setTextSize(FontSize.body1);
        txtState = findViewById(R.id.tour_item_state);
        circleProgress = findViewById(R.id.tour_item_progress_percentage);
        txtDuration = findViewById(R.id.tour_duration);
        blocStateLayout = findViewById(R.id.tour_item_action);
        stateImage = findViewById(R.id.tour_item_state_image);
        stateImage.setVisibility(View.VISIBLE);

        dataPersistence = new DataFilesPersistence(this);
        dataDownload = new TourMLDownload();

        tourPresenter = new TourPresenter();

        tourProgressColor = getResources().getColor(R.color.tour_progress_circle_bg);

        Intent intent = getIntent();
        String tourRefId = null;

        // Without the extra, tourRefId stays null, no stored QR code is read and the tour
        // reference lookup below receives null.
        if (intent.getExtras() != null && intent.getExtras().containsKey("tourRefId")) {
            tourRefId = intent.getExtras().getString("tourRefId");
        }

        if (tourRefId != null) {
            // The preferences map a tour reference id to the code scanned for it; the result is
            // null when nothing was stored.
            SharedPreferences sharedPref = getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE, MODE_PRIVATE);
            tourQRCode = sharedPref.getString(tourRefId, null);
        }

        tourDescription.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

        // The description keeps the layout's gravity unless the boolean resource turns centring
        // off, in which case it aligns to the start.
        if (!getResources().getBoolean(R.bool.tour_center_description)) {
            tourDescription.setGravity(Gravity.START);
        }

        mTourRef = TourMLManager.getInstance().getTourRef(application, tourRefId);
        if (mTourRef != null) {
            if (mTourRef.getDescription() != null) {
                // The description is HTML; compact mode separates block elements with single line
                // breaks.
                tourDescription.setText(HtmlCompat.fromHtml(mTourRef.getDescription(), HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
        }
        tourDescription.setMovementMethod(new ScrollingMovementMethod());
        mImages.clear();
        // Only assets whose usage is "image" count, and only the first source's URI is kept,
        // together with the asset and its image_description property.
        if (mTourRef.getAssetRefList() != null) {
            for (AssetRef assetRef : mTourRef.getAssetRefList()) {
                if (assetRef.getUsage().equals("image")) {
                    Asset asset = TourMLManager.getInstance().getAsset(application, assetRef.getId());
                    if (asset != null) {
                        if (asset.getSourceList() != null) {
                            if (asset.getSourceList().get(0) != null) {
                                Image image = new Image();
                                image.uri = asset.getSourceList().get(0).getUri();
                                image.asset = asset;
                                image.description = TourMLManager.getInstance().getProperty(asset, "image_description");
                                mImages.add(image);
                            }
                        }
                    }
                }
            }
        }

        // The colour override is optional; without the property, the layout's text colour stays.
        Integer colorDuration = TourMLManager.getInstance().getColorProperty(mTourRef, PROPERTY_DURATION_COLOR);
        if (colorDuration != null) {
            txtDuration.setTextColor(colorDuration);
        }

        // A store URL takes precedence over the QR and purchase gates: the button opens that URL
        // with ACTION_VIEW, and this branch does not call checkUpdate.
        tourPlayStoreURL = TourMLManager.getInstance().getProperty(mTourRef, PROPERTY_PLAYSTORE_URL);
        if (tourPlayStoreURL != null) {
            txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_open_application"));
            blocStateLayout.setOnClickListener(v -> {
                // Any exception raised while parsing the URL or starting the view intent is
                // caught, so a failed launch leaves the screen as it is.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tourPlayStoreURL));
                    startActivity(i);
                } catch (Exception e) {
                }
            });
        } else {
            String tourQRCodeStr = TourMLManager.getInstance().getProperty(mTourRef, "tour_qrcode", null);
            tourInAppPurchaseSku = TourMLManager.getInstance().getProperty(mTourRef, "tour_in_app_purchase_sku", null);
            // The QR lock applies when the tour defines a code and the stored code is missing or
            // different. For example, tour code "A" with nothing stored locks, and stored "A"
            // unlocks. The purchase gate is checked only after the QR gate passes.
            if (tourQRCodeStr != null && (tourQRCode == null || !tourQRCode.equals(tourQRCodeStr))) {
                tourDLState = TourState.QRCODE_LOCKED;
                updateState();
            } else if (tourInAppPurchaseSku != null && !IAPManager.INSTANCE.isPurchased(tourInAppPurchaseSku)) {
                tourDLState = TourState.PURCHASE_NEEDED;
                updateState();
            } else {
                // Both gates passed, so decide between downloading the tour and loading the saved
                // copy.
                checkUpdate();
            }
        }

        String applicationId = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "application_id");
        String[] defaultServerUris = getResources().getStringArray(R.array.default_server_uris);

        // Scanning is offered in the action bar when no application id translation or no default
        // server URI is configured.
        if (applicationId == null || applicationId.isEmpty() || defaultServerUris.length == 0) {
            actionBar.displayScan(true);
        }

        // Refreshes the button for the current state; processTour calls updateState again when the
        // tour arrives through checkUpdate's callbacks.
        updateState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered with the local broadcaster for the purchase update action only while started,
        // paired with the unregister in onStop so no callback reaches a stopped activity.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(iapReceiver,
                        new IntentFilter(IAPManager.INSTANCE.getACTION_UPDATE()));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(iapReceiver);
        super.onStop();
    }

    /**
     * The intent's content is ignored; any matching broadcast re-evaluates the purchase gate.
     */
    private final BroadcastReceiver iapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onIapStateUpdated();
        }
    };

    /**
     * Called if an update of {@link IAPManager} state has been performed
     */
    protected void onIapStateUpdated() {
        // Only the purchase gate is evaluated here; when the SKU is now purchased, or the tour has
        // no SKU, the normal check and download path runs.
        if (tourInAppPurchaseSku != null && !IAPManager.INSTANCE.isPurchased(tourInAppPurchaseSku)) {
            tourDLState = TourState.PURCHASE_NEEDED;
            updateState();
        } else {
            checkUpdate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsManager.sendScreenView(this,
                getResources().getString(R.string.analytics_screen_tour_detail),
                getClass().getSimpleName());

        // Restart is offered only when the tour has chaining and was already started; mTour is
        // assigned by processTour.
        if (ScenarioManager.hasChaining(mTour) &&
                ScenarioManager
                        .isTourStarted(this, mTour.getId())) {
            actionBar.setOnRestartListener((v) -> onRestartClicked());
            actionBar.displayRestart(true);
        } else {
            actionBar.displayRestart(false);
        }
    }

    /**
     * Chooses between fetching the tour document and reading the saved one. With application data
     * loading disabled it loads locally. With a saved copy it fetches only when the reference's
     * lastModified differs from the stored value, and with no saved copy it fetches. For example,
     * reference value X with stored X gives loadTour, while stored Y gives a download.
     */
    protected void checkUpdate() {
        boolean update = true;
        if (ApplicationIntentFeatures.instance.shouldNotLoadApplicationData) {
            update = false;
        } else if (dataPersistence.isTourSaved(mTourRef.getId())) {
            String lastModified = dataPersistence.getTourLastModified(mTourRef.getId());
            update = !mTourRef.getLastModified().equals(lastModified);
        }

        if (update) {
            ServerManager.getInstance().checkServers(this, new ServerHandler() {
                @Override
                public void onCheckedServers(Server server) {
                    if (server != null) {
                        // The tour URL is the server URI concatenated with the reference path with
                        // no separator added, so any separator must come from one of the two
                        // values.
                        String tourURI = server.getUri() + mTourRef.getPath();
                        dataDownload.downloadTour(BaseTourActivity.this, tourURI, dataPersistence, new DownloadHandler() {
                            @Override
                            public void onDownloadedTour(final Tour tour) {
                                processTour(tour);
                            }
                        });
                    } else {
                        // No usable server: show the blocking error dialog, whose OK button closes
                        // the screen.
                        onCriticalError();
                    }
                }
            });
        } else {
            loadTour();
        }
    }

    /**
     * Reads the saved tour by reference id; a failure is only logged, so the state stays as it
     * was, LOADING if nothing else changed it.
     */
    private void loadTour() {
        dataPersistence.getTourById(mTourRef.getId(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                processTour(tour);
            }

            @Override
            public void onFailure(Throwable msg) {
                LOG.debug("Error during loading mTour");
            }
        });
    }

    /**
     * Null tours are ignored. If the download manager holds a live task for this reference, the
     * handler is reattached and the state mirrors the task's paused flag. Otherwise the presenter
     * derives the state from what is stored.
     */
    protected void processTour(final Tour tour) {
        if (tour == null) return;

        mTour = tour;
        DownloadAssetsTask downloadAssetsTask = DownloadManager.getInstance().getDownloadTask(mTourRef.getId());
        if (downloadAssetsTask != null && !downloadAssetsTask.isCancelled()) {
            // Reattaching routes the task's later callbacks to this activity instance, so progress
            // and completion update this screen.
            downloadAssetsTask.setDownloadAssetHandler(downloadTourAssetsHandler);
            if (downloadAssetsTask.isPaused()) {
                tourDLState = TourState.PAUSED;
            } else {
                tourDLState = TourState.DOWNLOADING;
            }
        } else {
            tourDLState = tourPresenter.getTourDownloadState(dataPersistence, tour);
        }
        updateState();
    }

    /**
     * progress is a percentage. The text is always refreshed (42 gives "42% "), while the ring
     * moves only when enableCircleProgress is set.
     */
    protected void onProgressUpdate(final int progress) {
        if (enableCircleProgress) {
            circleProgress.setProgress(progress, tourProgressColor);
        }
        String circleProgressTxt = String.valueOf(progress) + "% ";
        circleProgress.setText(circleProgressTxt);
    }

    /**
     * Rebuilds the state button for tourDLState: label, icon, progress visibility and click
     * action. Each case replaces the click listener, so the latest call decides what a tap does.
     * It touches views, which is why the asset handler posts its calls through runOnUiThread.
     */
    protected void updateState() {
        // With application data loading disabled, the state is forced to DOWNLOADED whatever was
        // set before.
        if (ApplicationIntentFeatures.instance.shouldNotLoadApplicationData) {
            tourDLState = TourState.DOWNLOADED;
        }

        switch (tourDLState) {
            case LOADING:
                txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_state_loading"));
                break;
            case PARTIAL_UPDATE_NEEDED:
            case UPDATE_NEEDED:
                // UPDATE_NEEDED uses the initial label and PARTIAL_UPDATE_NEEDED the update label;
                // both append the byte count still to fetch, formatted by NumberUtils.
                String partialUpdateText = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_state_initial");
                if (tourDLState == TourState.PARTIAL_UPDATE_NEEDED) {
                    partialUpdateText = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_state_update");
                }
                long bytesToDl = TourMLManager.assetsBytesToDownload(mTour, dataPersistence);
                partialUpdateText += " " + NumberUtils.bytesToString(bytesToDl, this);
                txtState.setText(partialUpdateText);

                stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
                circleProgress.setVisibility(View.INVISIBLE);
                stateImage.setVisibility(View.VISIBLE);
                blocStateLayout.setOnClickListener(this::onUpdateClicked);
                // Auto-start happens when the resource flag is set or the tour defines a QR code:
                // performClick runs onUpdateClicked at once, which may still ask about the size.
                if (getResources().getBoolean(R.bool.tour_auto_start_download) ||
                        TourMLManager.getInstance().getProperty(mTourRef, "tour_qrcode", null) != null) {
                    blocStateLayout.performClick();
                }
                break;
            //When All Assets Channel List downloaded
            case DOWNLOADED:
                txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_state_downloaded"));

                stateImage.setImageResource(R.drawable.mediacontroller_play_selector);
                circleProgress.setVisibility(View.INVISIBLE);
                blocStateLayout.setOnClickListener(v -> startTour());

                // With the auto-skip flag, the just-set listener starts the tour at once; finish
                // only schedules the close, so the click still runs startTour.
                if (getResources().getBoolean(R.bool.tours_auto_skip_if_already_downloaded)) {
                    finish();
                    blocStateLayout.performClick();
                }
                break;
            //When Assets Channel List Downloading
            case DOWNLOADING:
                txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_state_downloading"));
                // Resource 0 clears the icon so the progress ring shows in its place.
                stateImage.setImageResource(0);
                circleProgress.setVisibility(View.VISIBLE);
                // Tapping while downloading pauses the task; the pause helper also sets PAUSED and
                // refreshes the button.
                blocStateLayout.setOnClickListener(v -> {
                    tourDLState = TourState.PAUSED;
                    updateState();
                    pauseDownloadAssetsTour();
                });
                break;
            //When Assets Channel List download is paused
            case PAUSED:
                txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_state_paused"));
                stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
                circleProgress.setVisibility(View.INVISIBLE);
                blocStateLayout.setOnClickListener(v -> {
                    // Resuming needs a connection; without one the error dialog appears, and its
                    // OK closes the screen.
                    if (Connection.isInternetConnected(this)) {
                        resumeDownloadAssetsTour();
                    } else {
                        onCriticalError();
                    }
                });
                break;
            case QRCODE_LOCKED:
                txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_state_qrcode_locked"));
                stateImage.setImageResource(R.drawable.qrcode_scan);
                // Opens the QR scanner with the expected code and closes this screen, so the lock
                // is evaluated again when the detail screen is next opened.
                blocStateLayout.setOnClickListener((v) -> {
                    Intent intent = new Intent(BaseTourActivity.this, TourQRCodeActivity.class);
                    intent.putExtra("tour_qrcode", TourMLManager.getInstance().getProperty(mTourRef, "tour_qrcode", null));
                    BaseTourActivity.this.startActivity(intent);
                    BaseTourActivity.this.finish();
                });
                break;
            case PURCHASE_NEEDED:
                // The label comes from the purchase manager for the SKU. A tap starts the
                // purchase, and the update broadcast caught by iapReceiver re-evaluates the gate.
                txtState.setText(IAPManager.INSTANCE.buildPurchaseLabel(this, tourInAppPurchaseSku));
                stateImage.setImageResource(R.drawable.purchase);
                circleProgress.setVisibility(View.INVISIBLE);
                stateImage.setVisibility(View.VISIBLE);
                blocStateLayout.setOnClickListener(view -> {
                    IAPManager.INSTANCE.purchase(BaseTourActivity.this, tourInAppPurchaseSku);
                });
                break;
            default:
                break;
        }
    }

    /**
     * Informational dialog shown when site attendance is required but not confirmed; its OK only
     * dismisses it, and the screen stays open.
     */
    private void displayPopUpNotAllowed() {
        String titleError = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_error");
        String MessageError = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "access_denied_because_attendance_is_required");

        new AlertDialog.Builder(this)
                .setTitle(titleError)
                .setMessage(MessageError)
                .setPositiveButton(getString(R.string.ui_ok), null).show();
    }

    /**
     * The button switches to PAUSED before the task is paused; when the manager holds no task for
     * this reference, only the button changes.
     */
    private void pauseDownloadAssetsTour() {
        tourDLState = TourState.PAUSED;
        updateState();
        DownloadAssetsTask downloadAssetsTask = DownloadManager.getInstance().getDownloadTask(mTourRef.getId());
        if (downloadAssetsTask != null) {
            downloadAssetsTask.pause();
        }
    }

    /**
     * Shows DOWNLOADING, then resumes the stored task. When no task exists, the state falls back
     * to PARTIAL_UPDATE_NEEDED, whose refresh may auto-click and start a new download.
     */
    private void resumeDownloadAssetsTour() {
        tourDLState = TourState.DOWNLOADING;
        updateState();
        DownloadAssetsTask downloadAssetsTask = DownloadManager.getInstance().getDownloadTask(mTourRef.getId());
        if (downloadAssetsTask != null) {
            downloadAssetsTask.resume();
        } else {
            // Restart download
            tourDLState = TourState.PARTIAL_UPDATE_NEEDED;
            updateState();
        }
    }

    private void onCriticalError() {
        String title = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_fail_download");
        String message = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "loading_internet_problem");
        // Returns without a dialog while finishing, so no dialog is attached to an activity that
        // is closing; otherwise OK finishes the activity.
        if(isFinishing()){
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ui_ok), (dialog, id) -> finish()).show();
    }

    protected void onUpdateClicked(View view) {
        Integer maxTourDownloadSize = ThemeManager.getInstance().getProperty("theme_download_size_limit");
        long sizeLimitinBytes;

        // The limit comes from the theme in megabytes; without it the default is 524288000 bytes,
        // that is 500 × 1024 × 1024. For example, a theme value of 100 gives 104857600 bytes.
        sizeLimitinBytes = maxTourDownloadSize != null ? maxTourDownloadSize * 1024 * 1024 : 524288000L; // 500 MB

        // Check download size limit
        long downloadSize = TourMLManager.assetsBytesToDownload(mTour, dataPersistence);
        // At or above the limit the user must confirm: No does nothing, and because the dialog is
        // not cancelable it closes only through its buttons.
        if (downloadSize >= sizeLimitinBytes) {
            String message = TranslationManager.getInstance().getTranslationForDefaultLocale(view.getContext(), "tour_dialog_download_size") + " " + NumberUtils.bytesToString(downloadSize, BaseTourActivity.this);
            String positiveText = getString(R.string.ui_yes);
            String negativeText = getString(R.string.ui_no);

            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(negativeText, (dialog, id) -> {
                    })
                    .setPositiveButton(positiveText, (dialog, id) -> downloadTour())
                    .show();
        } else {
            downloadTour();
        }
    }

    protected void onRestartClicked() {
        ScenarioManager.confirmRestartTour(this, mTour);
    }

    /**
     * With site_attendance_check on and the BLE check not disabled by resources, the tour starts
     * only when a BLE scanner exists and reports being in the site; the current tour id is then
     * also passed to the trigger manager. Otherwise the not-allowed dialog appears. Every start
     * path clears the current tour before starting directly.
     */
    protected void startTour() {
        if (ThemeManager.getInstance().isProperty("site_attendance_check")) {
            if (!getResources().getBoolean(R.bool.ble_site_attendance_disable_check)) {
                BleScan bleScan = BleTriggeringManager.getInstance().getBleScan();
                if (bleScan != null) {
                    if (bleScan.isInSite()) {
                        BleTriggeringManager.getInstance().setCurrentTourId(mTour.getId());
                        TourMLManager.getInstance().setCurrentTour(null, BaseTourActivity.this);
                        tourPresenter.startTourDirectly(BaseTourActivity.this, mTour, true);
                    } else {
                        displayPopUpNotAllowed();
                    }
                } else {
                    displayPopUpNotAllowed();
                }
            } else{
                TourMLManager.getInstance().setCurrentTour(null, BaseTourActivity.this);
                tourPresenter.startTourDirectly(BaseTourActivity.this, mTour, true);
            }

        } else {
            TourMLManager.getInstance().setCurrentTour(null, BaseTourActivity.this);
            tourPresenter.startTourDirectly(BaseTourActivity.this, mTour, true);
        }
    }

    /**
     * Shared handler for asset downloads, reattached by processTour to any running task. Each
     * callback posts its view work through runOnUiThread because updateState touches views.
     * Failure and cancellation both return to UPDATE_NEEDED so the button offers the download
     * again.
     */
    protected DownloadAssetHandler downloadTourAssetsHandler = new DownloadAssetHandler() {

        @Override
        public void onStartDownload() {
            LOG.debug("Tour assets download started");
            BaseTourActivity.this.runOnUiThread(() -> {
                BaseTourActivity.this.tourDLState = TourState.DOWNLOADING;
                BaseTourActivity.this.updateState();
            });
        }

        @Override
        public void onFailureDownloadTask(String errorDescription, final Throwable throwable) {
            LOG.error("Tour assets download failure ", throwable);
            BaseTourActivity.this.runOnUiThread(() -> {
                String errorTranslation = TranslationManager.getInstance().getTranslationForDefaultLocale(BaseTourActivity.this, "ui_error");
                BrateriaApplication.displayMessage(BaseTourActivity.this, errorTranslation, throwable.getMessage());
                BaseTourActivity.this.tourDLState = TourState.UPDATE_NEEDED;
                BaseTourActivity.this.updateState();
            });
        }

        @Override
        public void onDownloadingAllAssets(final int percentage, double totalBytesToDownload, double bytesAlreadyDownloaded) {
            LOG.debug("Tour assets downloading: {}%", percentage);
            BaseTourActivity.this.runOnUiThread(() -> {
                // Only the percentage reaches the screen; the byte totals are not used here.
                BaseTourActivity.this.onProgressUpdate(percentage);
            });
        }

        @Override
        public void onDownloadedAllAssets() {
            LOG.debug("Tour assets downloaded");
            BaseTourActivity.this.runOnUiThread(() -> {
                BaseTourActivity.this.tourDLState = TourState.DOWNLOADED;
                BaseTourActivity.this.updateState();
            });
        }

        @Override
        public void onCancelDownloadTask(String errorDescription) {
            LOG.debug("Tour assets download canceled");
            BaseTourActivity.this.runOnUiThread(() -> {
                BaseTourActivity.this.tourDLState = TourState.UPDATE_NEEDED;
                BaseTourActivity.this.updateState();
            });
        }
    };

    /**
     * The download mode starts as "Complete", the theme's theme_download_process replaces it, and
     * the tour's tour_download_process replaces that, so the last non-null value wins. For
     * example, theme "X" with no tour property gives "X". The mode is set on the manager before
     * the asset download starts with the shared handler.
     */
    protected void downloadTour() {
        String downloadProcess = "Complete";
        String themeDownloadProcess = ThemeManager.getInstance().getPropertyString("theme_download_process");

        if (themeDownloadProcess != null) {
            downloadProcess = themeDownloadProcess;
        }

        // The tour property overrides the theme setting
        String tourMLExtendedDownloadProcess = TourMLManager.getInstance().getProperty(mTour, "tour_download_process");

        if (tourMLExtendedDownloadProcess != null) {
            downloadProcess = tourMLExtendedDownloadProcess;
        }

        if (downloadProcess != null) {
            DownloadManager.getInstance().setDownloadProcess(BaseTourActivity.this, downloadProcess);
            DownloadManager.getInstance().downloadTourAssets(BaseTourActivity.this, mTour, dataPersistence, downloadTourAssetsHandler);
        }
    }
}
