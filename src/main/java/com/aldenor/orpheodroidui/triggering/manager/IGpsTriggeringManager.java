package com.aldenor.orpheodroidui.triggering.manager;

import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;

import java.util.List;

/**
 * Triggering manager working on the visitor's location.
 */
public interface IGpsTriggeringManager extends ITriggeringManager {

    /**
     * Requests frequent location updates.
     */
    void startLocationHighAccuracy();

    /**
     * Requests sparse location updates.
     */
    void startLocationLowAccuracy();

    /**
     * @return the GPS triggers of the current tour.
     */
    List<GPSTrigger> getTriggers();
}
