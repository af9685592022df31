/*
 * Collects the callbacks by which an IDataPersistence read or save reports back. Every method has
 * an empty body, so a caller that overrides only some of them silently ignores the rest.
 */
package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.List;

/**
 * Callbacks of an {@link IDataPersistence} read; a caller overrides only those it needs. The
 * error may be null.
 */
public abstract class PersistenceHandler {

    public void onFailure(Throwable error) {
    }

    public void onSuccessLoadApplication(Application application) {
    }

    public void onSuccessLoadTour(Tour tour) {
    }

    public void onSuccessLoadTours(List<Tour> tours) {
    }

    public void onSuccessLoadTourSet(TourSet tourSet) {
    }

    public void onSuccessLoadSource(SourceDB source) {
    }

    public void onSuccessLoadSources(List<SourceDB> sources) {
    }

    public void onSuccessLoadTriggeringConfig(String zonesJson, String balisesJson, String triggersJson) {
    }

    /**
     * Among these callbacks only this one reports a save, and every other success method reports a
     * load.
     */
    public void onSuccessSaveTour(Tour tour) {
    }
}
