/*
 * Process-wide singleton that owns the single LE scan and fans its results out to observers.
 * startScan checks the adapter and calls startLeScan only when no scan is running, and stopScan
 * stops the scan. notifyObserverScanResult passes each result to every observer in list order.
 */
package com.aldenor.orpheodroidcontroller.managers.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One BLE scan for the process (the adapter's LE scan, through {@link BleScanCallback}), whose
 * results go to every registered observer.
 */
public class BleScanManager {

    private static BleScanManager instance;

    /**
     * Copy-on-write lets the result loop iterate while observers are added or removed without a
     * ConcurrentModificationException.
     */
    private final List<BleScanObserver> observers = new CopyOnWriteArrayList<>();
    private final BleScanCallback scanCallback = new BleScanCallback(this);
    /**
     * Guarded by this object's lock. It takes startLeScan's return value, so a failed start leaves
     * it false and the next startScan tries again.
     */
    private boolean scanning;

    public static synchronized BleScanManager getInstance() {
        if (instance == null) {
            instance = new BleScanManager();
        }
        return instance;
    }

    public void addObserver(BleScanObserver observer) {
        // Registering the same observer twice has no effect, so it receives each result once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(BleScanObserver observer) {
        observers.remove(observer);
    }

    @SuppressWarnings("MissingPermission")
    public synchronized void startScan(Context context) throws BluetoothDisabledException {
        BluetoothAdapter adapter = getAdapter(context);
        // A null context, manager or adapter is reported the same way as a disabled adapter.
        if (adapter == null || !adapter.isEnabled()) {
            throw new BluetoothDisabledException();
        }
        if (!scanning) {
            scanning = adapter.startLeScan(scanCallback);
        }
    }

    @SuppressWarnings("MissingPermission")
    public synchronized void stopScan(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        if (scanning && adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
        // Cleared even when no adapter is found, so a later startScan starts the scan again.
        scanning = false;
    }

    void notifyObserverScanResult(int rssi, String mac, byte[] scanRecord) {
        for (BleScanObserver observer : observers) {
            observer.onScanResult(rssi, mac, scanRecord);
        }
    }

    private static BluetoothAdapter getAdapter(Context context) {
        if (context == null) {
            return null;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }
}
