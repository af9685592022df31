package com.aldenor.orpheodroidcontroller.managers.bluetooth;

/**
 * A scan was asked for while Bluetooth is off or missing.
 */
public class BluetoothDisabledException extends Exception {

    /**
     * The message is fixed; no cause or detail is carried.
     */
    public BluetoothDisabledException() {
        super("Bluetooth is disabled");
    }
}
