/*
 * Declares the device's store for downloaded content. Lookups of applications, tours, tour sets,
 * sources and the triggering config answer through a PersistenceHandler, as do saves of
 * applications, tours, tour sets and sources. The saved checks, server uris, application id and
 * tour last-modified dates return directly.
 */
package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.util.List;

/**
 * The device's copy of the downloaded content: the application, its tours and the records of the
 * downloaded sources, plus the server uris, the application id and the beacon triggering config.
 * Reads answer through a {@link PersistenceHandler}.
 */
public interface IDataPersistence {

    String[] getServerURIs();

    void saveServerURIs(String[] serverURIs);

    String getApplicationId();

    void saveApplicationID(String applicationID);

    void getApplicationById(String id, PersistenceHandler handler);

    void saveApplication(Application application, PersistenceHandler handler);

    boolean isApplicationSaved(String id);

    void getTourById(String id, PersistenceHandler handler);

    void getTours(List<TourRef> tourRefs, PersistenceHandler handler);

    void saveTour(Tour tour, PersistenceHandler handler);

    boolean isTourSaved(String id);

    void saveTourLastModified(String tourId, String date);

    String getTourLastModified(String tourId);

    void getTourSet(PersistenceHandler handler);

    void saveTourSet(TourSet tourSet, PersistenceHandler handler);

    boolean isTourSetSaved();

    void getSourceByUri(String uri, PersistenceHandler handler);

    /**
     * Two forms of the same lookup, by varargs array or by list of uris, and the matches arrive
     * through onSuccessLoadSources.
     */
    void getSourcesByUris(PersistenceHandler handler, String... uris);

    void getSourcesByUris(PersistenceHandler handler, List<String> uris);

    void saveSource(SourceDB source, PersistenceHandler handler);

    boolean isSourceSaved(String uri);

    boolean areSourcesSaved(Asset asset);

    void getTriggeringConfig(PersistenceHandler handler);

    /**
     * The three parts are plain strings, handed back as zonesJson, balisesJson and triggersJson by
     * onSuccessLoadTriggeringConfig.
     */
    void saveTriggeringConfig(String zones, String balises, String triggers);
}
