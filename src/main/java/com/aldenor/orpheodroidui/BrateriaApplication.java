/*
 * Application subclass that, at process start, applies deployment switches read from boolean,
 * integer and string resources. On the visioguide variant it hides the status bar, picks an audio
 * route, sets the screen-off timeout and clears analytics and favorites. It starts the UART
 * listeners, the Bluetooth alarm registration and the triggering foreground service, and builds
 * the logging pipeline. It also holds process-wide state that other code reads through static
 * fields or instance getters: played-stop sets, debug flags, the current language, locale and user
 * location, and one shared toast. The in-app locale is reapplied on each configuration change, and
 * isApplicationVisible works only after onCreate has created the lifecycle handler.
 */
package com.aldenor.orpheodroidui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidui.alarm.AlarmBleReceiver;
import com.aldenor.orpheodroidui.languages.uart.UartLanguageSwitchManager;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.presenters.FavoritePresenter;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.AudioOutputUtils;

import fr.brateria.uartreceiver.UartReceiver;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrateriaApplication extends MultiDexApplication implements CameraXConfig.Provider {

   /*===========================================================================
                                    VARIABLES
    ===========================================================================*/

    private static final Logger LOG = LoggerFactory.getLogger(BrateriaApplication.class);

    /**
     * Process-wide debug switches with no setter here; BrateriaTextView reads isDebugFontEnabled
     * to replace its text with font-size details.
     */
    public static boolean isDebugFontEnabled, isDebugGpsEnabled;

    public static String SHARED_PREF_FILE = "sharedPref.db";

    // Stop Ids already triggered to play the Stop Intro
    public static Set<String> alreadyPlayedIntroStopIds = new HashSet<String>();
    // Stop Ids already triggered to play the Stop Audio/Video
    public static Set<String> alreadyPlayedStopIds = new HashSet<String>();

    /**
     * Current speaker-forcing state; toggleForceSpeaker flips it, and false routes audio to the
     * headset.
     */
    private boolean forceSpeakerEnabled = false;
    /**
     * Cached location, set by the forced-location option or setLocation, otherwise filled by the
     * first getLocation call that finds a last known fix.
     */
    private Location userLocation = null;
    /**
     * Null until setLanguage or the first getLanguage call, which creates a default from the
     * system locale.
     */
    private Language language;
    private AppLifecycleHandler appLifecycleHandler;
    /**
     * One toast shared by the whole process, so each showToast call cancels the previous toast
     * instead of queuing behind it.
     */
    private static Toast toast;
    /**
     * Set by updateLocaleLanguage; while null there is no override and onConfigurationChanged
     * leaves the incoming configuration alone.
     */
    private Locale locale = null;

    /*===========================================================================
                                     CALLBACK
    ===========================================================================*/

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the in-app locale over the new configuration, since a configuration change
        // would otherwise bring back the incoming configuration's locale.
        if (locale != null) {
            // Works on a copy so the framework's configuration object is not modified.
            Configuration config = new Configuration(newConfig);
            config.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Force SD Card reload
        try {
            // Any exception is swallowed so a refused broadcast cannot abort startup.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        } catch(Exception e) {
        }

        // Status Bar
        if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_status_bar)) {
            LOG.debug("Disable Status Bar by reflection");
            try {
                // StatusBarManager is reached by reflection on the "statusbar" system service; any
                // failure is only printed and the status bar stays as it is.
                final Object statusBarService = this.getSystemService("statusbar");

                final Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                final Method disableStatusBar = statusbarManager.getMethod("disable", int.class);
                disableStatusBar.setAccessible(true);
                disableStatusBar.invoke(statusBarService, 31522816);

                LOG.debug("Status Bar Disabled");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Force Speaker Output
        if (VisioguideManager.isVisioguide(this)){
            // Only the first enabled option among speaker, earpiece and headset is applied, in
            // that order; if none is set the routing is left unchanged.
            if ((getResources().getBoolean(R.bool.visio_force_use_speaker_at_start))) {
                // Force Use Speaker
                forceSpeaker(true);
            } else if (getResources().getBoolean(R.bool.visio_force_use_earpiece_at_start)) {
                // Force Use Earpiece
                AudioOutputUtils.forceUseEarpiece(this);
            } else if (getResources().getBoolean(R.bool.visio_force_use_headset)) {
                // Force Use HeadPhone
                AudioOutputUtils.forceUseHeadset(this);
            }
        }

        // Screen Lock Timeout
        if (VisioguideManager.isVisioguide(this)) {
            int value = getResources().getInteger(R.integer.visio_screen_lock_timeout);
            // Only these millisecond timeouts (15 s up to 30 min) or -1 are written; any other
            // configured value leaves the system setting untouched.
            if (value == 15000 || value == 30000 ||
                    value == 60000 || value == 120000 ||
                    value == 300000 || value == 600000 || value == 1800000 ||
                    value == -1) {
                try {
                    // Writing system settings needs the WRITE_SETTINGS grant; without it the call
                    // throws and only a warning toast is shown.
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, value);
                } catch (Exception e) {
                    Toast.makeText(this, "Warning: You should allows app to WRITE_SETTINGS", Toast.LENGTH_LONG).show();
                }
            }
        }

        // UART Language Switching
        if (getResources().getBoolean(R.bool.uart) || getResources().getBoolean(R.bool.uart_languages)) {
            // Runs when either the general uart flag or the language flag is set, so the general
            // flag turns on both UART features.
            LOG.info("Initializing UART language switching");
            final UartLanguageSwitchManager uartLanguageSwitchManager = new UartLanguageSwitchManager(this);
            uartLanguageSwitchManager.start();
        }

        // UART jack detect & alarm
        if (getResources().getBoolean(R.bool.uart) || getResources().getBoolean(R.bool.uart_jack_detect)) {
            LOG.info("Initializing UART jack detect & alarm");
            // Maps UART alarm and jack events to the alarm screen and audio routing; the last
            // constructor argument comes from uart_bind_service.
            final UartReceiver uartReceiver = new UartReceiver(this, new UartReceiver.DefaultUartCallback() {
                @Override
                public void onAlarmStart(int durationInMs) {
                    final boolean hideAlarmActivity = BrateriaApplication.this.getResources().getBoolean(R.bool.touchemm);
                    // With touchemm set the alarm screen is never opened for UART alarms;
                    // durationInMs is not used here.
                    if (hideAlarmActivity) {
                        return;
                    }
                    final Intent intent = new Intent(BrateriaApplication.this, AlarmActivity.class);
                    // NEW_TASK is needed to start an activity from the application context;
                    // SINGLE_TOP with CLEAR_TOP reuses an open alarm screen instead of stacking
                    // another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    BrateriaApplication.this.startActivity(intent);}

                @Override
                public void onJackConnected() {
                    AudioOutputUtils.forceUseHeadset(BrateriaApplication.this);
                }

                @Override
                public void onJackDisconnected() {
                    // Unplugging falls back to the speaker only when the speaker-at-start option
                    // is on; otherwise it goes to the earpiece, even if the earpiece option is
                    // off.
                    if (BrateriaApplication.this.getResources().getBoolean(R.bool.visio_force_use_speaker_at_start)) {
                        AudioOutputUtils.forceUseSpeaker(BrateriaApplication.this);
                    } else {
                        AudioOutputUtils.forceUseEarpiece(BrateriaApplication.this);
                    }
                }
            }, getResources().getBoolean(R.bool.uart_bind_service));
            uartReceiver.start();
        }

        // Setup Logback
        configureLogback();

        // Force User Location
        if (getResources().getBoolean(R.bool.gps_force_location)) {
            final Location location = new Location("gps_force_location");
            // Parsing happens here, so a coordinate string that is not a number throws
            // NumberFormatException out of onCreate.
            double lat = Double.parseDouble(getResources().getString(R.string.gps_force_latitude));
            double lng = Double.parseDouble(getResources().getString(R.string.gps_force_longitude));
            double alt = Double.parseDouble(getResources().getString(R.string.gps_force_altitude));
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAltitude(alt);
            // Stored in userLocation; getLocation never replaces it because it skips the platform
            // lookup while gps_force_location is set.
            this.setLocation(location);
        }

        // register bluetooth receiver
        AlarmBleReceiver.getInstance().register(this);

        // A refused start is only logged, so the rest of onCreate still runs.
        startForegroundService();
        // Register to detect application lifecycle
        appLifecycleHandler = new AppLifecycleHandler();
        // One handler receives both activity and component callbacks; isApplicationVisible
        // delegates to it.
        registerActivityLifecycleCallbacks(appLifecycleHandler);
        registerComponentCallbacks(appLifecycleHandler);

        // Registered as exported so orpheodroid.KILL may arrive from another process; on receipt
        // the triggering service is stopped, then System.exit ends the process.
        ContextCompat.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stop triggering service
                Intent stopTriggeringService = new Intent(BrateriaApplication.this, TriggeringService.class);
                BrateriaApplication.this.stopService(stopTriggeringService);
                // java force quit!
                System.exit(0);
            }
        }, new IntentFilter("orpheodroid.KILL"), ContextCompat.RECEIVER_EXPORTED);

        // On the visioguide variant analytics data and favorites are cleared at every process
        // start, so nothing carries over from a previous run.
        if (VisioguideManager.isVisioguide(this)) {
            // Reset Firebase Analytic datas
            FirebaseAnalytics.getInstance(this).resetAnalyticsData();
            // reset favorites
            (new FavoritePresenter(this)).reset();
        }
        FontSize.init(this);

        // Forces the light theme for the whole app regardless of the system night setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Enable WebView debugging for debuggable builds
        final boolean isDebuggableApp = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // WebView content debugging is switched on only when the build is debuggable.
        if (isDebuggableApp) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Sets lang as the default locale and the base resources' locale and remembers it for
     * onConfigurationChanged; an empty code, or one the resources already use, changes nothing,
     * e.g. calling with "fr" twice updates only once. Layout direction follows the locale, so a
     * right-to-left language flips layouts.
     */
    public void updateLocaleLanguage(String lang) {
        Resources res = getBaseContext().getResources();
        // This is the resources' own configuration, changed in place before updateConfiguration
        // applies it.
        Configuration config = res.getConfiguration();
        if (!lang.isEmpty() && !config.locale.getLanguage().equals(lang)) {
            locale = new Locale.Builder().setLanguage(lang).build();
            Locale.setDefault(locale);
            config.locale = locale;
            config.setLayoutDirection(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * Reapplies the language saved by setLanguage; does nothing before one is set, and unlike
     * getLanguage never creates a default.
     */
    public void refreshDefaultLocale() {
        if (language == null) {
            return;
        }
        updateLocaleLanguage(language.getLang());
    }

    /**
     * Null until updateLocaleLanguage has switched the language at least once.
     */
    public Locale getLocale() {
        return locale;
    }


    /**
     * Shows a one-button alert; the context must be able to host a dialog, such as an Activity,
     * otherwise show throws and the exception is only printed.
     */
    public static void displayMessage(Context context, String title, String message) {

        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Callable from any thread: the work is posted to the main looper, where the previous toast is
     * cancelled so rapid calls show only the latest text.
     */
    public static void showToast(final Context context, final String text) {
        (new Handler(context.getMainLooper())).post(() -> {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.show();
        });
    }



    /*===========================================================================
                                     METHODS
    ===========================================================================*/

    private void configureLogback() {
        // Rebuilds Logback from scratch with a root-logger file appender keeping DEBUG and above
        // in daily files named log.<date>.txt, seven days kept. Messages logged earlier in
        // onCreate went through whatever configuration existed before this reset.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Clearing the context first discards existing appenders so output is not duplicated.
        loggerContext.reset();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.start();

        ThresholdFilter thresholdFilter = new ThresholdFilter();
        // The DEBUG threshold drops only TRACE events from the file.
        thresholdFilter.setLevel(Level.DEBUG.levelStr);
        thresholdFilter.start();

        // Setup appender to log into a file
        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.addFilter(thresholdFilter);
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(loggerContext);

        // Setup rolling policy of the log file
        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy<>();
        // log_destination picks the folder, matched ignoring case: ROOT is external storage, APP
        // the data directory from ApplicationIntentFeatures, NONE an empty prefix giving
        // /log.%d.txt.
        String logDestination = getResources().getString(R.string.log_destination);

        String path = null;
        if (logDestination.equalsIgnoreCase("ROOT")) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else if (logDestination.equalsIgnoreCase("APP")) {
            path = ApplicationIntentFeatures.instance.getDataDir();
        }
        else if (logDestination.equalsIgnoreCase("NONE")) {
            path = "";
        }

        // Example: with ROOT and external storage at /sdcard, the file becomes
        // /sdcard/log.<yyyy-MM-dd>.txt.
        rollingPolicy.setFileNamePattern(path + "/log.%d.txt");
        // Keeps seven rolled periods; with the daily date pattern that is a week of files.
        rollingPolicy.setMaxHistory(7);
        // The policy needs its parent and context and must be started before it is handed to the
        // appender, which is started last.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.start();
        rollingFileAppender.setRollingPolicy(rollingPolicy);

        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.start();

        PatternLayoutEncoder logcatTagPattern = new PatternLayoutEncoder();
        logcatTagPattern.setContext(loggerContext);
        logcatTagPattern.setPattern("[%thread] %msg%n");
        logcatTagPattern.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(loggerContext);
        logcatAppender.setEncoder(logcatTagPattern);
        logcatAppender.start();

        // add the file appender to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(rollingFileAppender);
    }

    /**
     * Starts the TriggeringService as a foreground service.
     */
    private void startForegroundService() {
        // The platform can refuse the start with IllegalStateException; it is logged and startup
        // continues without the service.
        try {
            ContextCompat.startForegroundService(
                    this,
                    new Intent(this, TriggeringService.class));
        } catch (IllegalStateException e) {
            Log.e("BrateriaApplication", "Exception starting TriggeringService as foreground service", e);
        }
    }

    /**
     * False routes to the headset rather than restoring an earlier route.
     */
    private void forceSpeaker(boolean enabled) {
        forceSpeakerEnabled = enabled;
        if (forceSpeakerEnabled) {
            AudioOutputUtils.forceUseSpeaker(this);
        } else {
            AudioOutputUtils.forceUseHeadset(this);
        }
    }

    /**
     * Flips and applies the stored state; since it starts false, the first call routes to the
     * speaker.
     */
    public void toggleForceSpeaker() {
        forceSpeakerEnabled = !forceSpeakerEnabled;
        forceSpeaker(forceSpeakerEnabled);
    }

    public void setPluggedPower(boolean isPlugged) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LOG.debug("onLowMemory");
    }

    public Location getLocation() {
        // Queries the platform only while nothing is cached and no forced location is configured;
        // the GPS fix is preferred, the passive provider's is the fallback, and if both are null a
        // later call tries again. Exceptions, such as a missing location permission, are printed
        // and the cached value is returned.
        if (userLocation == null && !getApplicationContext().getResources().getBoolean(R.bool.gps_force_location)) {
            try {
                final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (null != locationManager) {
                    Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // Get last known location precise
                    if (gpsLocation != null) {
                        userLocation = gpsLocation;
                    } else {
                        userLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return userLocation;
    }

    /**
     * Only stores the language; call refreshDefaultLocale to apply it to resources.
     */
    public void setLanguage(Language _language) {
        language = _language;
    }

    public Language getLanguage() {
        // The default is created once from the system locale and kept, so later system locale
        // changes are not reflected.
        if (language == null) {
            language = new Language();
            language.setLang(Locale.getDefault().getLanguage());
        }
        return language;
    }

    public void setLocation(Location _location) {
        userLocation = _location;
    }

    public boolean isApplicationVisible() {
        return appLifecycleHandler.isApplicationVisible();
    }

    @Override
    public CameraXConfig getCameraXConfig() {
        // CameraX reads this when it initialises; limiting it to the back camera stops it probing
        // the others, and camera logging is reduced to errors.
        return CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                .setAvailableCamerasLimiter(CameraSelector.DEFAULT_BACK_CAMERA)
                .setMinimumLoggingLevel(Log.ERROR)
                .build();
    }

} // End of class
