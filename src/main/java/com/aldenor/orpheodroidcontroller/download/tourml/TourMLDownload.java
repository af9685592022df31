/*
 * Downloads TourML data through TourMLApi, saves it with the given IDataPersistence and reports
 * the outcome to a DownloadHandler. Before a request, each method rewrites the URL so that a known
 * server URI is swapped for the server that ServerManager last found reachable. An application or
 * tour is saved before the handler is told about it. API failures go straight to
 * handler.onFailure.
 */
package com.aldenor.orpheodroidcontroller.download.tourml;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

public class TourMLDownload implements IDataDownload {

    private static final String TAG = "TourMLDownload";

    /**
     * Download Application
     * @param handler     used to  handle success and failure
     * @param context     used to initialize Tourml Downloader
     * @param url         url to download data
     * @param dataPersistence to save data
     */
    @Override
    public void downloadApplication(final Context context, String url, final IDataPersistence dataPersistence, final DownloadHandler handler) {

        Log.d(TAG, "downloadApplication");

        final TourMLApi api = new TourMLApi(context);

        // Rewriting only happens once a server check has found a server. Stored URIs are tried in
        // order, and the first one that appears in the url is replaced by the checked server's
        // URI. String.replace swaps every occurrence of that URI, and the loop then stops. If no
        // stored URI appears in the url, the url is used unchanged.
        if(ServerManager.getInstance().getCheckedServer() != null && url != null){
            String[] servers = dataPersistence.getServerURIs();
            for(String server : servers){
                String newUrl = url.replace(server,ServerManager.getInstance().getCheckedServer().getUri());
                if(!newUrl.equals(url)){
                    url = newUrl;
                    break;
                }
            }
        }

        api.getApplication(url, new TourMLApiHandler() {
            @Override
            public void onGetApplication(Application existApp) {

                Log.d(TAG, "onGetApplication");

                // A null application is neither saved nor passed to the handler.
                if(existApp != null) {
                    //save data
                    dataPersistence.saveApplication(existApp,null);
                    //notify client
                    handler.onDownloadedApplication(existApp);
                }

            }

            @Override
            public void onFailure(Throwable e) {
                Log.d(TAG, "onFailureDownload onGetApplication");
                handler.onFailure(e);
            }
        });

    }

    /**
     * Download Tour
     * @param handler     used to  handle success and failure
     * @param context     used to initialize Tourml Downloader
     * @param url         url to download data
     * @param dataPersistence to save data
     */
    @Override
    public void downloadTour(Context context, String url, final IDataPersistence dataPersistence, final DownloadHandler handler) {
        final TourMLApi api = new TourMLApi(context);

        // Adds the CMS publication id as a versionID query parameter unless the url already names
        // one. For example, an id of 42 gives url + "?versionID=42". This runs before the server
        // rewrite, so the parameter is kept when the host part is swapped.
        if(!TextUtils.isEmpty(ThemeManager.getInstance().getCmsPublicationId()) && !url.contains("versionID")) {
            url += "?versionID=" + ThemeManager.getInstance().getCmsPublicationId();
        }

        if(ServerManager.getInstance().getCheckedServer() != null && url != null){
            String[] servers = dataPersistence.getServerURIs();
            for(String server : servers){
                String newUrl = url.replace(server,ServerManager.getInstance().getCheckedServer().getUri());
                if(!newUrl.equals(url)){
                    url = newUrl;
                    break;
                }
            }
        }

        api.getTour(url, new TourMLApiHandler() {
            @Override
            public void onGetTour(Tour tour) {

                //Save tour data
                if(tour != null) {

                    // The tour is saved first, then its last-modified value is saved under the
                    // tour's id. Only after both saves is the client notified.
                    dataPersistence.saveTour(tour, null);
                    dataPersistence.saveTourLastModified(tour.getId(),tour.getLastModified());

                    //notify client
                    handler.onDownloadedTour(tour);

                } else {
                    // A null tour is reported to the handler as a failure rather than as a
                    // downloaded tour.
                    handler.onFailure(new Error("Tour is null"));
                    Log.w(TAG, "tour is null");
                }

            }

            @Override
            public void onFailure(Throwable e) {
                handler.onFailure(e);
            }
        });


    }

}
