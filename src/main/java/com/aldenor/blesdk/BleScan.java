/*
 * Client-facing controller for BLE beacon scanning. It binds to BleScanService, hands it zones,
 * beacons, triggers, timeouts and the cached battery and serial-number maps, and passes the
 * service's start, error, destroy and timeout events on to one caller-supplied callback. Three
 * broadcast receivers track Bluetooth, GPS-provider and Wi-Fi state. Losing Bluetooth or location
 * stops the scan and sets restartNeeded, and once both are back the scan restarts if that flag is
 * set. Accelerometer and magnetometer readings are combined into a compass heading and a flatness
 * flag published through static fields. Battery levels and serial numbers are loaded from
 * SharedPreferences at construction, posted by periodic background threads, cleared on success and
 * re-sent when Wi-Fi connects after a failure.
 */
package com.aldenor.blesdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldenor.blesdk.client.APIClient;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconBattery;
import com.aldenor.blesdk.model.BeaconSerialNumber;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.blesdk.service.BleScanServiceCallBack;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* Class managed by the client
 */
public class BleScan implements SensorEventListener {

    private final Logger LOG = LoggerFactory.getLogger(BleScan.class);

    /**
     * Public action and extra-key names for broadcast intents; this class only declares them and
     * builds no such intent itself.
     */
    public static String BROADCAST_ACTION_FILTER = "LeScanService";

    public static String INTENT_EXTRA_DEBUG_MESSAGE = "INTENT_EXTRA_DEBUG_MESSAGE";

    public static String INTENT_EXTRA_TRIGGER_ACTION = "INTENT_EXTRA_TRIGGER_ACTION";
    public static String INTENT_EXTRA_TRIGGER_ID = "INTENT_EXTRA_TRIGGER_ID";
    public static String INTENT_EXTRA_TRIGGER_NAME = "INTENT_EXTRA_TRIGGER_NAME";

    public static String INTENT_EXTRA_BEACON_UUID = "INTENT_EXTRA_BEACON_UUID";
    public static String INTENT_EXTRA_BEACON_ADDRESS = "INTENT_EXTRA_BEACON_ADDRESS";
    public static String INTENT_EXTRA_BEACON_MAJOR = "INTENT_EXTRA_BEACON_MAJOR";
    public static String INTENT_EXTRA_BEACON_MINOR = "INTENT_EXTRA_BEACON_MINOR";
    public static String INTENT_EXTRA_BEACON_ID = "INTENT_EXTRA_BEACON_ID";
    public static String INTENT_EXTRA_BEACON_RSSI = "INTENT_EXTRA_BEACON_RSSI";
    public static String INTENT_EXTRA_BEACON_BATTERY_LEVEL = "INTENT_EXTRA_BEACON_BATTERY_LEVEL";
    public static String INTENT_EXTRA_BEACON_SERIAL_NUMBER = "INTENT_EXTRA_BEACON_SERIAL_NUMBER";

    public enum ACTION {
        ENTERING_AREA,
        LEAVING_AREA,
        SITE_EXIT,
        SITE_ENTER
    }

    /**
     * Name of the private SharedPreferences file that holds the cached battery and serial-number
     * maps between runs.
     */
    public final static String SHARED_PREFS_FILE = "sharedPref.db";

    /**
     * Holds the application context rather than the caller's, so an Activity passed to the
     * constructor is not kept alive by this object.
     */
    private WeakReference<Context> contextWeakReference;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    /**
     * Latest raw sensor vectors; the two Set flags stay false until each sensor has reported once,
     * and no heading is computed before both are true.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    /**
     * Negated compass azimuth in degrees, so the value lies in (-360, 0]; it is static, so every
     * instance writes the same field.
     */
    public static float mCurrentDegree = 0f;
    /**
     * True when the absolute pitch from getOrientation is under 1 radian (about 57 degrees);
     * updated only once both sensors have reported.
     */
    public static boolean isHorizontal = false;
    private String currentTourId = null;

    /**
     * Set whenever scanning is stopped by an error, a timeout or a lost Bluetooth or location
     * state; onStateChanged restarts the scan only while it is true.
     */
    private boolean restartNeeded = false;

