package com.aldenor.orpheodroidcontroller.download.tourml;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Callbacks of {@link TourMLApi}, on the main thread.
 */
interface TourMLApiHandler {

    /**
     * Each request ends in exactly one of these three callbacks.
     */
    default void onGetApplication(Application application) {
    }

    default void onGetTour(Tour tour) {
    }

    default void onFailure(Throwable error) {
    }
}
