/*
 * Drives a Robolectric-built BleScanService through two strong and then two weak sightings of one
 * beacon, and checks the zone broadcasts it sends. The test loads zones, beacons and triggers from
 * JSON with Gson and hands them to the service. It enables the shadow Bluetooth adapter, starts a
 * scan, and takes the ScanCallback that startScan registered so that ScanResults built by sighting
 * can be fed to it directly. The service applies actions on its own timer thread, so zoneEvents
 * polls the broadcast intents until the expected events arrive.
 */
package com.aldenor.blesdk.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.Zone;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleScanServiceTest {

    /**
     * The beacon UUID appears both in the advertisement bytes and in the beacon JSON, and it must
     * be the same in both for a sighting to match beacon b1.
     */
    private static final String UUID = "EBEFD083-70A2-47C8-9837-E7B5634DF524";

    /** An iBeacon advertisement of UUID, major 1, minor 2. */
    private static ScanResult sighting(BluetoothAdapter adapter, int rssi) {
        byte[] bytes = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, bytes, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte, so the 32 digits of the UUID fill bytes 9
            // to 24, right after the header.
            bytes[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Bytes 25 and 27 stay zero and only these two are set, which gives the major 1 and minor
        // 2 that the beacon JSON expects.
        bytes[26] = 1;
        bytes[28] = 2;
        // The last argument is the timestamp, and rssi is the only value that changes between
        // calls.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes), rssi, 0);
    }

    /** The zone events broadcast so far, as "ACTION zoneId". */
    private static List<String> zoneEvents(int expected) throws InterruptedException {
        List<String> events = new ArrayList<>();
        // The service applies an action from its ping-pong timer thread.
        for (int wait = 0; wait < 50 && events.size() < expected; wait++) {
            Thread.sleep(50);
            // The list is rebuilt each round because getBroadcastIntents returns every broadcast
            // sent so far, not only the new ones.
            events.clear();
            // The list is copied before iterating, since the timer thread may add broadcasts in
            // the meantime.
            for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
                String action = intent.getStringExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION);
                // Only intents that carry a zone id count as zone events; other broadcasts are
                // skipped.
                if (intent.hasExtra(BleScan.INTENT_EXTRA_TRIGGER_ID)) {
                    events.add(action + " " + intent.getStringExtra(BleScan.INTENT_EXTRA_TRIGGER_ID));
                }
            }
        }
        return events;
    }

    @Test
    public void beaconSightingsEnterAndLeaveTheZoneAndItsParents() throws Exception {
        Gson gson = new Gson();
        List<Zone> zones = gson.fromJson("[{\"id\":\"site\",\"title\":\"Site\"},{\"id\":\"hall\",\"idParent\":\"site\",\"title\":\"Hall\"}]",
                new TypeToken<List<Zone>>() {}.getType());
        List<Beacon> beacons = gson.fromJson("[{\"id\":\"b1\",\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":2}]",
                new TypeToken<List<Beacon>>() {}.getType());
        // Zone hall is entered after 2 sightings at -70 or stronger and left after 2 at -85 or
        // weaker, and one beacon is enough either way.
        List<Trigger> triggers = gson.fromJson("[{\"idZone\":\"hall\",\"nbMinBeaconConsiderInRange\":1,\"nbMinBeaconConsiderOutOfRange\":1,"
                        + "\"configBeacons\":[{\"balise_id\":\"b1\",\"rssi_in\":-70,\"rssi_in_count\":2,\"rssi_out\":-85,\"rssi_out_count\":2}]}]",
                new TypeToken<List<Trigger>>() {}.getType());

        ServiceController<BleScanService> controller = Robolectric.buildService(BleScanService.class).create();
        BleScanService service = controller.get();
        service.setData(zones, beacons, triggers, new HashMap<>(), new HashMap<>());
        service.setTimeoutPingPong(0);
        BluetoothAdapter adapter = ((BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        service.startScan(new BleScanServiceCallBack() {
            public void onSuccessStartScan() {}
            public void onErrorStartScan(String message) {}
            public void onScanServiceDestroyed() {}
            public void onScanServiceTimedOut() {}
        }, ScanSettings.SCAN_MODE_LOW_LATENCY);
        // Taking the registered callback lets the test inject sightings without any real radio.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // Two sightings at -60, above rssi_in -70, meet rssi_in_count 2, so hall is entered, and
        // its parent site is reported just before it.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(adapter, -60));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(adapter, -60));
        assertEquals(List.of("ENTERING_AREA site", "ENTERING_AREA hall"), zoneEvents(2));
        // The current zone is hall, the child, not its parent site.
        assertEquals("hall", service.getCurrentZoneId());

        // Two sightings at -90, below rssi_out -85, meet rssi_out_count 2 and leave hall; site
        // stays entered, so the current zone falls back to it.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(adapter, -90));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(adapter, -90));
        assertEquals(List.of("ENTERING_AREA site", "ENTERING_AREA hall", "LEAVING_AREA hall"), zoneEvents(3));
        assertEquals("site", service.getCurrentZoneId());
        controller.destroy();
    }
}
