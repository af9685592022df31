/*
 * Runs a Bluetooth LE scan as a bound Android service, recognises iBeacon advertisements against a
 * configured beacon list, and broadcasts site, zone and per-beacon events. setData must run before
 * results arrive, because the scan callback reads the beacon list, the battery and serial maps and
 * the Triggering instance it builds. startScan registers mLeScanCallback and starts a watcher
 * thread that checks every 10 s for site exit and scan timeout, both driven by
 * lastTimeBleInConfScanned, which the callback refreshes and persists in shared preferences. Zone
 * actions from Triggering are delayed by timeoutPingPong on a Timer, then checkAndSendTrigger
 * walks the zone tree and calls triggerIn and triggerOut, which move currentZone.
 */
package com.aldenor.blesdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.google.gson.Gson;
import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconBattery;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.BeaconSerialNumber;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanTrigger;
import com.aldenor.blesdk.triggering.Triggering;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleScanService extends Service {

    private final Logger LOG = LoggerFactory.getLogger(BleScanService.class);

    /**
     * A result is processed only when its RSSI is strictly above this value, so -99 dBm itself is
     * dropped.
     */
    private static final int MIN_RSSI_THRESOLD_FOR_PROCESS = -99;
    /**
     * Key used to read one battery byte from each advertisement's service data.
     */
    private static final ParcelUuid BATTERY_SERVICE_UUID = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Zones form a tree through getIdParent; every lookup is a linear search in getZone.
     */
    private List<Zone> zones;
    /**
     * Deepest zone entered so far, moved by triggerIn and triggerOut; null means outside every
     * zone, and setData resets it to null.
     */
    private Zone currentZone;
    private List<Beacon> beacons;
    private Triggering triggering;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Supplied by the caller and keyed by device address; the whole map is saved as JSON under
     * "beacon_batteries" whenever a known beacon reports a different level.
     */
    private HashMap<String, BeaconBattery> beaconBatteries;
    /**
     * Levels seen since the last setData, keyed by address; used only to add the battery extra to
     * per-beacon broadcasts.
     */
    private HashMap<String, Integer> batteryLevels;
    /**
     * Same role as beaconBatteries for serial numbers, saved under "beacon_serial_numbers".
     */
    private HashMap<String, BeaconSerialNumber> beaconSerialNumbers;
    /**
     * Serial numbers seen since the last setData, used only as a broadcast extra.
     */
    private HashMap<String, Integer> serialNumbers;

    // 1 hour
    private int timeoutSiteExit = 3600000;
    // 2 min
    private int timeoutRestartScan = 120000;
    // 1 sec
    private int timeoutPingPong = 1000;
    // 10 sec
    private final int PERIOD_CHECK_TIMEOUT_LAST_BLE_SCANNED = 10000;

    private final IBinder binder = new ServiceBinder();
    /**
     * Zero means no configured beacon has ever been matched; both isInSite and isServiceInTimeOut
     * treat zero specially.
     */
    private long lastTimeBleInConfScanned = 0; // timestamp
    /**
     * Makes SITE_ENTER and SITE_EXIT alternate: the scan callback sets it, and the watcher thread
     * clears it when it reports the exit.
     */
    private boolean enterSiteTriggered = false;
    /**
     * Limits onScanServiceTimedOut to once per silent period; cleared each time a configured
     * beacon is matched.
     */
    private boolean timeoutRestartScanCalled = false;
    /**
     * Loop condition of the watcher thread; onDestroy clears it, so the thread ends after its
     * current sleep of up to 10 s.
     */
    private boolean isThreadTimeoutBleScannedRunning = true;
    private String currentTourId;
    /**
     * Kept so onDestroy can report the destruction to the client that started the scan.
     */
    private BleScanServiceCallBack callBack;

    // Shared preferences (save lastTimeBleScanned between app restart)
    private SharedPreferences mPrefs;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a ServiceBinder and call getService to reach this instance directly.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Shared preferences (save lastTimeBleScanned between app restart)
        mPrefs = getApplicationContext().getSharedPreferences(
                "sharedPref.db", Context.MODE_PRIVATE);

        // Restore last time scanned for isInSite condition
        lastTimeBleInConfScanned = mPrefs.getLong("last_time_ble_scanned", 0);
        // A stored value of 0, the default, keeps the service in the never-scanned state.
        LOG.debug("LastTimeBleInConfScanned restored: " + lastTimeBleInConfScanned);

        // If the last stored match is still within timeoutSiteExit (for example 30 minutes ago
        // with the 1 hour default), SITE_ENTER is treated as already sent, so a restart does not
        // repeat it and the watcher can later send SITE_EXIT.
        if (isInSite()) {
            enterSiteTriggered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the watcher loop before the scanner is released.
        isThreadTimeoutBleScannedRunning = false;
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            // stopScan must receive the same callback instance that startScan registered.
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
        }
        if (callBack != null) {
            callBack.onScanServiceDestroyed();
        }
    }

    /**
     * Replaces all scan data and builds an index from beacon id to the ScanTriggers that use that
     * beacon. One ScanTrigger is created per trigger and shared: a trigger with beacons b1 and b2
     * puts the same object in the lists for b1 and b2, so a beacon listed twice in one trigger
     * gets it twice.
     */
    public void setData(List<Zone> zones, List<Beacon> beacons, List<Trigger> triggers, HashMap<String, BeaconBattery> beaconBatteries, HashMap<String, BeaconSerialNumber> beaconSerialNumbers) {
        this.currentZone = null;
        this.batteryLevels = new HashMap<>();
        this.serialNumbers = new HashMap<>();
        this.zones = zones;
        this.beacons = beacons;
        this.beaconBatteries = beaconBatteries;
        this.beaconSerialNumbers = beaconSerialNumbers;
        HashMap<String, List<ScanTrigger>> beaconTriggers = new HashMap<>();

        // With null triggers the index stays empty and Triggering is built with no triggers.
        if (null != triggers) {
            for (Trigger trigger : triggers) {
                if (null != trigger.getConfigBeacons()) {
                    ScanTrigger scanTrigger = new ScanTrigger(trigger, beacons);
                    for (BeaconConfig beaconConfig : trigger.getConfigBeacons()) {
                        List<ScanTrigger> listScanTriggers = new ArrayList<>();
                        if (beaconTriggers.containsKey(beaconConfig.getIdBeacon())) {
                            listScanTriggers = beaconTriggers.get(beaconConfig.getIdBeacon());
                        }
                        listScanTriggers.add(scanTrigger);
                        beaconTriggers.put(beaconConfig.getIdBeacon(), listScanTriggers);
                    }
                }
            }
        }
        // A new Triggering is created each call, so any state held by the previous one is dropped.
        this.triggering = new Triggering(this, beaconTriggers);
    }

    /**
     * True only after a match and while less than timeoutSiteExit has passed: with the 1 hour
     * default, a match 59 minutes ago gives true and exactly 60 minutes gives false.
     */
    public boolean isInSite() {
        return (!(lastTimeBleInConfScanned == 0)
                && (System.currentTimeMillis() - lastTimeBleInConfScanned < timeoutSiteExit));
    }

    /**
     * True before any match or once timeoutRestartScan has passed; with the defaults a match 5
     * minutes ago makes this true while isInSite is still true.
     */
    public boolean isServiceInTimeOut() {
        return (lastTimeBleInConfScanned == 0
                || System.currentTimeMillis() - lastTimeBleInConfScanned >= timeoutRestartScan);
    }

    public void setTimeoutSiteExit(int timeoutSiteExit) {
        this.timeoutSiteExit = timeoutSiteExit;
    }

    public void setTimeoutRestartScan(int timeoutRestartScan) {
        this.timeoutRestartScan = timeoutRestartScan;
    }

    public void setTimeoutPingPong(int timeoutPingPong) {
        this.timeoutPingPong = timeoutPingPong;
    }

    public void setCurrentTourId(String currentTourId) {
        this.currentTourId = currentTourId;
    }

    /**
     * Returns false only when the BluetoothManager or the adapter cannot be obtained, after
     * reporting the error to the callback.
     */
    public boolean startScan(BleScanServiceCallBack callback,
                             int scanMode) {
        // Add callback for send messages to launching activity when startScan, timeout and so on...
        this.callBack = callback;

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                callback.onErrorStartScan("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on every call, while the manager is cached after the first
        // success.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            callback.onErrorStartScan("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (mBluetoothAdapter.isEnabled()) {
            LOG.info("BluetoothAdapter is enabled. Starting scan " +
                    "(mode=" + scanMode + ")");
            // scanMode goes straight into ScanSettings, so it must be one of the ScanSettings
            // scan-mode constants.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
            // A null filter list delivers every advertisement; filtering by RSSI and iBeacon
            // layout happens in onScanResult.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, mLeScanCallback);

            // Callback for start scan success
            callback.onSuccessStartScan();

            // Start thread which manages the exit site event and service timeout
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass reads the shared timestamps and flags without locking, and the 10
                    // s sleep sets how late an exit or timeout can be noticed.
                    while (isThreadTimeoutBleScannedRunning) {

                        // Trigger "Site Exit"
                        if (!isInSite() && enterSiteTriggered) {
                            // Reached once, when a site was entered and timeoutSiteExit has now
                            // passed since the last matched beacon.
                            LOG.debug("Trigger Exit Site");
                            enterSiteTriggered = false;
                            // BROADCAST
                            Intent i = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                            i.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.SITE_EXIT.toString());
                            sendBroadcast(i);

                        }

                        // Callback for service timed out (no scan ble in x mins)
                        if (isServiceInTimeOut() && !timeoutRestartScanCalled) {
                            // Set before calling back so the timeout is reported once until a
                            // configured beacon is matched again.
                            timeoutRestartScanCalled = true;
                            callback.onScanServiceTimedOut();
                        }

                        try {
                            Thread.sleep(PERIOD_CHECK_TIMEOUT_LAST_BLE_SCANNED);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else {
            callback.onErrorStartScan("Bluetooth device is disabled.");
        }

        return true;
    }

    static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Error code 2 turns the default adapter off, then a Handler turns it back on 500 ms
            // later.
            if (errorCode == 2) {
                // Scan registration failed => restart Bluetooth
                BluetoothAdapter.getDefaultAdapter().disable();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                }, 500);
            }
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {

            final BluetoothDevice device = result.getDevice();
            final ScanRecord scanRecord = result.getScanRecord();
            final int rssi = result.getRssi();

            if (rssi > MIN_RSSI_THRESOLD_FOR_PROCESS) {
                final String address = result.getDevice().getAddress();

                try {
                    // The serial number is the third hyphen-separated part of the device name, so
                    // "X-Y-123" gives 123. A null name, fewer than three parts, non-numeric text
                    // or any other exception is swallowed and only skips this step.
                    int serialNumber = Integer.parseInt(device.getName().split(Pattern.quote("-"))[2]);
                    // Only addresses already present are updated, and the block below adds an
                    // address once a configured beacon is matched, so a new beacon's serial is
                    // recorded from its next advertisement on.
                    if (beaconSerialNumbers.containsKey(address)) {
                        BeaconSerialNumber beaconSerialNumber = beaconSerialNumbers.get(address);
                        if ((beaconSerialNumber.getSerialNumber() == null) || (beaconSerialNumber.getSerialNumber() != serialNumber)) {
                            beaconSerialNumber.setSerialNumber(serialNumber);
                            serialNumbers.put(address, serialNumber);
                            // beacon already known
                            synchronized (beaconSerialNumbers) {
                                // only save new serial number values in shared preferences
                                beaconSerialNumbers.put(address, beaconSerialNumber);
                                // SAVE BEACON SERIAL NUMBERS IN SHARED PREFERENCES WHEN SERIAL NUMBER CHANGES
                                mPrefs.edit().putString("beacon_serial_numbers", new Gson().toJson(beaconSerialNumbers)).apply();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Erreur, le serial number n'existe pas
                }

                byte[] serviceData = scanRecord.getServiceData(BATTERY_SERVICE_UUID);
                if (serviceData != null && serviceData.length > 0) {
                    // The first service-data byte is cast as a signed byte: 0x64 gives 100, while
                    // values above 0x7F become negative.
                    int batteryLevel = (int) serviceData[0];

                    // Same rule as serials: only addresses already in the map get their level
                    // recorded and saved.
                    if (beaconBatteries.containsKey(address)) {
                        BeaconBattery beaconBattery = beaconBatteries.get(address);
                        if ((beaconBattery.getBatteryLevel() == null) || (beaconBattery.getBatteryLevel() != batteryLevel)) {
                            beaconBattery.setBatteryLevel(batteryLevel);
                            batteryLevels.put(address, batteryLevel);

                            // beacon already known
                            synchronized (beaconBatteries) {
                                // only save new battery level values in shared preferences
                                beaconBatteries.put(address, beaconBattery);
                                // SAVE BEACON BATTERY LEVEL IN SHARED PREFERENCES WHEN BATTERY VALUE CHANGES
                                mPrefs.edit().putString("beacon_batteries", new Gson().toJson(beaconBatteries)).apply();
                                // A second apply stores when the battery map was last written.
                                mPrefs.edit().putLong("beacon_batteries_timestamp", System.currentTimeMillis()).apply();
                            }
                        }
                    }
                }

                // Raw advertisement bytes, searched for the iBeacon header at a few start offsets.
                byte[] bytes = result.getScanRecord().getBytes();

                // Offsets 2 to 5 are tried in turn; the first offset with the header is handled
                // and the method returns, so at most one beacon is read per result.
                for (int i = 2; i <= 5; i++) {

                    //Si le scanner lit les données en provenance d'un iBeacon
                    // l'info sera dans le champ "Manufacturer Specific data"
                    if (bytes != null && i + 24 <= bytes.length
                            && (bytes[i + 2] & 0xFF) == 2 && (bytes[i + 3] & 0xFF) == 0x15) {

                        // The 16 UUID bytes start four bytes after the offset and become 32
                        // uppercase hex characters through bytesToHex.
                        byte[] uuid = new byte[16];
                        System.arraycopy(bytes, i + 4, uuid, 0, 16);
                        String uuidStr = bytesToHex(uuid);
                        //Converit les 32 caractères en format UUID 128bit
                        //ex: EBEFD083-70A2-47C8-9837-E7B5634DF524
                        uuidStr = uuidStr.substring(0, 8) + "-" + uuidStr.substring(8, 12) + "-" +
                                uuidStr.substring(12, 16) + "-" + uuidStr.substring(16, 20) + "-" +
                                uuidStr.substring(20, 32);

                        // Major and minor are big-endian 16-bit values: bytes 0x01 and 0x2C give 1
                        // * 256 + 44 = 300.
                        int major = (bytes[i + 20] & 0xff) * 0x100 +
                                (bytes[i + 21] & 0xff);
                        int minor = (bytes[i + 22] & 0xff) * 0x100 +
                                (bytes[i + 23] & 0xff);
                        String beaconId = null;
                        // A configured beacon matches only when major, minor and UUID agree, the
                        // UUID compared without case.
                        for (Beacon beacon : beacons) {
                            if ((beacon.getMajor() == major) &&
                                    (beacon.getMinor() == minor) &&
                                    (beacon.getUuid().equalsIgnoreCase(uuidStr))) {

                                beaconId = beacon.getId();

                                // Remember the last time a configured beacon was scanned
                                long currentTime = System.currentTimeMillis();
                                // Preferences are written only for the first match or when more
                                // than 10 s passed since the previous match; the in-memory time
                                // below is updated on every match.
                                if ((currentTime - lastTimeBleInConfScanned > PERIOD_CHECK_TIMEOUT_LAST_BLE_SCANNED)
                                        || (lastTimeBleInConfScanned == 0)) {
                                    // Save in shared preferences
                                    mPrefs.edit().putLong("last_time_ble_scanned", currentTime).apply();
                                    LOG.debug("LastTimeBleInConfScanned saved: " + currentTime);
                                }
                                lastTimeBleInConfScanned = currentTime;
                                // Re-arms the timeout report for the next silent period.
                                timeoutRestartScanCalled = false;
                                // INIT BATTERY
                                BeaconBattery beaconBattery = new BeaconBattery();
                                // Entries created here for matched beacons are what let the
                                // battery and serial steps above record values on later results.
                                if (beaconBatteries.containsKey(address)) {
                                    beaconBattery = beaconBatteries.get(address);
                                }
                                beaconBattery.setBeaconId(beaconId);
                                synchronized (beaconBatteries) {
                                    beaconBatteries.put(address, beaconBattery);
                                }
                                // INIT SERIAL NUMBER
                                BeaconSerialNumber beaconSerialNumber = new BeaconSerialNumber();
                                if (beaconSerialNumbers.containsKey(address)) {
                                    beaconSerialNumber = beaconSerialNumbers.get(address);
                                }
                                beaconSerialNumber.setBeaconId(beaconId);
                                synchronized (beaconSerialNumbers) {
                                    beaconSerialNumbers.put(address, beaconSerialNumber);
                                }
                                // TRIGGER "Enter Site" (only once)
                                if (!enterSiteTriggered) {
                                    LOG.debug("Trigger Enter Site");
                                    // BROADCAST
                                    Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                                    intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.SITE_ENTER.toString());
                                    sendBroadcast(intent);
                                    enterSiteTriggered = true;
                                }
                            }
                        }
                        // Unconfigured beacons get an id built as UUID-major-minor, such as
                        // "...-300-5", and are still broadcast and passed to Triggering.
                        if (beaconId == null) {
                            beaconId = uuidStr + "-" + major + "-" + minor;
                        }

                        // DEBUG : broadcast beacons received
                        final Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                        intent.putExtra(BleScan.INTENT_EXTRA_BEACON_ID, beaconId);
                        intent.putExtra(BleScan.INTENT_EXTRA_BEACON_UUID, uuidStr);
                        intent.putExtra(BleScan.INTENT_EXTRA_BEACON_RSSI, rssi);
                        intent.putExtra(BleScan.INTENT_EXTRA_BEACON_MAJOR, major);
                        intent.putExtra(BleScan.INTENT_EXTRA_BEACON_MINOR, minor);
                        intent.putExtra(BleScan.INTENT_EXTRA_BEACON_ADDRESS, address);
                        // Serial and battery extras appear only after a change was seen for this
                        // address since setData.
                        if (serialNumbers.containsKey(address)) {
                            intent.putExtra(BleScan.INTENT_EXTRA_BEACON_SERIAL_NUMBER, (Serializable) serialNumbers.get(address));
                        }
                        if (batteryLevels.containsKey(address)) {
                            intent.putExtra(BleScan.INTENT_EXTRA_BEACON_BATTERY_LEVEL, (Serializable) batteryLevels.get(address));
                        }
                        // DEBUG
                        intent.putExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE, simpleDateFormat.format(new Date(System.currentTimeMillis())) + " => " + major + "-" + minor + " | " + rssi);
                        sendBroadcast(intent);

                        // TRIGGER IN & TRIGGER OUT
                        List<Triggering.TriggerAction> triggerActionList = triggering.processBeacon(beaconId, rssi, currentTourId);
                        if ((triggerActionList != null) && (triggerActionList.size() > 0)) {
                            for (final Triggering.TriggerAction triggerAction : triggerActionList) {
                                // An action equal to the last scheduled one, same zone id and
                                // action name, is ignored; any other action cancels the pending
                                // timer and starts a new delay. Example: ENTERING_AREA then
                                // LEAVING_AREA for zone A within 1 s means only the leave is sent.
                                if (!((lastTriggerId != null) && (lastTriggerId.equals(triggerAction.zoneId))
                                        && (lastTriggerAction != null) && (lastTriggerAction.equals(triggerAction.action.toString())))) {
                                    lastTriggerId = triggerAction.zoneId;
                                    lastTriggerAction = triggerAction.action.toString();
                                    // Cancelling means that within one returned list each
                                    // scheduled action replaces the previous one, so only the last
                                    // different action is sent.
                                    if (timerPingPong != null) {
                                        timerPingPong.cancel();
                                        timerPingPong.purge();
                                    }
                                    // A new Timer is created for each scheduled action;
                                    // checkAndSendTrigger then runs on that timer's thread.
                                    timerPingPong = new Timer();
                                    timerPingPong.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            checkAndSendTrigger(triggerAction);
                                            timerPingPong = null;
                                        }
                                    }, timeoutPingPong);
                                }
                            }

                        }
                        // Ends the offset loop after the first iBeacon header found.
                        return;
                    }
                }
            }
        }
    };

    /**
     * Records the most recently scheduled action, even if a later one cancelled it before it was
     * sent.
     */
    private String lastTriggerId = null;
    private String lastTriggerAction = null;
    private Timer timerPingPong = null;
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Turns one zone action into an ordered series of triggerOut and triggerIn calls relative to
     * currentZone, using their nearest common zone. Example with City > D1 > A and City > D2 > B,
     * current A, entering B: common is City, so A and D1 are left, then D2 and B are entered
     * top-down.
     */
    private void checkAndSendTrigger(Triggering.TriggerAction action) {
        if ((action != null) && (action.zoneId != null) && (action.action != null)) {
            Zone zone = getZone(action.zoneId);

            Zone commonZone = getCommonZone(zone, currentZone);
            // ENTERING_AREA from outside every zone, or from a branch with no common zone, leaves
            // the whole current chain and enters the whole new one.
            if (action.action.equals(BleScan.ACTION.ENTERING_AREA)) {

                // No common zone: leave the whole current branch, enter the whole new one
                if (commonZone == null) {
                    if (currentZone != null) {
                        String idToLeave = currentZone.getId();
                        while (idToLeave != null) {
                            triggerOut(idToLeave);
                            // Each left id is looked up again to find its parent; walking ends
                            // when the parent id matches no zone.
                            idToLeave = getZone(idToLeave).getIdParent();
                        }
                    }
                    List<String> idsToEnter = new ArrayList<>();
                    // Inserting at the front while walking upward orders the ids root first, so
                    // outer zones are entered before inner ones.
                    while (zone != null) {
                        idsToEnter.add(0, zone.getId());
                        zone = getZone(zone.getIdParent());
                    }
                    for (String idToEnter : idsToEnter) {
                        triggerIn(idToEnter);
                    }
                } else {
                    // normal case
                    if (currentZone != null) {
                        String idToLeave = currentZone.getId();
                        // Leaving stops before the common zone, which stays entered.
                        while (idToLeave != null && !idToLeave.equals(commonZone.getId())) {
                            triggerOut(idToLeave);
                            idToLeave = getZone(idToLeave).getIdParent();
                        }
                    }
                    List<String> idsToEnter = new ArrayList<>();
                    // When the entered zone is the common zone itself, an ancestor of the current
                    // one, nothing is entered and only the inner zones are left.
                    while (!zone.getId().equals(commonZone.getId())) {
                        idsToEnter.add(0, zone.getId());
                        zone = getZone(zone.getIdParent());
                    }
                    for (String idToEnter : idsToEnter) {
                        triggerIn(idToEnter);
                    }
                }
            }

            // LEAVING_AREA leaves the zones from the action's zone up to the common zone, with the
            // common zone last: for zone R directly under common zone A, R and then A are left.
            if (action.action.equals(BleScan.ACTION.LEAVING_AREA)) {
                if (commonZone != null) {
                    List<String> idsToLeave = new ArrayList<>();
                    idsToLeave.add(commonZone.getId());
                    while (!zone.getId().equals(commonZone.getId())) {
                        idsToLeave.add(0, zone.getId());
                        zone = getZone(zone.getIdParent());
                    }
                    // Each triggerOut moves currentZone to the parent of the zone left, so the
                    // series ends with currentZone at the common zone's parent.
                    for (String idToLeave : idsToLeave) {
                        triggerOut(idToLeave);
                    }
                }
            }
        }
    }

    /**
     * Sets currentZone to the entered zone, so after a top-down series the deepest zone is
     * current; the id must exist in zones because its title is read.
     */
    private void triggerIn(String zoneId) {

        currentZone = getZone(zoneId);
        final Intent i = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        i.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.ENTERING_AREA.toString());
        i.putExtra(BleScan.INTENT_EXTRA_TRIGGER_NAME, currentZone.getTitle());
        i.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, zoneId);
        sendBroadcast(i);

        // Log for debugging e.g. CityA CityB...
        LOG.debug("ACTION : " + BleScan.ACTION.ENTERING_AREA.toString() + " / ID : " + zoneId);

        // Set trigger triggered for the ZoneID
        triggering.setTriggersTriggeredForZoneId(zoneId);
    }

    /**
     * Moves currentZone to the parent of the zone left; an unknown id leaves currentZone null and
     * sends an empty name.
     */
    private void triggerOut(String zoneId) {

        Zone zone = getZone(zoneId);
        currentZone = zone;
        String triggerName = "";
        if (zone != null) {
            triggerName = zone.getTitle();
            currentZone = getZone(currentZone.getIdParent());
        }

        // Only a known zone with an empty title reaches this with a non-null currentZone, and then
        // the parent's title is sent.
        if (triggerName.isEmpty() && currentZone != null) {
            triggerName = currentZone.getTitle();
        }
        final Intent i = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        i.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.LEAVING_AREA.toString());
        i.putExtra(BleScan.INTENT_EXTRA_TRIGGER_NAME, triggerName);
        i.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, zoneId);
        sendBroadcast(i);

        // Log for debugging e.g. CityA CityB...
        LOG.debug("ACTION : " + BleScan.ACTION.LEAVING_AREA.toString() + " / ID : " + zoneId);

        // Clear trigger for the ZoneID
        triggering.clearTriggersTriggeredForZoneId(zoneId);
    }

    /**
     * Linear search by id; a null or unknown id returns null, which is what ends every parent walk
     * at the root.
     */
    private Zone getZone(String zoneId) {
        for (Zone z : zones) {
            if (z.getId().equals(zoneId)) {
                return z;
            }
        }
        return null;
    }

    /**
     * Returns the nearest zone on z1's chain, z1 included, that also lies on z2's chain, or null
     * if either is null or the chains share nothing. Example: A under D1 under City and B under D2
     * under City give City.
     */
    private Zone getCommonZone(Zone z1, Zone z2) {
        Zone zoneSearch = z1;

        while (zoneSearch != null) {
            Zone zoneSearchTo = z2;
            while (zoneSearchTo != null) {
                if (zoneSearch.getId().equals(zoneSearchTo.getId())) {
                    return zoneSearch;
                }
                zoneSearchTo = getZone(zoneSearchTo.getIdParent());
            }
            zoneSearch = getZone(zoneSearch.getIdParent());
        }
        return null;
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first, so 0x3A gives "3A" and
     * the output is twice the input length.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Null when no zone is entered, including right after setData.
     */
    public String getCurrentZoneId() {
        if (currentZone != null) {
            return currentZone.getId();
        }
        return null;
    }

    /**
     * Binding hands out this service instance itself, so clients call setData, startScan and the
     * setters on it directly.
     */
    public class ServiceBinder extends Binder {
        public BleScanService getService() {
            return BleScanService.this;
        }
    }

}
