/*
 * Checks what the triggering service tells its observers when each source reports: a UART track, a
 * GPS fix, a BLE beacon reading, an infrared code, the alarm setting, and a kill broadcast. Each
 * test builds a tour with the helpers shared from ShouldTriggerRulesTest and plays it on the
 * service. It then feeds device events through the Host, or calls a triggering manager directly,
 * and compares the "in" and "out" lines recorded by the observer registered in the set-up. The
 * events list keeps every line of a test in order, so the later assertions repeat the earlier
 * entries.
 */
package com.aldenor.orpheodroidui.triggering;

import static com.aldenor.orpheodroidui.triggering.ShouldTriggerRulesTest.play;
import static com.aldenor.orpheodroidui.triggering.ShouldTriggerRulesTest.property;
import static com.aldenor.orpheodroidui.triggering.ShouldTriggerRulesTest.stop;
import static com.aldenor.orpheodroidui.triggering.ShouldTriggerRulesTest.tour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.aldenor.orpheodroidcontroller.managers.bluetooth.BleScanManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.alarm.AlarmBleReceiver;
import com.aldenor.orpheodroidui.triggering.manager.InfraredTriggeringManager;
import com.aldenor.orpheodroidui.triggering.manager.ble.BleTriggeringManager;
import com.aldenor.orpheodroidui.triggering.observers.ITriggeringServiceObserver;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.go.selrivia.iha.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What each source hands the triggering service started with the application: the device feeds
 * of the host (a GPS fix, a beacon seen by the scan, a UART track) and the infrared codes of the
 * native receiver, and the enter and exit events that reach the observers.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerSourcesTest {

    private Host host;
    private TriggeringService service;
    private TriggeringService.TriggeringBinder binder;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The service is bound with a null intent; the returned binder is the one the observer and
        // the permission call go through.
        service = host.service(TriggeringService.class);
        binder = (TriggeringService.TriggeringBinder) service.onBind(null);
        // Each entry and exit becomes an "in" or "out" line with the stop's id, so whole sequences
        // can be compared as lists.
        binder.registerObserver(new ITriggeringServiceObserver() {
            @Override
            public boolean triggerStop(Trigger trigger) {
                events.add("in " + trigger.stop.getId());
                return false;
            }

            @Override
            public void exitTrigger(Trigger trigger) {
                events.add("out " + trigger.stop.getId());
            }
        });
    }

    /** Feeds the device's events, a few seconds apart. */
    private void feed(String... feeds) {
        for (String feed : feeds) {
            assertTrue(feed, host.tap(feed));
            // Two seconds of looper time after each event let the delayed callbacks of that event
            // run before the next one arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    @Test
    public void aUartTrackTriggersTheStopOfItsKeycode() throws Exception {
        play(service, tour("", stop(1, "Poi HTML"), stop(2, "Poi HTML")));
        // No stop has keycode 7, so the second track adds no event.
        feed("uart=2", "uart=7");
        assertEquals(List.of("in s2"), events);
    }

    @Test
    public void aPositionEntersTheInnerCircleOfAStopAndLeavesPastItsOuterCircle() throws Exception {
        play(service, tour("", stop(1, "Poi HTML", property("geoposition_latitude", 35), property("geoposition_longitude", 135))));
        // The permission is granted and the binder told about it before any fix is fed, so the
        // fixes that follow reach the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        binder.onPermissionGranted();

        // 30 m away: between the circles (20 m and 40 m); 100 m away: out
        feed("location=35.00027,135", "location=35,135", "location=35.00001,135", "location=35.00027,135", "location=35.0009,135", "location=35,135");
        assertEquals(List.of("in s1", "out s1", "in s1"), events);
    }

    @Test
    public void theBeaconScanEntersAStopAfterTwoStrongReadingsAndLeavesItAfterTwoWeakOnes() throws Exception {
        Tour tour = tour("", stop(1, "Poi HTML", property("ble_address", "aa:bb:cc:00:00:01"),
                property("ble_rssi_in", -70), property("ble_rssi_out", -85)));
        play(service, tour);
        BleTriggeringManager scan = new BleTriggeringManager(RuntimeEnvironment.getApplication(), service);
        scan.init(tour);
        BleScanManager.getInstance().addObserver(scan);
        BleScanManager.getInstance().startScan(RuntimeEnvironment.getApplication());
        try {
            String beacon = "beacon=AA:BB:CC:00:00:01,5A4BCFCE-174E-4BAC-A814-092E77F6B7E5,1,1,";
            // With rssi_in at -70 and rssi_out at -85, the second -60 enters and the third adds
            // nothing. -78 lies between the thresholds, and a single -90 is not yet enough to
            // leave.
            feed(beacon + "-60", beacon + "-60", beacon + "-60", beacon + "-78", beacon + "-90");
            assertEquals(List.of("in s1"), events);
            // The second -90 in a row leaves, then two -60 readings enter again. The stop's
            // address is written in lower case and the feed in upper case, and the stop still
            // triggers.
            feed(beacon + "-90", beacon + "-60", beacon + "-60");
            assertEquals(List.of("in s1", "out s1", "in s1"), events);
            // Bluetooth turned off by the user drops the reset that the last reading scheduled, so
            // the scan doesn't turn it on again when the user turns it off once more.
            BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
            turnBluetooth(adapter, false);
            // 31 seconds pass with Bluetooth off before it is turned on and off again, and the
            // adapter must then stay off.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            turnBluetooth(adapter, true);
            turnBluetooth(adapter, false);
            assertFalse(adapter.isEnabled());
        } finally {
            BleScanManager.getInstance().removeObserver(scan);
            BleScanManager.getInstance().stopScan(RuntimeEnvironment.getApplication());
        }
    }

    /** The user turns Bluetooth on or off: the adapter changes and says so. */
    private static void turnBluetooth(BluetoothAdapter adapter, boolean on) {
        if (on) adapter.enable(); else adapter.disable();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Runs the receivers of the state broadcast before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInfraredCodeTriggersItsStopInKeycodeOrderWhenTheTourChainsThemAndNotDuringAPause() throws Exception {
        String[] stops = {stop(1, "Poi HTML", property("keycode_ir", 11)), stop(2, "Poi HTML", property("keycode_ir", 12)),
                stop(3, "Poi HTML", property("keycode_ir", 13))};
        InfraredTriggeringManager infrared = new InfraredTriggeringManager(RuntimeEnvironment.getApplication(), service);
        Tour tour = tour(property("tour_infrared_chaining_triggering_by_keycode", true), stops);
        play(service, tour);
        infrared.init(tour);
        // With chaining on, 12 triggers s2, 11 after it is dropped, 13 triggers s3, and the final
        // 12 is dropped: each code taken is higher than the one taken before it.
        for (int code : new int[]{12, 11, 13, 12}) infrared.onNewIRTrigger(code);
        assertEquals(List.of("in s2", "in s3"), events);

        tour = tour("", stops);
        play(service, tour);
        infrared.init(tour);
        // The second tour has no chaining property, and the pause of 60000 ms keeps the following
        // code 11 from adding an event.
        infrared.pauseInfraredTriggeringDuring(60000);
        infrared.onNewIRTrigger(11);
        assertEquals(List.of("in s2", "in s3"), events);
    }

    /** An application whose alarm setting is left empty watches no alarm beacon, and its loading goes on. */
    @Test
    public void anEmptyAlarmSettingAddsNoAlarmBeacon() {
        AlarmBleReceiver.getInstance().initFromJson(RuntimeEnvironment.getApplication(), "");
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(AlarmBleReceiver.getInstance()));
    }

    @Test
    public void theKillBroadcastStopsTheTriggeringServiceAndEndsTheApp() {
        // The manager permits every check except exit, which it turns into an exception carrying
        // the exit status, so that an exit ends the broadcast here and not the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("orpheodroid.KILL"));
            shadowOf(Looper.getMainLooper()).idle();
            fail("the app goes on");
        } catch (RuntimeException exit) {
            Throwable cause = exit;
            while (!(cause instanceof SecurityException)) cause = cause.getCause();
            assertEquals("exit 0", cause.getMessage());
        } finally {
            // Removed in the finally block so that later tests run without the replaced manager.
            System.setSecurityManager(null);
        }
        // Besides exiting with status 0, the app has to have stopped the triggering service first.
        assertEquals(TriggeringService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
