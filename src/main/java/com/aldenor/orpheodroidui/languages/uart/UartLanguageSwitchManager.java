/*
 * Turns UART route commands into language and tour switches. start loads UartConfig, starts a
 * UartReceiver with this object as its callback, and tracks the foreground activity through
 * lifecycle callbacks. onForceRoute maps a route ID to an app, locale and tour, saves the app ID,
 * records the route as pending and restarts at BootActivity. When LanguagesActivity next starts,
 * the pending route opens UartLanguageSwitchActivity, and that activity's start clears the pending
 * route.
 */
package com.aldenor.orpheodroidui.languages.uart;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.AppId;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.AppLifecycleHandler;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;

import fr.brateria.uartreceiver.UartReceiver;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class UartLanguageSwitchManager extends UartReceiver.DefaultUartCallback {
    private static final String LOG_TAG = UartLanguageSwitchManager.class.getSimpleName();

    private final BrateriaApplication application;
    /**
     * Last started activity; onForceRoute restarts the task from it.
     */
    private Activity currentActivity;
    /**
     * Set in onForceRoute, read by onLanguageScreen, cleared when the switch screen starts; while
     * set, the same route ID is ignored, so repeated commands don't restart again.
     */
    private Integer pendingRouteID;
    private UartConfig config;

    public UartLanguageSwitchManager(BrateriaApplication application) {
        this.application = application;
    }

    public void start() {
        try {
            // If the config can't be read it stays null, and no route will be found for any
            // command.
            config = UartConfig.load(application);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to read config", e);
        }

        UartReceiver uartReceiver = new UartReceiver(application, this, application.getResources().getBoolean(R.bool.uart_bind_service));
        uartReceiver.start();

        application.registerActivityLifecycleCallbacks(new AppLifecycleHandler() {
            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
                if (activity instanceof LanguagesActivity) {
                    onLanguageScreen();
                } else if (activity instanceof UartLanguageSwitchActivity) {
                    onSwitchScreen();
                }
            }
        });
    }

    @Override
    public void onForceRoute(int direction, int routeID) {
        RouteInfo info = getRouteInfo(routeID);
        if (info == null) {
            Log.w(LOG_TAG, "Failed to find info for routeID " + routeID);
            return;
        }
        final String appID = info.appId;
        final String locale = info.locale;
        final String tourId = info.tourId;
        Log.i(LOG_TAG, "onForceRoute(" + routeID + ") => appId=" + info.appId + ", locale=" + info.locale + ", tourRefId = " + info.tourId);

        // A route for the already selected app is dropped while TourMLManager has not loaded that
        // app yet.
        if (Objects.equals(appID, AppId.getApplicationID(application)) && TourMLManager.getInstance().getCurrentApplication() == null) {
            Log.i(LOG_TAG, "onForceRoute: application not loaded yet (" + appID + " VS " + AppId.getApplicationID(application) + ")");
            return;
        }
        // Objects.equals compares the boxed value; a null pending route never matches.
        if (Objects.equals(pendingRouteID, routeID)) {
            Log.i(LOG_TAG, "onForceRoute: routeID is equal to pendingRouteID => ignore");
            return;
        }

        Log.i(LOG_TAG, "onForceRoute: set appId=" + appID + ", locale=" + locale + ", tourRefId=" + tourId + " and restart app");
        playBeep();
        AppId.saveApplicationID(application, appID);
        // Set before the restart so onLanguageScreen finds it when LanguagesActivity starts.
        pendingRouteID = routeID;
        ActivityUtils.startActivityClearTask(currentActivity, new Intent(application, BootActivity.class));
    }

    private void onLanguageScreen() {
        if (pendingRouteID != null) {
            Log.i(LOG_TAG, "onLanguageScreen: pending locale => start switch screen");
            RouteInfo info = getRouteInfo(pendingRouteID);
            UartLanguageSwitchActivity.startActivity(application, info.locale, info.tourId);
        }
    }

    private void onSwitchScreen() {
        Log.d(LOG_TAG, "onSwitchScreen()");
        pendingRouteID = null;
    }

    /**
     * Returns the first app, language and tour entry whose number equals routeID. Example: {"a":
     * {"fr": {"default": 3, "t1": 4}}} gives route 4 => ("a", "fr", "t1-fr") and route 3 => ("a",
     * "fr", null). Returns null without a config or match.
     */
    private RouteInfo getRouteInfo(int routeID) {
        if (config == null) {
            return null;
        }
        for (Map.Entry<String, UartAppConfig> appEntry: config.apps.entrySet()) {
            for (Map.Entry<String, Map<String, Integer>> languageEntry: appEntry.getValue().languages.entrySet()) {
                for (Map.Entry<String, Integer> tourEntry: languageEntry.getValue().entrySet()) {
                    if (tourEntry.getValue() == routeID) {
                        // The "default" key means no specific tour for this language
                        final String tourId;
                        if ("default".equals(tourEntry.getKey())) {
                            tourId = null;
                        } else {
                            tourId = tourEntry.getKey() + "-" + languageEntry.getKey();
                        }
                        return new RouteInfo(appEntry.getKey(), languageEntry.getKey(), tourId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Plays the raw beep on the notification stream; the player releases itself when done, and a
     * read failure only logs.
     */
    private void playBeep() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        try {
            AssetFileDescriptor descriptor = application.getResources().openRawResourceFd(R.raw.beep);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.prepare();
            player.start();
            player.setOnCompletionListener(mediaPlayer -> mediaPlayer.release());
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to play beep", e);
        }
    }

    /**
     * Result of getRouteInfo; a null tourId lets the switch screen choose the tour.
     */
    private static class RouteInfo {
        final String appId;
        final String locale;
        final String tourId;

        public RouteInfo(String appId, String locale, String tourId) {
            this.appId = appId;
            this.locale = locale;
            this.tourId = tourId;
        }
    }
}
