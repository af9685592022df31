/*
 * Exercises Triggering on its own, with one trigger for zone hall that is listed under both beacon
 * ids in the map it receives. Each test feeds processBeacon a beacon id, an rssi and a tour id,
 * then checks the list of TriggerAction it returns. The caller marks a zone entered with
 * setTriggersTriggeredForZoneId and left with clearTriggersTriggeredForZoneId, and those calls
 * change which action processBeacon can produce next.
 */
package com.aldenor.blesdk.triggering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.scan.ScanTrigger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The zone "hall" is revealed by beacons b1 and b2: in at rssi -70 or more (2 sightings in a
 * row), out at -85 or less (2 in a row); one beacon in enters it, both out leave it.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggeringTest {

    /**
     * Only ids are given, because the trigger configs refer to beacons by these ids through
     * balise_id.
     */
    private static final String BEACONS = "[{\"id\":\"b1\"},{\"id\":\"b2\"}]";

    private static Triggering triggering(String idTours) {
        // This is the common start of each beacon config; the string below closes it with the
        // beacon id.
        String config = "{\"rssi_in\":-70,\"rssi_in_count\":2,\"rssi_out\":-85,\"rssi_out_count\":2,\"balise_id\":";
        // nbMinBeaconConsiderOutOfRange 2 means both b1 and b2 must be out before hall is left.
        // idTours is spliced in as raw JSON, so callers pass null or an array.
        String json = "[{\"idZone\":\"hall\",\"nbMinBeaconConsiderInRange\":1,\"nbMinBeaconConsiderOutOfRange\":2,"
                + "\"idTours\":" + idTours + ",\"configBeacons\":[" + config + "\"b1\"}," + config + "\"b2\"}]}]";
        Gson gson = new Gson();
        List<Beacon> beacons = gson.fromJson(BEACONS, new TypeToken<List<Beacon>>() {}.getType());
        Trigger trigger = ((List<Trigger>) gson.fromJson(json, new TypeToken<List<Trigger>>() {}.getType())).get(0);
        ScanTrigger scanTrigger = new ScanTrigger(trigger, beacons);
        HashMap<String, List<ScanTrigger>> map = new HashMap<>();
        // The same ScanTrigger instance is listed under both ids, so sightings of b1 and b2 update
        // one shared state.
        map.put("b1", new ArrayList<>(List.of(scanTrigger)));
        map.put("b2", new ArrayList<>(List.of(scanTrigger)));
        return new Triggering(RuntimeEnvironment.getApplication(), map);
    }

    private static void assertAction(List<Triggering.TriggerAction> actions, BleScan.ACTION action) {
        // Exactly one action is expected, and it must be for hall.
        assertEquals(1, actions.size());
        assertEquals("hall", actions.get(0).zoneId);
        assertEquals(action, actions.get(0).action);
    }

    @Test
    public void entersOnceAfterEnoughStrongSightingsUntilTheZoneIsLeft() {
        Triggering triggering = triggering("null");
        // The first sighting at -60 is 1 of the 2 needed, so no action comes back.
        assertTrue(triggering.processBeacon("b1", -60, null).isEmpty());
        assertAction(triggering.processBeacon("b1", -60, null), BleScan.ACTION.ENTERING_AREA);
        // Once hall is marked entered, further strong sightings produce no second ENTERING_AREA.
        triggering.setTriggersTriggeredForZoneId("hall");
        assertTrue(triggering.processBeacon("b1", -60, null).isEmpty());
        // A beacon id missing from the map yields an empty list.
        assertTrue(triggering.processBeacon("unknown", -60, null).isEmpty());

        // Left: entering again takes the full count of new sightings.
        triggering.clearTriggersTriggeredForZoneId("hall");
        assertTrue(triggering.processBeacon("b1", -60, null).isEmpty());
        assertAction(triggering.processBeacon("b1", -60, null), BleScan.ACTION.ENTERING_AREA);
    }

    @Test
    public void leavesAnEnteredZoneOnceEnoughBeaconsAreOutOfRange() {
        // Weak sightings of a zone that was never entered give no LEAVING_AREA, even after three
        // rounds from both beacons.
        Triggering notEntered = triggering("null");
        for (int i = 0; i < 3; i++) {
            assertTrue(notEntered.processBeacon("b1", -90, null).isEmpty());
            assertTrue(notEntered.processBeacon("b2", -90, null).isEmpty());
        }

        Triggering triggering = triggering("null");
        triggering.processBeacon("b1", -60, null);
        assertAction(triggering.processBeacon("b1", -60, null), BleScan.ACTION.ENTERING_AREA);
        triggering.setTriggersTriggeredForZoneId("hall");

        // This is 1 of b1's 2 out sightings; the -78 sighting below does not reset the count, so
        // the next -90 completes it.
        assertTrue(triggering.processBeacon("b1", -90, null).isEmpty());
        // Between rssi_out and rssi_in a sighting counts for neither side.
        assertTrue(triggering.processBeacon("b1", -78, null).isEmpty());
        // b1 is out of range: one of the two beacons needed.
        assertTrue(triggering.processBeacon("b1", -90, null).isEmpty());
        // b2 needs its own 2 out sightings, so its first one gives nothing.
        assertTrue(triggering.processBeacon("b2", -90, null).isEmpty());
        // With both beacons out, nbMinBeaconConsiderOutOfRange 2 is met.
        assertAction(triggering.processBeacon("b2", -90, null), BleScan.ACTION.LEAVING_AREA);
    }

    @Test
    public void aTriggerOfOtherToursIsIgnored() {
        // The trigger is limited to tour-1.
        Triggering triggering = triggering("[\"tour-1\"]");
        // Sightings during tour-2 are dropped.
        assertTrue(triggering.processBeacon("b1", -60, "tour-2").isEmpty());
        assertTrue(triggering.processBeacon("b1", -60, "tour-2").isEmpty());
        // A null tour id does not match a trigger that names tours, and the next lines show that
        // this sighting was not counted either.
        assertTrue(triggering.processBeacon("b1", -60, null).isEmpty());
        // Sightings during another tour did not count.
        assertTrue(triggering.processBeacon("b1", -60, "tour-1").isEmpty());
        assertAction(triggering.processBeacon("b1", -60, "tour-1"), BleScan.ACTION.ENTERING_AREA);
    }
}
