package com.aldenor.orpheodroidui.menu.trigger;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * A stop triggered by a beacon seen by the BLE scan: entered after rssiInCount readings at or
 * above rssiIn, left after rssiOutCount readings at or below rssiOut.
 */
public class BleTrigger extends Trigger {

    /** MAC address of the beacon */
    public String macAddress;
    /** RSSI thresholds to enter and to leave the trigger */
    public int rssiIn;
    /**
     * rssiIn and rssiOut are compared against raw RSSI readings; this class holds the values and
     * checks nothing itself.
     */
    public int rssiOut;
    /** Number of readings in a row needed to enter and to leave */
    public int rssiInCount;
    public int rssiOutCount;
    /** Readings in a row counted so far */
    public int rssiInCountStack;
    /**
     * Nothing in this class updates or resets these counters; as int fields they start at zero.
     */
    public int rssiOutCountStack;
    /** True once entered, until left */
    public boolean isAlreadyTriggered;
}
