package com.aldenor.orpheodroidui.menu.trigger.api;

import com.aldenor.blesdk.BleScan;

/**
 * Holds the beacon SDK scan of the application, started by the loading screen with the recovered
 * configuration, and recovers that configuration offline.
 */
public class BleTriggeringManager extends BaseBleTriggering {

    private static BleTriggeringManager instance;

    private BleScan bleScan;

    private BleTriggeringManager() {
    }

    /**
     * Created on the first call and then kept, so the scan set by the loading screen outlives the
     * screens that read it.
     */
    public static BleTriggeringManager getInstance() {
        if (instance == null) {
            instance = new BleTriggeringManager();
        }
        return instance;
    }

    /**
     * @return the running scan, null before the loading screen has started one.
     */
    public BleScan getBleScan() {
        return bleScan;
    }

    public void setBleScan(BleScan bleScan) {
        this.bleScan = bleScan;
    }

    /**
     * Tells the scan which tour is played.
     *
     * @param tourId The id of the tour.
     */
    public void setCurrentTourId(String tourId) {
        // A tour id given before any scan is set is dropped, not stored, and setBleScan does not
        // replay it later.
        if (bleScan != null) {
            bleScan.setCurrentTourId(tourId);
        }
    }
}
