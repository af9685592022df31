package com.aldenor.orpheodroidui.triggering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import jp.go.selrivia.iha.host.Host;
import jp.go.selrivia.iha.host.Servers;
import jp.go.selrivia.iha.tours.ToursActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The triggering as a visitor meets it from the start, in the castle walk of the sample content:
 * the keep and the main gate are triggered by their position, their beacon zone and their UART
 * track, each once in the tour.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggeringFromStartTest {

    /**
     * The beacon UUID with its separators: the address goes before it, and two numbers and the
     * RSSI go after.
     */
    private static final String BEACON = ",5A4BCFCE-174E-4BAC-A814-092E77F6B7E5,";

    @Rule
    public final Servers servers = new Servers();

    private static void tap(Host host, String... taps) throws Exception {
        for (String tap : taps) {
            assertTrue(tap, host.tap(tap));
            // Settling after each tap lets the work the tap starts finish before the next tap.
            host.settle();
        }
    }

    @Test
    public void aPositionABeaconAndAUartTrackOpenTheirStopsOnce() throws Exception {
        Host host = new Host();
        TriggeringService service = host.service(TriggeringService.class);
        // The service runs in the foreground from its creation, so it already holds a
        // notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(host.launch());
        tap(host, "Allow", "English", "Start", "Castle walk", "Start the tour");
        assertEquals(MenuActivity.class, host.top().getClass());

        // At the keep: its popup, a vibration, a notification; the visitor plays it
        tap(host, "location=34.8390,134.6915");
        assertEquals(TriggerPopupActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("The keep"));
        // A trigger vibrates for 500 ms.
        assertEquals(500, shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 carries the triggered stop's title.
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals("The keep", notification.extras.getString(Notification.EXTRA_TEXT));
        tap(host, "The keep");
        assertEquals(StopActivity.class, host.top().getClass());
        assertEquals("castle-keep", TourMLManager.getInstance().getCurrentStop().getId());

        // The gate's track while the keep plays: nothing
        tap(host, "uart=1");
        // The main gate's track is ignored while the keep is current.
        assertEquals(StopActivity.class, host.top().getClass());

        // The gate's beacon, its zone known from the beacon back end
        tap(host, "back", "beacon=AA:BB:CC:00:00:01" + BEACON + "1,1,-60");
        // After back the keep no longer plays, so the gate's beacon opens its popup.
        assertEquals(TriggerPopupActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("Main gate"));
        tap(host, "popup_triggering_btn_close");

        // Each stop once in this tour: neither the gate's track nor the keep's beacon again
        tap(host, "uart=1", "beacon=AA:BB:CC:00:00:02" + BEACON + "1,2,-60");
        // Both stops have played once, so both are refused and the menu stays on top.
        assertEquals(MenuActivity.class, host.top().getClass());

        // The anti-theft beacon far away, then close
        tap(host, "beacon=AA:BB:CC:00:00:99" + BEACON + "9,9,-75");
        // At -75 nothing happens, and only the close reading below opens the alarm.
        assertEquals(MenuActivity.class, host.top().getClass());
        tap(host, "beacon=AA:BB:CC:00:00:99" + BEACON + "9,9,-40");
        assertEquals(AlarmActivity.class, host.top().getClass());
    }

    // The receiver's other frames: a route of res/raw/uart_config.json, the alarm, the jack

    @Test
    public void aUartRouteSwitchesToItsLanguageAndOpensItsTour() throws Exception {
        Host host = new Host();
        assertTrue(host.launch());
        tap(host, "Allow", "English", "Start", "Castle walk", "Start the tour");

        // Route 1: Japanese, no tour given: the tour list
        tap(host, "uart=route:1");
        // Route 1 names Japanese and no tour, so the tour list opens in Japanese.
        assertEquals(ToursActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("城めぐり"));

        // Route 5: the castle walk in English (downloaded above); a route the config lacks: nothing
        tap(host, "uart=route:5", "uart=route:99");
        // Route 99 is not in the config, so route 5's tour stays open.
        assertEquals(MenuActivity.class, host.top().getClass());
        assertEquals("en", ((BrateriaApplication) RuntimeEnvironment.getApplication()).getLanguage().getLang());
        assertEquals("a3c8e1f0-5b7d-4c2e-9f14-6d8b2e7a1c35-en", TourMLManager.getInstance().getCurrentTour().getId());
    }

    @Test
    public void theUartAlarmOpensTheAlarmScreen() throws Exception {
        Host host = new Host();
        assertTrue(host.launch());
        tap(host, "uart=alarm");
        assertEquals(AlarmActivity.class, host.top().getClass());
    }

    @Test
    public void theUartJackSwitchesTheAudioOutput() throws Exception {
        Host host = new Host();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        tap(host, "uart=jack:off");
        // jack:off routes audio to the earpiece through communication mode, and jack:on returns to
        // normal mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());   // the earpiece
        tap(host, "uart=jack:on");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());   // the headset
    }
}
