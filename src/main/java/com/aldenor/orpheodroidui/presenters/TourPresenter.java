/*
 * Shows tour vignettes, reports how much of a tour's media is stored locally, opens tour and menu
 * screens, and runs the full download of a tour. A download starts at fullDownloadTour, which
 * resolves a server, possibly waiting for an asynchronous server check. processTour then either
 * fetches the TourML or loads the saved copy. dlTourAssets hands the tour to the shared
 * DownloadManager. Progress, completion and failure are all reported through ITourHandler, and a
 * null handler is accepted at every step. The presenter holds no fields and reads shared state
 * only through the manager singletons.
 */
package com.aldenor.orpheodroidui.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.tours.dialog.TourDownloadDialog;
import com.aldenor.orpheodroidutils.ClassUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

public class TourPresenter {

    public TourPresenter() {
    }

    /**
     * Uses the copy in the data directory when present, otherwise downloads with Picasso and
     * writes the result there; context is not used.
     */
    public void updateTourImage(final Context context, final String url, final ImageView tourImage, int error) {
        if (url == null) return;
        final String fileName = url.substring(url.lastIndexOf("/")+1);
        File file = new File(ApplicationIntentFeatures.instance.getDataDir() + "/" + fileName);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The bitmap is decoded synchronously on the calling thread.
            tourImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
        } else {
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The image is shown before it is written to disk, so a failed write only
                    // loses the cache copy.
                    tourImage.setImageBitmap(bitmap);

                    File tourImageFile = new File(ApplicationIntentFeatures.instance.getDataDir() + "/" + fileName);
                    try {
                        tourImageFile.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(tourImageFile);
                        // PNG is lossless, so the quality value 90 has no effect here.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, ostream);
                        ostream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) { }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) { }
            };
            // Picasso keeps targets only weakly, so the view's tag holds the anonymous Target
            // until the load finishes.
            tourImage.setTag(target);
            // The error resource is used as the placeholder shown while loading.
            Picasso.get().load(url).placeholder(error).into(target);
        }
    }

    /**
     * Takes the first asset ref whose usage equals "vignette", ignoring case, and loads that asset
     * from the current application through AssetPresenter; without one the view is left as it is.
     */
    public void updateTourImage(Context context, IDataPersistence dataPersistence, TourRef tourRef, ImageView tourImage) {
        String vignetteId = null;
        if (tourRef != null && tourRef.getAssetRefList() != null) {
            for (AssetRef assetRef : tourRef.getAssetRefList()) {
                if (assetRef.getUsage().equalsIgnoreCase("vignette")) {
                    vignetteId = assetRef.getId();
                    break;
                }
            }
        }
        if (vignetteId == null) return;
        Asset asset = TourMLManager.getInstance().getAsset(TourMLManager.getInstance().getCurrentApplication(), vignetteId);
        AssetPresenter.INSTANCE.loadBitmapInto(context, dataPersistence, asset, tourImage);
    }

    /**
     * Counts only assets that have at least one source and are not referenced by the tour's
     * TourRef, and checks every source of those. Example: three counted sources with two saved
     * gives PARTIAL_UPDATE_NEEDED, and none saved gives UPDATE_NEEDED.
     */
    public TourState getTourDownloadState(IDataPersistence dataPersistence, Tour tour) {
        boolean isNoTourDownloaded = true;
        boolean isAllTourDownloaded = true;

        if (tour.getAssetList() != null) {
            for (Asset asset : tour.getAssetList()) {
                if (asset.getSourceList() != null && asset.getSourceList().size() > 0 && !isRefAsset(asset, tour)) {
                    for (Source source : asset.getSourceList()) {
                        if (!dataPersistence.isSourceSaved(source.getUri())) {
                            isAllTourDownloaded = false;
                        } else {
                            isNoTourDownloaded = false;
                        }
                    }
                }
            }

            // When no source is counted, both flags stay true and DOWNLOADED wins over
            // UPDATE_NEEDED.
            if (isAllTourDownloaded) {
                return TourState.DOWNLOADED;
            } else if (isNoTourDownloaded) {
                return TourState.UPDATE_NEEDED;
            } else {
                return TourState.PARTIAL_UPDATE_NEEDED;
            }
        } else {
            // A tour with a null asset list is treated as fully downloaded.
            return TourState.DOWNLOADED;
        }
    }

    /**
     * Looks up the TourRef again for every asset it is called with, matching ids with
     * Objects.equals, so two null ids also count as a match.
     */
    private boolean isRefAsset(Asset asset, Tour tour) {
        TourRef tourRef = TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().getCurrentApplication(), tour.getId());
        if (tourRef != null && tourRef.getAssetRefList() != null) {
            for (AssetRef asetRef : tourRef.getAssetRefList()) {
                if (Objects.equals(asetRef.getId(), asset.getId())) return true;
            }
        }
        return false;
    }

    public void startTourActivity(final Context context, String tourId) {
        startTour(context, tourId, false, false);
    }

    public void startTourActivity(final Context context, String tourId, boolean tourUnlocked, boolean clearActivityHistory) {
        startTour(context, tourId, tourUnlocked, clearActivityHistory);
    }

    private void startTour(final Context context, String tourId, boolean tourUnlocked, boolean clearActivityHistory) {
        // A boolean resource chooses between the two tour activities, whose class names come from
        // string resources and are resolved reflectively.
        Class<?> tourActivityClass = context.getResources().getBoolean(R.bool.tour_activity_use_old_design) ? ClassUtils.getClassFromClassName(context.getResources().getString(R.string.intent_old_tour)) : ClassUtils.getClassFromClassName(context.getResources().getString(R.string.intent_tour));

        // If the class name cannot be resolved, nothing starts and the caller is not told.
        if (tourActivityClass == null) return;
        Intent tourIntent = new Intent(context, tourActivityClass);

        tourIntent.putExtra("tourRefId", tourId);
        tourIntent.putExtra("tourUnlocked", tourUnlocked);

        // Clearing history casts the context to Activity, so that path needs an Activity context.
        if (clearActivityHistory) ActivityUtils.startActivityClearTask((Activity) context, tourIntent);
        else context.startActivity(tourIntent);
    }

    public void startTourDirectly(final Context context, final TourRef tourRef) {
        // Opening by TourRef only shows the download dialog; the dialog decides what happens next.
        TourDownloadDialog.show(context, tourRef);
    }

    public void startTourDirectly(Context context, Tour tour) {
        startTourDirectly(context, tour, false);
    }

    public void startTourDirectly(Context context, Tour tour, boolean clearActivityHistory) {
        // Opens the menu screen for an already loaded tour after making it the current tour.
        Class<?> menuActivityClass = ClassUtils.getClassFromClassName(context.getResources().getString(R.string.intent_menu));
        if (menuActivityClass == null) return;

        // The id of the tour that was current before the switch is passed to the menu as an extra,
        // or an empty string when there was none.
        String tourToUnlock = "";
        if (TourMLManager.getInstance().getCurrentTour() != null) {
            tourToUnlock = TourMLManager.getInstance().getCurrentTour().getId();
        }

        // This must run before the intent is sent, because it replaces the current tour that was
        // read just above.
        TourMLManager.getInstance().setCurrentTour(tour, context);

        Intent menuIntent = new Intent(context, menuActivityClass);
        if (clearActivityHistory) {
            // SINGLE_TOP with CLEAR_TOP brings an existing menu activity forward and removes the
            // activities above it.
            menuIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        menuIntent.putExtra("NavigationViewActivity.EXTRA_RESTORE_TOUR_ID", tourToUnlock);
        context.startActivity(menuIntent);

        AnalyticsManager.sendSelectTour(context, tour);
    }

    public void fullDownloadTour(final Context context, Server server, final TourRef tourRef, final ITourHandler handler) {
        // Progress 0 is reported before any server work, so callers can show their progress UI
        // straight away.
        if (handler != null) handler.onDownloadProgress(0);

        if (server == null) {
            // If no server is passed, the last checked server is used; only when that is null too
            // does a server check run.
            server = ServerManager.getInstance().getCheckedServer();
        }

        if (server != null) {
            processTour(server, context, tourRef, handler);
        } else {
            ServerManager.getInstance().checkServers(context, new ServerHandler() {
                @Override
                public void onCheckedServers(Server checkedServer) {
                    // Reads the checked server from the manager rather than using the callback
                    // argument; it may still be null, and processTour then falls back to the saved
                    // tour.
                    Server tourServer = ServerManager.getInstance().getCheckedServer();
                    processTour(tourServer, context, tourRef, handler);
                }
            });
        }
    }

    // *** LOAD AND DOWNLOAD TOUR ***
    private void processTour(Server server, final Context context, final TourRef tourRef, final ITourHandler handler) {
        final DataFilesPersistence dataFilesPersistence = new DataFilesPersistence(context);
        final TourMLDownload tourMLDownload = new TourMLDownload();

        // The tour's last-modified value stored on the device is compared with the one in the
        // TourRef.
        final String tourlastModified = dataFilesPersistence.getTourLastModified(tourRef.getId());
        // Downloads when a server is known and the stored value differs from
        // tourRef.getLastModified(), or when the force_offline resource is true; otherwise the
        // saved copy is used.
        if (server != null && (!tourRef.getLastModified().equals(tourlastModified) || context.getResources().getBoolean(R.bool.force_offline))) {
            // The path is appended directly to the server URI, so any separator has to come from
            // one of the two values.
            final String downloadUrl = server.getUri() + tourRef.getPath();
            tourMLDownload.downloadTour(context, downloadUrl, dataFilesPersistence, new DownloadHandler() {
                @Override
                public void onDownloadedTour(Tour tour) {
                    dlTourAssets(context, tour, handler);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if(handler != null) handler.onDownloadFailed(throwable.getMessage());
                }
            });
        } else {
            // With no download, a saved tour is loaded and its assets go through the same asset
            // step; with no saved tour the handler gets a failure message.
            if(dataFilesPersistence.isTourSaved(tourRef.getId())) {
                dataFilesPersistence.getTourById(tourRef.getId(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadTour(Tour tour) {
                        dlTourAssets(context, tour, handler);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if(handler != null) handler.onDownloadFailed(throwable.getMessage());
                    }
                });
            } else {
                Log.d(this.getClass().getSimpleName(), "server is null and no internet");
                if(handler != null) handler.onDownloadFailed("server is null and no internet");
            }
        }
    }

    private void dlTourAssets(final Context context, final Tour tour, final ITourHandler handler) {
        // A download or load that produces no tour ends here with a failure instead of reaching
        // DownloadManager.
        if (tour == null) {
            if (handler != null) handler.onDownloadFailed("tour is null");
            return;
        }

        // *** DOWNLOAD ASSETS ***
        final DataFilesPersistence dataFilesPersistence = new DataFilesPersistence(context);
        String themeDownloadProcess = ThemeManager.getInstance().getPropertyString("theme_download_process") != null ? ThemeManager.getInstance().getPropertyString("theme_download_process") : "Complete";
        // The process name comes from the tour's "tour_download_process" property, then the
        // theme's "theme_download_process", then "Complete", and is set on the shared
        // DownloadManager before the download starts.
        String downloadProcess = TourMLManager.getInstance().getProperty(tour, "tour_download_process") != null ? TourMLManager.getInstance().getProperty(tour, "tour_download_process") : themeDownloadProcess;
        DownloadManager.getInstance().setDownloadProcess(context, downloadProcess);
        DownloadManager.getInstance().downloadTourAssets(context, tour, dataFilesPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {
            }

            @Override
            public void onDownloadedAllAssets() {
                // Only this path reports success; the handler receives the Tour object that was
                // passed in.
                if(handler != null) handler.onDownloadTour(tour);
            }

            @Override
            public void onDownloadingAllAssets(int percent, double globalAmount, double currentAmount) {
                // Only the percent is passed on; the byte amounts are dropped.
                if(handler != null) handler.onDownloadProgress(percent);
            }

            @Override
            public void onFailureDownloadTask(String tag, Throwable throwable) {
                Log.d(this.getClass().getSimpleName(), "onFailureDownloadTask");
                if (handler != null) handler.onDownloadFailed(throwable.getMessage());
            }

            @Override
            public void onCancelDownloadTask(String tag) {
                Log.d(this.getClass().getSimpleName(), "onCancelDownloadTask");
                // A cancel reaches the handler as an ordinary failure with the message "Download
                // canceled".
                if (handler != null) handler.onDownloadFailed("Download canceled");
            }
        });
    }

    // *** INTERFACE TOUR ***
    public interface ITourHandler {
        /**
         * All three methods are called from the download callbacks of fullDownloadTour.
         */
        void onDownloadProgress(int percent);
        void onDownloadTour(Tour tour);
        void onDownloadFailed(String error);
    }

    /**
     * No-op implementation, so callers can override only the callbacks they need.
     */
    public static class TourHandler implements ITourHandler {
        @Override
        public void onDownloadProgress(int percent) { }

        @Override
        public void onDownloadTour(Tour tour) { }

        @Override
        public void onDownloadFailed(String error) { }
    }
}
