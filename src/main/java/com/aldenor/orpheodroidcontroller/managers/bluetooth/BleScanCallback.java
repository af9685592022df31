/*
 * Receives each BLE scan result and passes the signal strength, the device's MAC address and the
 * raw scan record to the owning BleScanManager through notifyObserverScanResult.
 */
package com.aldenor.orpheodroidcontroller.managers.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class BleScanCallback implements BluetoothAdapter.LeScanCallback {

    final BleScanManager bleScanManager;

    BleScanCallback(final BleScanManager manager) {
        this.bleScanManager = manager;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi,
                         byte[] scanRecord) {

        String deviceMac = device.getAddress();

        bleScanManager.notifyObserverScanResult(rssi,deviceMac,scanRecord);
    }
}
