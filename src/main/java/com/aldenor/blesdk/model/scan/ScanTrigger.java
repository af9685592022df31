/*
 * Copies a Trigger's settings and pairs each given beacon with every config whose idBeacon equals
 * that beacon's id, keeping the pairs in scanBeacons. isInRange and isOutOfRange count how many
 * pairs are in or out of range on their own and compare that count with the trigger's minimums.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.Trigger;

import java.util.ArrayList;
import java.util.List;

public class ScanTrigger extends Trigger {
    public List<ScanBeacon> scanBeacons = new ArrayList<>();

    public ScanTrigger(Trigger trigger, List<Beacon> beaconList) {
        setConfigBeacons(trigger.getConfigBeacons());
        setIdZone(trigger.getIdZone());
        setNbMinBeaconConsiderInRange(trigger.getNbMinBeaconConsiderInRange());
        setNbMinBeaconConsiderOutOfRange(trigger.getNbMinBeaconConsiderOutOfRange());
        setUuid(trigger.getUuid());
        setTriggerInAction(trigger.getTriggerInAction());
        setTriggerOutAction(trigger.getTriggerOutAction());
        setName(trigger.getName());
        setIdTours(trigger.getIdTours());
        setVersion(trigger.getVersion());

        // With no beacon list or no configs, scanBeacons stays empty.
        if (beaconList == null || trigger.getConfigBeacons() == null) {
            return;
        }
        for (Beacon beacon : beaconList) {
            // A beacon matched by two configs yields two entries that are counted separately, and
            // a beacon with no matching config is left out.
            for (BeaconConfig beaconConfig : trigger.getConfigBeacons()) {
                if (beaconConfig.getIdBeacon().equals(beacon.getId())) {
                    scanBeacons.add(new ScanBeacon(beacon, beaconConfig));
                }
            }
        }
    }

    public boolean isInRange() {
        int countInRange = 0;
        for (ScanBeacon sb : scanBeacons) {
            if (sb.isInRange()) {
                countInRange++;
            }
        }

        // With no pairs the count is 0, so this holds only when the minimum is zero or less.
        return countInRange >= getNbMinBeaconConsiderInRange();
    }

    public boolean isOutOfRange() {
        int countOutRange = 0;
        for (ScanBeacon sb : scanBeacons) {
            if (sb.isOutOfRange()) {
                countOutRange++;
            }
        }

        // A pair that is in range never counts here, so in-range and out-of-range counts never
        // overlap.
        return countOutRange >= getNbMinBeaconConsiderOutOfRange();
    }
}
