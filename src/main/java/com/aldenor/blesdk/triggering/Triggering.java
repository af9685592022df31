package com.aldenor.blesdk.triggering;

import android.content.Context;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.scan.ScanBeacon;
import com.aldenor.blesdk.model.scan.ScanTrigger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns beacon sightings into zone enter and leave actions. Each sighting of a beacon counts for
 * the triggers that list it: in when its rssi reaches the config's rssiIn, out when it falls to
 * rssiOut or below (in between it counts for neither). A trigger whose beacons are in range gives
 * ENTERING_AREA for its zone, once, until the zone is left; one whose beacons are out of range
 * gives LEAVING_AREA for a zone that was entered.
 */
public class Triggering {

    /**
     * One zone change to act on; action is ENTERING_AREA or LEAVING_AREA.
     */
    public static class TriggerAction {
        public String zoneId;
        public BleScan.ACTION action;

        TriggerAction(String zoneId, BleScan.ACTION action) {
            this.zoneId = zoneId;
            this.action = action;
        }
    }

    private final Map<String, List<ScanTrigger>> beaconIdToScanTriggers;
    /** Zones entered and not left since: their triggers do not enter them again. */
    private final Set<String> triggeredZoneIds = new HashSet<>();

    /**
     * The map lists, for each beacon id, the triggers that use that beacon.
     */
    public Triggering(Context context, Map<String, List<ScanTrigger>> beaconIdToScanTriggers) {
        this.beaconIdToScanTriggers = beaconIdToScanTriggers;
    }

    /**
     * The actions this sighting brings about, empty when none. A trigger limited to tours counts
     * only while one of them is the current tour.
     */
    public synchronized List<TriggerAction> processBeacon(String beaconId, int rssi, String currentTourId) {
        List<TriggerAction> actions = new ArrayList<>();
        List<ScanTrigger> triggers = beaconIdToScanTriggers.get(beaconId);
        // A beacon no trigger uses yields an empty list, never null.
        if (triggers == null) {
            return actions;
        }
        for (ScanTrigger trigger : triggers) {
            List<String> tours = trigger.getIdTours();
            // Null or empty tours leave the trigger active whatever the current tour, even a null
            // one.
            if (tours != null && !tours.isEmpty() && !tours.contains(currentTourId)) {
                continue;
            }
            // Counting happens before the zone check, so sightings keep adding up while the zone
            // is already entered.
            count(trigger, beaconId, rssi);
            String zoneId = trigger.getIdZone();
            // processBeacon never marks a zone itself. Until setTriggersTriggeredForZoneId is
            // called, every in-range sighting yields ENTERING_AREA again. Several triggers of one
            // zone can each add an action in a single call.
            boolean triggered = triggeredZoneIds.contains(zoneId);
            if (!triggered && trigger.isInRange()) {
                actions.add(new TriggerAction(zoneId, BleScan.ACTION.ENTERING_AREA));
            } else if (triggered && trigger.isOutOfRange()) {
                actions.add(new TriggerAction(zoneId, BleScan.ACTION.LEAVING_AREA));
            }
        }
        return actions;
    }

    /**
     * ScanTrigger pairs the beacon with each of its configs in config order, so the n-th scan
     * beacon of this id goes with the n-th config of this id.
     */
    private void count(ScanTrigger trigger, String beaconId, int rssi) {
        // A trigger may list the same beacon more than once, each time with its own thresholds.
        List<BeaconConfig> configs = new ArrayList<>();
        for (BeaconConfig config : trigger.getConfigBeacons()) {
            if (beaconId.equals(config.getIdBeacon())) {
                configs.add(config);
            }
        }
        int index = 0;
        for (ScanBeacon scanBeacon : trigger.scanBeacons) {
            // Scan beacons past the number of matching configs are not counted.
            if (!beaconId.equals(scanBeacon.getId()) || index >= configs.size()) {
                continue;
            }
            BeaconConfig config = configs.get(index++);
            // rssiIn is tested first. With rssiIn -70 and rssiOut -85, -65 counts in, -90 counts
            // out and -75 counts neither. A null threshold never matches.
            if (config.getRssiIn() != null && rssi >= config.getRssiIn()) {
                scanBeacon.addCountIn();
            } else if (config.getRssiOut() != null && rssi <= config.getRssiOut()) {
                scanBeacon.addCountOut();
            }
        }
    }

    /**
     * Only this call and the clear below change triggeredZoneIds.
     */
    public synchronized void setTriggersTriggeredForZoneId(String zoneId) {
        triggeredZoneIds.add(zoneId);
    }

    /**
     * The zone's triggers start counting afresh, so entering it again takes new sightings.
     */
    public synchronized void clearTriggersTriggeredForZoneId(String zoneId) {
        triggeredZoneIds.remove(zoneId);
        for (List<ScanTrigger> triggers : beaconIdToScanTriggers.values()) {
            for (ScanTrigger trigger : triggers) {
                // A null zoneId resets no counts; it only removes null from the set.
                if (zoneId != null && zoneId.equals(trigger.getIdZone())) {
                    for (ScanBeacon scanBeacon : trigger.scanBeacons) {
                        scanBeacon.clearCount();
                    }
                }
            }
        }
    }
}
