/*
 * Checks an application's content against what is saved on the device. It first checks the
 * application's asset sources, then for each tour ref whether the tour is saved and, by loading
 * it, whether the tour's asset sources are saved. All results fold into one flag, and the callback
 * fires once, only when something is missing.
 */
package com.aldenor.orpheodroidcontroller.managers;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.util.List;

/**
 * Checks that the device holds all the content of an application: the sources of its assets, each
 * of its tours and the sources of their assets. The callback is told when something is missing.
 */
public class DataIntegrityManager {

    public interface DataIntegrityCallback {
        void onDataIntegrityFailed();
    }

    private final Context context;
    private final DataIntegrityCallback callback;

    public DataIntegrityManager(Context context, DataIntegrityCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void checkDataIntegrity(Application application) {
        // A null application is not checked and reports nothing.
        if (application == null) {
            return;
        }
        final IDataPersistence persistence = new DataFilesPersistence(context);
        // A one-element array lets the anonymous handler below update the flag. It starts false if
        // any application asset lacks a saved source.
        final boolean[] complete = {areSourcesSaved(persistence, application.getAssetList())};
        if (application.getTourRefList() != null) {
            for (TourRef tourRef : application.getTourRefList()) {
                if (!persistence.isTourSaved(tourRef.getId())) {
                    complete[0] = false;
                    // A tour that is not saved already fails the check, so it is not loaded.
                    continue;
                }
                // A tour's sources count only if the persistence calls this handler before the
                // final test below runs.
                persistence.getTourById(tourRef.getId(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadTour(Tour tour) {
                        // Using &= keeps an earlier failure, so a complete tour cannot turn a
                        // false back into true.
                        complete[0] &= areSourcesSaved(persistence, tour.getAssetList());
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        complete[0] = false;
                    }
                });
            }
        }
        if (!complete[0]) {
            callback.onDataIntegrityFailed();
        }
    }

    /**
     * Returns true for a null or empty list and stops at the first asset whose sources are not all
     * saved.
     */
    private static boolean areSourcesSaved(IDataPersistence persistence, List<Asset> assets) {
        if (assets != null) {
            for (Asset asset : assets) {
                if (!persistence.areSourcesSaved(asset)) {
                    return false;
                }
            }
        }
        return true;
    }
}
