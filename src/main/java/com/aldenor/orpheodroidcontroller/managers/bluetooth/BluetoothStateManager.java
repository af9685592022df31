/*
 * Reports Bluetooth turning on or off to a single listener, and switches the adapter on or off.
 * The broadcast receiver for adapter state changes is registered on the application context only
 * while a listener is set: the first non-null listener registers it, setting null afterwards
 * unregisters it, and swapping one listener for another keeps the one registration. Only the final
 * on and off states reach the listener, and transitional states are dropped. enableBluetooth and
 * disableBluetooth look up the adapter on each call.
 */
package com.aldenor.orpheodroidcontroller.managers.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Tells its listener when Bluetooth turns on or off, and turns it on or off.
 */
public class BluetoothStateManager {

    public interface BluetoothStateChangedListener {
        void onBluetoothStateChanged(boolean enabled);
    }

    private final Context context;
    private BluetoothStateChangedListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the default when the intent carries no state, so such a broadcast matches
            // neither branch and is ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (listener == null) {
                return;
            }
            if (state == BluetoothAdapter.STATE_ON) {
                listener.onBluetoothStateChanged(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                listener.onBluetoothStateChanged(false);
            }
        }
    };

    public BluetoothStateManager(Context context) {
        // Registration and unregistration both go through this same application context, so they
        // always match.
        this.context = context.getApplicationContext();
    }

    public void setOnBluetoothStateChangedListener(BluetoothStateChangedListener listener) {
        if (listener == null) {
            if (this.listener != null) {
                context.unregisterReceiver(receiver);
            }
        } else if (this.listener == null) {
            ContextCompat.registerReceiver(context, receiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        }
        this.listener = listener;
    }

    @SuppressWarnings({"MissingPermission", "deprecation"})
    public boolean enableBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        // False both when the device has no adapter and when enable() refuses the request.
        return adapter != null && adapter.enable();
    }

    @SuppressWarnings({"MissingPermission", "deprecation"})
    public boolean disableBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.disable();
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }
}
