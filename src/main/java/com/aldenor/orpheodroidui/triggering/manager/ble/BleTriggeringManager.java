package com.aldenor.orpheodroidui.triggering.manager.ble;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Toast;

import com.aldenor.orpheodroidcontroller.managers.bluetooth.BleScanManager;
import com.aldenor.orpheodroidcontroller.managers.bluetooth.BleScanObserver;
import com.aldenor.orpheodroidcontroller.managers.bluetooth.BluetoothDisabledException;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.trigger.BleTrigger;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.util.ArrayList;
import java.util.List;

public class BleTriggeringManager extends BaseBleTriggeringManager implements BleScanObserver {

    public static final String BROADCAST_ACTION_BLE = "ble_service";
    public static final String BROADCAST_ACTION_BLE_MAC_ADDRESS = "ble_service_mac_address";
    public static final String BROADCAST_ACTION_BLE_RSSI = "ble_service_rssi";

    private List<BleTrigger> triggers;

    public BleTriggeringManager(Context context, TriggeringService triggeringService) {
        super(context, triggeringService);

        startScan(context);
    }
    
    @Override
    protected void initTriggers(Tour tour) {

        triggers = new ArrayList<>();

        // Avoid crash when there is no tour loaded
        if (tour == null || tour.getStopList() == null){
            return;
        }

        for (Stop stop : tour.getStopList()) {

            if (stop.getPropertySet() == null || stop.getPropertySet().getList() == null){
                continue;
            }

            int keycode = -1;
            int keycodeBLE = -1;
            // A stop needs an address plus both RSSI thresholds to produce a trigger. Because -1
            // doubles as "missing", a threshold that really is -1 dBm disables the stop.
            String address = null;
            int rssiIn = -1;
            int rssiOut = -1;
            // By default a beacon must be seen twice in a row past a threshold before an enter or
            // exit event fires.
            int rssiCountIn = 2;
            int rssiCountOut = 2;
            for (Property property : stop.getPropertySet().getList()) {

                try {
                    if (property.getName().equals("keycode")) {
                        keycode = Integer.parseInt(property.getProperty());
                    }
                    if (property.getName().equals("ble_address")) {
                        address = property.getProperty();
                    }
                    if (property.getName().equals("ble_rssi_in")) {
                        rssiIn = Integer.parseInt(property.getProperty());
                    }
                    if (property.getName().equals("ble_rssi_out")) {
                        rssiOut = Integer.parseInt(property.getProperty());
                    }
                    if (property.getName().equals("keycode_ble")) {
                        keycodeBLE = Integer.parseInt(property.getProperty());
                    }
                    if (property.getName().equals("ble_rssi_in_count")) {
                        rssiCountIn = Integer.parseInt(property.getProperty());
                    }
                    if (property.getName().equals("ble_rssi_out_count")) {
                        rssiCountOut = Integer.parseInt(property.getProperty());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (address != null && rssiIn != -1 && rssiOut != -1) {

                // Plusieurs adresses (séparées par ";") peuvent être associées à un stop
                String[] allAddresses = address.split(";");
                for (String currentAddress : allAddresses) {
                    BleTrigger trigger = new BleTrigger();
                    trigger.stop = stop;
                    // keycode_ble, when present, takes priority over keycode.
                    if (keycodeBLE != -1) {
                        trigger.keycode = keycodeBLE;
                    } else {
                        trigger.keycode = keycode;
                    }
                    trigger.macAddress = currentAddress.trim();
                    trigger.rssiIn = rssiIn;
                    trigger.rssiOut = rssiOut;
                    trigger.rssiInCount = rssiCountIn;
                    trigger.rssiOutCount = rssiCountOut;
                    triggers.add(trigger);
                }

            }
        }
    }

    @Override
    protected void startScan(Context context) {
        // This manager stays inactive when BLE is turned off in resources, or when the SDK manager
        // is set to handle BLE instead.
        if (context == null
                || !context.getResources().getBoolean(R.bool.ble)
                || context.getResources().getBoolean(R.bool.ble_use_sdk)) {
            return;
        }

        // Add triggering manager to the list of observers
        BleScanManager.getInstance().addObserver(this);

        if (isPermissionsGranted()) {
            displayEnableGPSIfNeeded();
            try {
                // When permissions are missing, nothing starts here; onPermissionsGranted calls
                // startScan again later.
                BleScanManager.getInstance().startScan(contextWeakReference.get());
            } catch (BluetoothDisabledException e) {
                LOG.error("Cannot start BLE scan: Bluetooth is disabled");
                displayPopupBleDisabled();
            }
        }
    }

    @Override
    protected void stopScan(Context context) {
        if (context == null
                || !context.getResources().getBoolean(R.bool.ble)
                || context.getResources().getBoolean(R.bool.ble_use_sdk)) {
            return;
        }

        BleScanManager.getInstance().removeObserver(this);
        BleScanManager.getInstance().stopScan(contextWeakReference.get());
    }

    /**
     * Stop scanning triggers when the triggering service is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = contextWeakReference.get();
        // Unlike stopScan, this does not check ble_use_sdk.
        if (context != null && context.getResources().getBoolean(R.bool.ble)) {
            BleScanManager.getInstance().stopScan(context);
            BleScanManager.getInstance().removeObserver(this);
        }
    }

    /**
     * Method called when a new Bluetooth beacon is detected, with the Bluetooth MAC address
     * and RSSI
     *
     * @param rssi RSSI of the Bluetooth beacon
     * @param device Bluetooth MAC address of the BLE beacon
     * @param scanRecord Record of the BLE beacon
     */
    @Override
    public void onScanResult(int rssi, String device, byte[] scanRecord) {


        checkTrigger(device, rssi);

        // Broadcast the scan result
        Intent intent = new Intent(BROADCAST_ACTION_BLE);
        intent.putExtra(BROADCAST_ACTION_BLE_MAC_ADDRESS, device);
        intent.putExtra(BROADCAST_ACTION_BLE_RSSI, rssi);

        // This fails if the context has already been released.
        contextWeakReference.get().sendBroadcast(intent);

        // Each scan result postpones the periodic Bluetooth reset.
        scheduleBluetoothCheck();
    }

    /**
     * Check if the beacon has been detected for several times with a RSSI over the RSSI in threshold,
     * in which case the trigger has to be triggered
     * Reset RSSI out count stack and add 1 to RSSI in count stack each time we detect the beacon
     * above the RSSI in.
     * If a beacon with same MAC address has been detected for several times with a RSSI under the
     * RSSI out threshold, then we have to send the exiting signal to the triggering service
     * Reset RSSI in count stack and add 1 to RSSI out count stack each time we detect the beacon
     * below the RSSI out.
     *
     * @param device Bluetooth MAC address of the detected BLE beacon
     * @param rssi RSSI of the detected BLE beacon
     */
    private void checkTrigger(String device, int rssi) {
        if (triggers == null || device == null) {
            return;
        }

        for (BleTrigger trigger : triggers) {
            // Case-insensitive, so "aa:bb" in the tour matches "AA:BB" reported by the scanner.
            if (trigger.macAddress == null || !trigger.macAddress.equalsIgnoreCase(device)) {
                continue;
            }

            // Readings between rssiOut and rssiIn change neither counter, which gives hysteresis.
            // For example, with in=-70 and out=-85, a reading of -78 leaves both counts unchanged.
            if (rssi >= trigger.rssiIn) {
                trigger.rssiOutCountStack = 0;
                trigger.rssiInCountStack++;
                // isAlreadyTriggered blocks repeat entries until an exit clears it.
                if (trigger.rssiInCountStack >= trigger.rssiInCount && !trigger.isAlreadyTriggered) {
                    trigger(trigger, true);
                }
            } else if (rssi <= trigger.rssiOut) {
                trigger.rssiInCountStack = 0;
                trigger.rssiOutCountStack++;
                // Exit fires on every qualifying reading once the count is reached, not only once,
                // and whether or not an entry happened.
                if (trigger.rssiOutCountStack >= trigger.rssiOutCount) {
                    trigger.isAlreadyTriggered = false;
                    trigger(trigger, false);
                }
            }
        }
    }

    /**
     * Send the entering or exiting trigger to the triggering service, according to the flag
     *
     * @param trigger        Bluetooth trigger to be activated
     * @param enterTrigger   flag telling if the user is entering the trigger
     */
    private void trigger(BleTrigger trigger, boolean enterTrigger) {
        if (!enterTrigger) {
            triggeringServiceReference.get().exitTrigger(trigger);
        } else {
            // When the service refuses the entry, the counters are not reset, so the next strong
            // reading asks again.
            if (!triggeringServiceReference.get().shouldTrigger(trigger)) {
                return;
            }

            trigger.rssiOutCountStack = 0;
            trigger.rssiInCountStack = 0;

            triggeringServiceReference.get().trigger(trigger);
            // Set only after the service has accepted the trigger.
            trigger.isAlreadyTriggered = true;
        }
    }

    /**
     * Display popup asking to activate the GPS, if it is disabled
     */
    private void displayEnableGPSIfNeeded() {
        Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }

        // Checked again because this method can be reached on its own; location services must be
        // on for BLE scan results to arrive.
        if (!isPermissionsGranted()) {
            return;
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            displayPopupGPSDisabled();
        }
    }

    /**
     * Display popup asking to activate the Bluetooth
     */
    private void displayPopupBleDisabled() {
        Context context = contextWeakReference.get();
        if (context == null)
            return;
        Toast.makeText(context, TranslationManager.getInstance().getTranslationForDefaultLocale(contextWeakReference.get(), "ui_ble_disabled"), Toast.LENGTH_LONG).show();
    }

    /**
     * Display popup asking to activate the GPS
     */
    private void displayPopupGPSDisabled() {
        Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }
        Toast.makeText(context, TranslationManager.getInstance().getTranslationForDefaultLocale(context, "ui_gps_disabled"), Toast.LENGTH_LONG).show();
    }
}
