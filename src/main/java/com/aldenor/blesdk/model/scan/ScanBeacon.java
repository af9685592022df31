/*
 * Wraps a Beacon together with its BeaconConfig and counts consecutive in and out readings, with
 * each reading resetting the opposite count. Callers report a reading through addCountIn or
 * addCountOut, then ask isInRange or isOutOfRange, which compare the counts with the config's
 * thresholds.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;

public class ScanBeacon extends Beacon {
    private BeaconConfig config;
    private int countIn = 0;
    private int countOut = 0;

    /**
     * Copies fields through the setters; photos ends up as the same list object as the source
     * beacon's, so changes through either are seen by both.
     */
    public ScanBeacon(Beacon beacon, BeaconConfig config) {
        setConfiguredWithMac(beacon.getConfiguredWithMac());
        setDescription(beacon.getDescription());
        setMajor(beacon.getMajor());
        setMinor(beacon.getMinor());
        setModele(beacon.getModele());
        setPhotos(beacon.getPhotos());
        setPosition(beacon.getPosition());
        setRefreshRate(beacon.getRefreshRate());
        setTxPowerLevel(beacon.getTxPowerLevel());
        setUuid(beacon.getUuid());
        setId(beacon.getId());
        setBatteryChanged(beacon.getBatteryChanged());
        this.config = config;
    }

    public void addCountIn() {
        countIn++;
        countOut = 0;
    }

    public void addCountOut() {
        countOut++;
        countIn = 0;
    }

    public void clearCount() {
        countIn = 0;
        countOut = 0;
    }

    /**
     * True once countIn reaches rssiInCount: with a threshold of 3, three addCountIn calls give
     * true, and a single addCountOut resets it to false.
     */
    public boolean isInRange() {
        return countIn >= config.getRssiInCount();
    }

    /**
     * Never true while the beacon is in range; otherwise true once countOut reaches rssiOutCount.
     */
    public boolean isOutOfRange() {
        if (isInRange()) {
            return false;
        }
        return countOut >= config.getRssiOutCount();
    }
}
