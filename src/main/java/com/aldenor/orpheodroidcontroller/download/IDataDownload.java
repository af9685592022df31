package com.aldenor.orpheodroidcontroller.download;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;

/**
 * Fetches the application or a tour document from a url, saves it and hands it to the handler.
 */
public interface IDataDownload {

    /**
     * url is the document's full address; dataPersistence is where it is saved before the handler
     * is called.
     */
    void downloadApplication(Context context, String url, IDataPersistence dataPersistence, DownloadHandler handler);

    void downloadTour(Context context, String url, IDataPersistence dataPersistence, DownloadHandler handler);
}