    /**
     * Cached radio states; onStateChanged needs both to be true before it restarts scanning.
     */
    private boolean bluetoothEnabled = false;
    private boolean locationEnabled = false;

    private BleScanService bleScanService;

    private List<Zone> mZones;
    private List<Beacon> mBeacons;
    private List<Trigger> mTriggers;

    private int mScanMode;
    private int timeoutSiteExit;
    private int timeoutPingPong;
    private int timeoutRestartScan;

    private BleScanServiceCallBack mCallBack;

    /**
     * Keyed maps shared with the service through setData; the constructor may replace them with
     * maps read from preferences, so they must be loaded before the service binds.
     */
    private HashMap<String, BeaconBattery> mBeaconBatteries = new HashMap<>();
    private HashMap<String, BeaconSerialNumber> mBeaconSerialNumbers = new HashMap<>();

    /**
     * Loop flags for the two sender threads; stopScan clears them, and each thread exits after its
     * current sleep ends.
     */
    private boolean isThreadSendBatteryLevelsRunning = true;
    /**
     * Sleep interval in milliseconds between battery-level uploads; 0 disables the upload thread
     * entirely.
     */
    private int periodSendBatteryLevels = 0; // see contructor methods
    public final static String BEACON_BATTERIES_SHARED_KEY = "beacon_batteries";
    public final static String BEACON_BATTERIES_TIMESTAMP_SHARED_KEY = "beacon_batteries_timestamp";
    private SharedPreferences mPrefs;

    /**
     * Set when a battery-level post fails, so the Wi-Fi receiver retries once on the next Wi-Fi
     * connection.
     */
    private boolean forceSendBatteryLevelsOnceInternetIsUp = false;

    private boolean isThreadSendSerialNumbersRunning = true;
    private int periodSendSerialNumbers = 0;
    public final static String BEACON_SERIAL_NUMBERS_SHARED_KEY = "beacon_serial_numbers";

    private boolean forceSendSerialNnumbersOnceInternetIsUp = false;

    public final static String LAST_TIME_BLE_SCANNED_KEY = "last_time_ble_scanned";
    /**
     * 1000 * 60 * 60 * 48 = 172,800,000 ms, which still fits in an int; cached battery samples
     * older than this are discarded at construction.
     */
    public final static int BATTERY_LEVELS_SAMPLE_EXPIRATION = 1000 * 60 * 60 * 48; // 48 hours

