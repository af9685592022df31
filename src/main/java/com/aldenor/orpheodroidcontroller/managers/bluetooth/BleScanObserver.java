package com.aldenor.orpheodroidcontroller.managers.bluetooth;

/**
 * Receives the results of the BLE scan of {@link BleScanManager}.
 */
public interface BleScanObserver {

    /**
     * rssi is the received signal strength; scanRecord holds the raw advertised bytes.
     */
    void onScanResult(int rssi, String device, byte[] scanRecord);
}
