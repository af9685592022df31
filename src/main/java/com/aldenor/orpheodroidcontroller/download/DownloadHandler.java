package com.aldenor.orpheodroidcontroller.download;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Callbacks of an {@link IDataDownload}; a caller overrides only those it needs.
 */
public interface DownloadHandler {

    /**
     * The empty defaults drop any event the caller does not override, failures included.
     */
    default void onDownloadedApplication(Application application) {
    }

    default void onDownloadedTour(Tour tour) {
    }

    default void onFailure(Throwable error) {
    }
}