    /**
     * Tracks the Bluetooth adapter state; intermediate states such as turning on leave
     * bluetoothEnabled unchanged but still call onStateChanged.
     */
    private final BroadcastReceiver receiverBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) return;

            // Integer.MIN_VALUE is the fallback when the extra is absent; it matches neither case,
            // so the flag is kept as it was.
            int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

            switch (extra) {
                case BluetoothAdapter.STATE_ON:
                    LOG.debug("Bluetooth state changed to: Enabled");
                    bluetoothEnabled = true;
                    break;
                case BluetoothAdapter.STATE_OFF:
                    LOG.debug("Bluetooth state changed to: Disabled");
                    bluetoothEnabled = false;
                    break;
            }

            onStateChanged();
        }
    };

    /**
     * Re-reads the GPS provider state and calls onStateChanged only on a real change, so repeated
     * provider broadcasts do not restart or stop scanning again.
     */
    private final BroadcastReceiver receiverLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

                boolean isEnabled = isLocationEnabled(context);
                boolean isStateChanged = locationEnabled != isEnabled;

                locationEnabled = isEnabled;

                if (isStateChanged) {
                    onStateChanged();
                }
            }
        }
    };

    /**
     * Retries uploads that failed earlier, and only when a Wi-Fi network (not mobile data) reaches
     * CONNECTED.
     */
    private final BroadcastReceiver receiverWifi = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            NetworkInfo info = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        // connected
                        if(forceSendBatteryLevelsOnceInternetIsUp){
                            forceSendBatteryLevelsOnceInternetIsUp = false;
                            sendBatteryLevels();
                        } if(forceSendSerialNnumbersOnceInternetIsUp){
                            forceSendSerialNnumbersOnceInternetIsUp = false;
                            sendSerialNumbers();
                        }
                    }
                }
            }

        }
    };

    /**
     * Uses null zones, triggers and beacons, zero timeouts and periods (so no sender threads
     * start) and scan mode 2; lists can be supplied later through the setters.
     */
    public BleScan(Context context) {
        this(context, null, null, null, 0, 0, 0, 0, 0, 2);
    }

    public BleScan(Context context, List<Zone> zones, List<Trigger> triggers, List<Beacon> defaultBeacons, int timeoutSiteExit, int timeoutPingPong, int timeoutRestartScan, int periodSendBatteryLevels, int periodSendSerialNumbers, int scanMode) {

        // Only the application context is kept, so the receivers below are registered on the
        // caller's context while binding and preferences use the stored one.
        this.contextWeakReference = new WeakReference<>(context.getApplicationContext());

        this.mZones = zones;
        this.mTriggers = triggers;
        this.mBeacons = defaultBeacons;
        this.mScanMode = scanMode;

        this.timeoutSiteExit = timeoutSiteExit;
        this.timeoutPingPong = timeoutPingPong;
        this.timeoutRestartScan = timeoutRestartScan;
        this.periodSendBatteryLevels = periodSendBatteryLevels;
        this.periodSendSerialNumbers = periodSendSerialNumbers;

        // Either sensor may be null on devices without it; registerListener and unregisterListener
        // are then called with a null sensor.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Initial states are sampled here, so the receivers only need to track changes after
        // construction.
        locationEnabled = isLocationEnabled(context);
        bluetoothEnabled = isBluetoothEnabled();

        // Each registration is wrapped separately so that a failure in one does not prevent the
        // other receivers or the preference loading below.
        try {
            ContextCompat.registerReceiver(context, receiverBluetooth, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
            ContextCompat.registerReceiver(context, receiverLocation, filter, ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ContextCompat.registerReceiver(context, receiverWifi, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPrefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        String batteryLevels = mPrefs.getString(BEACON_BATTERIES_SHARED_KEY, null);
        // If no timestamp is stored, the default is 172,800,000; current epoch time minus that is
        // far more than 48 hours, so stored levels are cleared instead of loaded.
        long timestampInMillis = mPrefs.getLong(BEACON_BATTERIES_TIMESTAMP_SHARED_KEY, BATTERY_LEVELS_SAMPLE_EXPIRATION); // default value = 48 hours in milliseconds
        if (batteryLevels != null) {
            // Example: a sample stored 10 hours ago gives 36,000,000 < 172,800,000 and is
            // restored; one stored 50 hours ago gives 180,000,000 and is cleared.
            if ((System.currentTimeMillis() - timestampInMillis) < BATTERY_LEVELS_SAMPLE_EXPIRATION) {
                final Type type = new TypeToken<HashMap<String, BeaconBattery>>() {
                }.getType();
                mBeaconBatteries = new Gson().fromJson(batteryLevels, type);
            } else {
                clearBatteryLevels();
            }
        }

        // Serial numbers have no expiry check; whatever map is stored is restored as is.
        String beaconSerialNumbers = mPrefs.getString(BEACON_SERIAL_NUMBERS_SHARED_KEY, null);
        if (beaconSerialNumbers != null) {
            final Type type = new TypeToken<HashMap<String, BeaconSerialNumber>>() {
            }.getType();
            mBeaconSerialNumbers = new Gson().fromJson(beaconSerialNumbers, type);
        }
    }

    /**
     * Runs once binding completes; it copies the current settings to the service before scanning
     * starts, since values set while unbound were kept only in fields.
     */
    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LOG.info("Ble Scan Service is now connected");

            // Assumes the binder is BleScanService's ServiceBinder, so the bound service must be
            // in the same process.
            bleScanService = ((BleScanService.ServiceBinder) binder).getService();
            bleScanService.setTimeoutSiteExit(timeoutSiteExit);
            bleScanService.setTimeoutRestartScan(timeoutRestartScan);
            bleScanService.setTimeoutPingPong(timeoutPingPong);
            bleScanService.setData(mZones, mBeacons, mTriggers, mBeaconBatteries, mBeaconSerialNumbers);
            bleScanService.setCurrentTourId(currentTourId);

            // The service's events are wrapped so local restart bookkeeping runs before the client
            // callback, which may be null.
            bleScanService.startScan(new BleScanServiceCallBack() {
                @Override
                public void onSuccessStartScan() {
                    LOG.info("Scan successfully started");
                    if (mCallBack != null) {
                        mCallBack.onSuccessStartScan();
                    }
                }

                @Override
                public void onErrorStartScan(String message) {
                    LOG.error("Unable to start scan : " + message);
                    // Unbinds and stops the sensors, then restartNeeded lets the next Bluetooth or
                    // location change start the scan again.
                    stopScan();
                    restartNeeded = true;
                    if (mCallBack != null) {
                        mCallBack.onErrorStartScan(message);
                    }
                }

                @Override
                public void onScanServiceDestroyed() {
                    LOG.debug("Scan service destroyed");
                    if (mCallBack != null) {
                        mCallBack.onScanServiceDestroyed();
                    }
                }

                @Override
                public void onScanServiceTimedOut() {
                    LOG.debug("Service Scan Timeout !");
                    LOG.debug("Toogle bluetooth state, service will automatically restart when bluetooth adapter state = STATE_ON");
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    LOG.debug("Enable bluetooth...");
                    // Asks the adapter to enable; the resulting STATE_ON broadcast reaches
                    // receiverBluetooth, and with restartNeeded set, onStateChanged calls
                    // startScan again.
                    bluetoothAdapter.enable();
                    restartNeeded = true;
                    if (mCallBack != null) {
                        mCallBack.onScanServiceTimedOut();
                    }
                }

            }, mScanMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LOG.warn("Service has been disconnected");
            // Clearing the reference makes the setters and getters fall back to stored fields or
            // default return values until the next bind.
            bleScanService = null;
        }
    };

    /*
    Call this method to start the scan
     */
    public void startScan(BleScanServiceCallBack callback) {
        LOG.info("startScan()");

        // Replaces any earlier callback; a null argument means later service events are logged but
        // not forwarded.
        mCallBack = callback;

        // Sensors and binding start only with scan permissions; the sender threads below start
        // regardless of the permission result.
        if (hasBlePermissions()) {
            LOG.info("Register accelerometer/magnetometer listeners");
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);

            LOG.info("Bind service");
            // BIND_AUTO_CREATE creates the service if needed; configuration and the actual scan
            // start happen later in onServiceConnected.
            Intent intentBleScan = new Intent(contextWeakReference.get(), BleScanService.class);
            contextWeakReference.get().bindService(intentBleScan, myConnection, Context.BIND_AUTO_CREATE);
        } else {
            // mCallBack was just set to callback, so this tests the same reference that is used.
            if(mCallBack != null){
                callback.onErrorStartScan("Error BLUETOOTH and BLUETOOTH_ADMIN permissions required");
            }
        }

        // A new thread is started on each call with a non-zero period; it sleeps first, so the
        // first upload happens one full period after startScan.
        if (periodSendBatteryLevels != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isThreadSendBatteryLevelsRunning) {
                        try {
                            Thread.sleep(periodSendBatteryLevels);
                            // The upload runs while holding the map's lock, so other code
                            // synchronizing on the same map object waits until the post is queued.
                            synchronized (mBeaconBatteries) {
                                sendBatteryLevels();
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        if (periodSendSerialNumbers != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isThreadSendSerialNumbersRunning) {
                        try {
                            Thread.sleep(periodSendSerialNumbers);
                            synchronized (mBeaconSerialNumbers) {
                                sendSerialNumbers();
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * On Android 12 (API 31) and later only BLUETOOTH_SCAN is checked; earlier versions need both
     * BLUETOOTH and BLUETOOTH_ADMIN.
     */
    private boolean hasBlePermissions() {
        PackageManager pm = contextWeakReference.get().getPackageManager();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return pm.checkPermission(Manifest.permission.BLUETOOTH_SCAN, contextWeakReference.get().getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } else {
            return pm.checkPermission(Manifest.permission.BLUETOOTH, contextWeakReference.get().getPackageName()) == PackageManager.PERMISSION_GRANTED && pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, contextWeakReference.get().getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /*
    Call this method to stop the scan
     */
    public void stopScan() {
        // Safe to call when nothing is bound: unbind and unregister failures are caught and
        // printed, so this can run from error and state-change paths.
        LOG.info("stopScan()");

        try {
            LOG.debug("Unbind service...");
            contextWeakReference.get().unbindService(myConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            LOG.debug("Unregister listeners...");
            mSensorManager.unregisterListener(this, mAccelerometer);
            mSensorManager.unregisterListener(this, mMagnetometer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing the flags does not interrupt the threads; each one finishes its current sleep
        // and then does one more send before the loop condition ends it.
        isThreadSendSerialNumbersRunning = false;
        isThreadSendBatteryLevelsRunning = false;
    }

    /**
     * Called after any radio change; it starts scanning only when both radios are on and a stop or
     * error has happened, and it stops otherwise.
     */
    private void onStateChanged() {
        if (bluetoothEnabled && locationEnabled) {
            LOG.debug("State changed: Starting scan");
            if (restartNeeded) {
                restartNeeded = false;
                // Passing null drops the client's callback, so after an automatic restart service
                // events are not forwarded until startScan is called again with a callback.
                startScan(null);
            }
        } else {
            LOG.debug("State changed: Stopping scan");
            stopScan();
            // Set after stopScan so the following return of both radios triggers a restart.
            restartNeeded = true;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensors are matched by identity against the two registered default sensors, and event
        // values are copied into the cached arrays.
        if (event.sensor == mAccelerometer) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor == mMagnetometer) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }
        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);
            // getOrientation gives azimuth in radians within about [-π, π]; adding 360 and taking
            // modulo maps it to [0, 360), so -90° becomes 270° and mCurrentDegree becomes -270.
            float azimuthInDegrees = (float) (Math.toDegrees(mOrientation[0])+360)%360;
            mCurrentDegree = -azimuthInDegrees;

            isHorizontal = false;
            if(Math.abs(mOrientation[1]) < 1) {
                isHorizontal = true;
            }
        }
    }

    /**
     * The value is stored even when unbound, so onServiceConnected can apply it on the next bind.
     */
    public void setTimeOutSiteExit(int timeout) {
        if (bleScanService != null) {
            bleScanService.setTimeoutSiteExit(timeout);
        }
        timeoutSiteExit = timeout;
    }

    public void setTimeoutRestartScan(int timeout) {
        if (bleScanService != null) {
            bleScanService.setTimeoutRestartScan(timeout);
        }
        timeoutRestartScan = timeout;
    }

    /**
     * Reports false while no service is bound, whatever the last known site state was.
     */
    public boolean isInSite() {
        if (bleScanService != null) {
            return bleScanService.isInSite();
        }
        return false;
    }

    /**
     * Stored first so a later bind passes it to the service, and forwarded at once if already
     * bound.
     */
    public void setCurrentTourId(String currentTourId) {
        this.currentTourId = currentTourId;
        if (bleScanService != null) {
            bleScanService.setCurrentTourId(currentTourId);
        }
    }

    public String getCurrentZoneId() {
        if (bleScanService != null) {
            return bleScanService.getCurrentZoneId();
        }
        return null;
    }

    /**
     * Linear search for the first zone with a matching id; returns null if none matches. mZones
     * must be non-null here, and the one-argument constructor leaves it null until setZones is
     * called.
     */
    public String getParentZoneId(String zoneId) {
        String parentId = null;
        for (Zone zone : mZones) {
            if (zone.getId().equals(zoneId)) {
                parentId = zone.getIdParent();
                break;
            }
        }
        return parentId;
    }

    /**
     * False when unbound, so a timed-out state is not visible after the service disconnects.
     */
    public boolean isServiceInTimeOut() {
        return bleScanService != null && bleScanService.isServiceInTimeOut();
    }

    /**
     * Each list setter resends all five collections, since the service only takes them together
     * through setData.
     */
    public void setZones(List<Zone> zones) {
        this.mZones = zones;
        if (bleScanService != null) {
            bleScanService.setData(mZones, mBeacons, mTriggers, mBeaconBatteries, mBeaconSerialNumbers);
        }
    }

    public void setTriggers(List<Trigger> triggers) {
        this.mTriggers = triggers;
        if (bleScanService != null) {
            bleScanService.setData(mZones, mBeacons, mTriggers, mBeaconBatteries, mBeaconSerialNumbers);
        }
    }

    public void setBeacons(List<Beacon> beacons) {
        this.mBeacons = beacons;
        if (bleScanService != null) {
            bleScanService.setData(mZones, mBeacons, mTriggers, mBeaconBatteries, mBeaconSerialNumbers);
        }
    }

    /*
    Here we send the batteries levels to the server
     */
    private void sendBatteryLevels() {
        LOG.debug("Send beacon battery levels");

        // Only entries with a non-null battery level are posted; if none remain, no request is
        // sent and the map is left untouched.
        List<BeaconBattery> beaconBatteries = getNoEmptyBatteryLevels();

        if (beaconBatteries.size() > 0) {
            APIClient.getInstance(contextWeakReference.get()).postBeaconBatteries(beaconBatteries, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            LOG.debug("Success, clear Battery Levels...");
                            // On success the whole map and its stored copy are cleared, including
                            // entries whose level was null and were not sent.
                            clearBatteryLevels();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LOG.debug("postBeaconBatteries ERROR");
                            // Failure keeps the map and arms a single retry for the next Wi-Fi
                            // connection.
                            forceSendBatteryLevelsOnceInternetIsUp = true;
                        }
                    });
        }

    }

    /*
    Here we send the serials number to the server
     */
    private void sendSerialNumbers() {
        LOG.debug("Send beacon serial numbers");
        // Same pattern as battery levels: non-null serial numbers are posted, the map is cleared
        // on success and a Wi-Fi retry is armed on failure.
        List<BeaconSerialNumber> beaconSerialNumbers = getNoEmptySerialNumbers();
        if (beaconSerialNumbers.size() > 0) {
            APIClient.getInstance(contextWeakReference.get()).postBeaconSerialNumbers(beaconSerialNumbers, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            LOG.debug("Success, clear Serial Numbers...");
                            clearSerialNumbers();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LOG.debug("postBeaconSerialNumbers ERROR");
                            forceSendSerialNnumbersOnceInternetIsUp = true;
                        }
                    });
        }

    }

    /**
     * Builds a new list, so callers can change it without touching the map; entries with a null
     * level are skipped.
     */
    public List<BeaconBattery> getNoEmptyBatteryLevels() {
        List<BeaconBattery> beaconBatteries = new ArrayList<>();
        for (Map.Entry<String, BeaconBattery> entry : mBeaconBatteries.entrySet()) {
            if (entry.getValue().getBatteryLevel() != null) {
                beaconBatteries.add(entry.getValue());
            }
        }
        return beaconBatteries;
    }

    /**
     * Builds a new list of entries whose serial number is not null; the map is not modified.
     */
    public List<BeaconSerialNumber> getNoEmptySerialNumbers() {
        List<BeaconSerialNumber> beaconSerialNumbers = new ArrayList<>();
        for (Map.Entry<String, BeaconSerialNumber> entry : mBeaconSerialNumbers.entrySet()) {
            if (entry.getValue().getSerialNumber() != null) {
                beaconSerialNumbers.add(entry.getValue());
            }
        }
        return beaconSerialNumbers;
    }

    /**
     * Clears the in-memory map, which the service may hold through setData, and the stored copy.
     */
    public void clearBatteryLevels(){
        mBeaconBatteries.clear();
        // In SharedPreferences, putting a null string removes the key, so the constructor finds
        // nothing to restore; commit writes it synchronously.
        mPrefs.edit().putString(BEACON_BATTERIES_SHARED_KEY, null).commit();
    }

    public void clearSerialNumbers(){
        mBeaconSerialNumbers.clear();
        mPrefs.edit().putString(BEACON_SERIAL_NUMBERS_SHARED_KEY, null).commit();
    }

    /**
     * Only the GPS provider is checked, so network-only location counts as disabled.
     */
    private boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Assumes the device has a Bluetooth adapter; getDefaultAdapter returns the adapter whose
     * enabled state is read.
     */
    private boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Accuracy changes are ignored; the heading depends only on the values from onSensorChanged.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
