package com.aldenor.orpheodroidui.triggering.manager.ble;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.aldenor.orpheodroidcontroller.managers.bluetooth.BluetoothStateManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.triggering.manager.ITriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Bluetooth triggering manager (either for BLE Scan or BLE SDK)
 */
abstract class BaseBleTriggeringManager implements ITriggeringManager, BluetoothStateManager.BluetoothStateChangedListener {

    protected static final Logger LOG = LoggerFactory.getLogger(BaseBleTriggeringManager.class);

    /**
     * Bluetooth manager
     */
    private BluetoothStateManager bluetoothStateManager;
    /**
     * List of permissions needed
     */
    private final List<String> permissionsNeeded;

    WeakReference<Context> contextWeakReference;
    WeakReference<TriggeringService> triggeringServiceReference;

    /**
     * Constructor.
     *
     * @param context            context of the global application
     * @param triggeringService  the triggering service which has instantiated this
     */
    BaseBleTriggeringManager(Context context, TriggeringService triggeringService) {
        // Only the application context is held, and weakly, so this manager never keeps an
        // activity or the service alive; every later use must cope with get() returning null.
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
        triggeringServiceReference = new WeakReference<>(triggeringService);

        permissionsNeeded = new ArrayList<>();
        permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // From Android 12 (API 31) scanning needs BLUETOOTH_SCAN; older versions need BLUETOOTH
        // and BLUETOOTH_ADMIN instead. Fine location is required in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
        } else {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH);
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
        }

        bluetoothStateManager = new BluetoothStateManager(context);
        // From here on, toggling Bluetooth drives startScan and stopScan through
        // onBluetoothStateChanged.
        bluetoothStateManager.setOnBluetoothStateChangedListener(this);
    }

    @Override
    public void init(Tour tour) {
        initTriggers(tour);
    }

    @Override
    public List<String> getPermissionsNeeded() {
        // The live list is returned, so callers that change it also change what
        // isPermissionsGranted checks.
        return permissionsNeeded;
    }

    @Override
    public void onPermissionsGranted() {
        //since the method "startScan" is different for BLE Scan triggering and BLE SDK,
        // it uses only contextWeakReference.get()
        startScan(contextWeakReference.get());
    }

    @Override
    public void onDestroy() {
        // The periodic reset turns Bluetooth off, and only this listener turns it on again.
        handler.removeCallbacks(resetBluetoothRunnable);
        bluetoothStateManager.setOnBluetoothStateChangedListener(null);
    }

    @Override
    public void onBluetoothStateChanged(boolean bluetoothState) {
        if (bluetoothState) {
            LOG.debug("Bluetooth has been turned on, starting scan");
            startScan(contextWeakReference.get());
        } else {
            LOG.debug("Bluetooth has been turned off, stopping scan");
            stopScan(contextWeakReference.get());
            if (restartNeeded) {
                LOG.debug("Restarting Bluetooth");
                if (bluetoothStateManager.enableBluetooth()) {
                    restartNeeded = false;
                } else {
                    LOG.debug("Failed to restart Bluetooth");
                }
            } else {
                // Turned off by the user: no reset until a scan result schedules one again.
                handler.removeCallbacks(resetBluetoothRunnable);
            }
        }
    }

    /* **********************************
     Methods and objects used to reset
     periodically the Bluetooth
     ********************************** */

    private static final long RESET_DELAY = 30000;
    /**
     * Set only after a successful disableBluetooth and cleared only after a successful
     * enableBluetooth. While it is true, the reset runnable skips a new reset.
     */
    private boolean restartNeeded = false;
    private final Handler handler = new Handler();

    /**
     * Runs only when no scan result has arrived for RESET_DELAY (30 s), because every result
     * reschedules it. It always reschedules itself, so with no beacons in range it keeps cycling
     * Bluetooth every 30 s, until the service ends or the user turns Bluetooth off.
     */
    private final Runnable resetBluetoothRunnable = () -> {
        // turn off Bluetooth, then in the callback onBluetoothStateChanged(),
        // the Bluetooth will be turned on again and the scan will resume
        if (!restartNeeded) {
            LOG.info("*** RESET BLUETOOTH ***");
            if (bluetoothStateManager.disableBluetooth()) {
                restartNeeded = true;
            } else {
                LOG.error("Error resetting bluetooth");
            }
        }
        scheduleBluetoothCheck();
    };

    synchronized void scheduleBluetoothCheck() {
        // Removing first keeps at most one pending reset, so each call pushes the deadline 30 s
        // past the latest call.
        handler.removeCallbacks(resetBluetoothRunnable);
        handler.postDelayed(resetBluetoothRunnable, RESET_DELAY);
    }

    /* ************************************************
     Methods to be used by the subclasses
     ************************************************ */


    /**
     * Checks if permissions are granted or not
     *
     * @return true if permissions are granted, false if one of the needed permission is not granted
     */
    boolean isPermissionsGranted(){
        // Stops at the first permission not granted, so an empty list counts as granted.
        for (String permission : permissionsNeeded) {
            if (ContextCompat.checkSelfPermission(contextWeakReference.get(), permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Shows a Toast with the message, only in debug mode
     *
     * @param toastText    text to show in the Toast
     */
    void showDebugToast(String toastText) {
        // The triggering service must still be reachable here, or this dereference fails.
        if (triggeringServiceReference.get().getTriggeringConfiguration().isDebugModeEnabled())
            BrateriaApplication.showToast(contextWeakReference.get(), toastText);
    }

    /**
     * Initialize triggers needed, according to the tour. It will be different according
     * to the Bluetooth manager (BLE Scan or BLE SDK) so this method is abstract
     *
     * @param tour    tour which is loaded in the triggering service
     */
    protected abstract void initTriggers(Tour tour);

    /**
     * Start scan of Bluetooth beacons or Bluetooth zones, according to the Bluetooth manager (BLE Scan or BLE SDK)
     * This method is abstract since the way to start scan is different according to the Bluetooth manager
     *
     * @param context    context of the application
     */
    protected abstract void startScan(Context context);

    /**
     * Stop scan of Bluetooth beacons or Bluetooth zones, according to the Bluetooth manager (BLE Scan or BLE SDK)
     * This method is abstract since the way to stop scan is different according to the Bluetooth manager
     *
     * @param context    context of the application
     */
    protected abstract void stopScan(Context context);
}
