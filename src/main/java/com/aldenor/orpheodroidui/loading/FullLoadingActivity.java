/*
 * Drives the tour stage of loading: once the application's assets have downloaded, it walks every
 * tour reference, fetches each unsaved tour from the server or reads saved ones back from
 * persistence, then makes sure each tour's asset sources are stored. Each tour that ends with all
 * its sources present raises a shared counter. Only when that counter matches the number of tour
 * references does the inherited next-activity step run. Any failure in the tour fetch, persistence
 * read or asset download goes to the inherited error dialog with translated title and message, and
 * the counter then stops short.
 */
package com.aldenor.orpheodroidui.loading;

import android.text.TextUtils;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

public class FullLoadingActivity extends BaseLoadingActivity {

    /**
     * Count of tours whose assets are all stored; it only grows, once per completed tour, and is
     * compared with the tour reference count in checkAndStartNextActivity.
     */
    private int nbToursDownloaded = 0;


    /**
     * A failed application asset download stops here with the error dialog instead of fetching any
     * tours.
     */
    @Override
    protected void onApplicationAssetsDownloaded(boolean downloadSucceeded, final Server server, final Application application) {
        if (downloadSucceeded) {
            downloadTours(application, server);
        } else {
            onError(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "loading_download_app_failed")
                    , TranslationManager.getInstance().getTranslationForDefaultLocale(this, "loading_internet_problem"));
        }
    }

    //Start Tour Download
    private void downloadTours(final Application application, final Server server) {
        // With no server nothing is fetched and no error is shown, so the counter never moves from
        // here.
        if (server != null) {
            for (TourRef tourRef: application.getTourRefList()) {
                if (!dataPersistence.isTourSaved(tourRef.getId())) {
                    // The tour URI is the server URI with the reference path appended, plus a
                    // versionID query when the theme carries a non-empty CMS publication id.
                    String tourUri = server.getUri() + tourRef.getPath();
                    if (!TextUtils.isEmpty(ThemeManager.getInstance().getCmsPublicationId())) {
                        tourUri = tourUri + "?versionID=" + ThemeManager.getInstance().getCmsPublicationId();
                    }
                    // Rewrites the URI to point at the currently checked server: the first stored
                    // server URI that occurs in it is replaced by the checked server's URI, and
                    // later stored URIs are not tried; with no match the URI stays as built.
                    String[] prevServerUris = dataPersistence.getServerURIs();
                    for (String prevServerUri: prevServerUris) {
                        String upToDateUri = tourUri.replace(prevServerUri, ServerManager.getInstance().getCheckedServer().getUri());
                        if (!upToDateUri.equals(tourUri)) {
                            tourUri = upToDateUri;
                            break;
                        }
                    }
                    // Each reference gets its own request and callback, and completion arrives
                    // through those callbacks, so a counter rather than the end of this loop
                    // decides when all tours are done.
                    dataDownload.downloadTour(this, tourUri, dataPersistence, new DownloadHandler() {

                        @Override
                        public void onDownloadedTour(Tour tour) {
                            downloadTourAssets(application, tour);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            String dialogTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                            String dialogMessage = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");
                            onError(dialogTitle, dialogMessage);
                        }
                    });
                } else {
                    // A saved tour is read back from persistence and then goes through the same
                    // asset check as a freshly downloaded one.
                    if (dataPersistence.isTourSaved(tourRef.getId())) {
                        dataPersistence.getTourById(tourRef.getId(), new PersistenceHandler() {

                            @Override
                            public void onSuccessLoadTour(Tour tour) {
                                downloadTourAssets(application, tour);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                String dialogTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                                String dialogMessage = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");
                                onError(dialogTitle, dialogMessage);
                            }
                        });
                    } else {
                        onError(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed")
                                , TranslationManager.getInstance().getTranslationForDefaultLocale(this, "loading_internet_problem"));
                    }
                }

            }
        }
    }

    private void downloadTourAssets(final Application application, Tour tour) {
        // A null tour, whether from download or persistence, is treated as a failed download.
        if (tour == null) {
            onError(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed")
                    , TranslationManager.getInstance().getTranslationForDefaultLocale(this, "loading_internet_problem"));
            return;
        }

        // A tour with no asset list counts as complete straight away.
        if (tour.getAssetList() == null) {
            nbToursDownloaded++;
            checkAndStartNextActivity(application);
            return;
        }

        //Start Tour Assets download
        boolean isTourAssetsDownloadFinished = true;

        // Scans every source of every asset; a single unsaved source marks the tour incomplete,
        // while assets with a null or empty source list add nothing. Example: two assets whose
        // sources are saved and one with an unsaved source mean a download is needed.
        for (Asset asset : tour.getAssetList()) {
            if (asset.getSourceList() != null && asset.getSourceList().size() > 0) {
                for (Source source : asset.getSourceList()) {
                    if (!dataPersistence.isSourceSaved(source.getUri())) {
                        isTourAssetsDownloadFinished = false;
                    }
                }
            }
        }


        if (isTourAssetsDownloadFinished) {
            nbToursDownloaded++;
            checkAndStartNextActivity(application);
        } else {
            // Only incomplete tours reach the download manager, and the counter moves only when it
            // reports all assets done; the start and cancel callbacks do nothing.
            DownloadManager.getInstance().downloadTourAssets(this, tour, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAllAssets() {

                    nbToursDownloaded++;
                    checkAndStartNextActivity(application);
                }

                @Override
                public void onFailureDownloadTask(String s, Throwable throwable) {

                    String dialogTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                    String dialogMessage = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");
                    onError(dialogTitle, dialogMessage);
                }

                @Override
                public void onStartDownload() {
                }

                @Override
                public void onCancelDownloadTask(String s) {
                }
            });
        }
    }

    /**
     * Gate over the inherited step. With three tour references, the first two completions fall
     * through, and the third makes the count 3 and calls the base implementation.
     */
    @Override
    protected void checkAndStartNextActivity(Application application) {
        if (nbToursDownloaded == application.getTourRefList().size()) {
            super.checkAndStartNextActivity(application);
        }
    }
}
