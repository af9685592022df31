package com.aldenor.orpheodroidui.triggering.manager;

import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.List;

/**
 * A source of triggers (GPS, beacons, infrared, UART) run by the triggering service.
 */
public interface ITriggeringManager {

    /**
     * Builds the triggers of the given tour, replacing those of the previous one.
     *
     * @param tour The current tour, null when no tour is played.
     */
    void init(Tour tour);

    /**
     * @return the Android permissions this manager needs to run.
     */
    List<String> getPermissionsNeeded();

    /**
     * Called once the permissions of getPermissionsNeeded are granted.
     */
    void onPermissionsGranted();

    /**
     * Called when the triggering service is destroyed: releases what the manager started.
     */
    void onDestroy();
}
