/*
 * Tracks the receiver's USB hub for as long as the service lives. onCreate registers for attach,
 * detach and permission broadcasts and calls connect at once. connect takes the first matching
 * hub: with permission it starts a UartConnection4715 thread, and without it it asks for
 * permission, whose answer comes back as a broadcast that calls connect again. Detaching that hub,
 * or destroying the service, goes through stopConnection, which clears the shared fields before
 * the old thread is stopped.
 */
package fr.brateria.uartreceiver;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import fr.brateria.uartreceiver.usb2530.UsbHub2530;
import fr.brateria.uartreceiver.usb4715.UartConnection4715;

/**
 * Finds the receiver's USB hub (the one with a CDC serial interface, the 4715), asks for the
 * permission to use it, and runs a UartConnection4715 on it while it is plugged in. The
 * connection's broadcasts reach UartReceiver; the Binder hands the connection to it.
 */
public class UartService extends Service {

    private static final String LOG_TAG = UartService.class.getSimpleName();
    private static final String ACTION_USB_PERMISSION = "fr.brateria.uartreceiver.USB_PERMISSION";

    /**
     * One Binder instance is returned to every client that binds.
     */
    private final Binder binder = new Binder();
    private UsbManager usbManager;
    /**
     * Volatile so that Binder callers on other threads see the latest value; null means no
     * connection is running.
     */
    private volatile UartConnection connection;
    private UsbDevice connectedDevice;

    public class Binder extends android.os.Binder {
        public boolean isConnected() {
            UartConnection c = connection;
            return c != null && c.isConnected();
        }

        public UartConnection getConnection() {
            return connection;
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the detach branch reads the device; attach and a granted permission both rescan
            // the whole device list in connect.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Detaching any other USB device leaves the running connection alone.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                if (device != null && device.equals(connectedDevice)) {
                    stopConnection();
                }
            } else if (ACTION_USB_PERMISSION.equals(intent.getAction())
                    && !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                Log.w(LOG_TAG, "USB permission refused");
            } else {
                // Attached, or permission granted
                connect();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // Not exported; the permission intent is still delivered because setPackage below
        // addresses it to this app.
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Covers a hub that was plugged in before the service started, which gets no attach
        // broadcast.
        connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(usbReceiver);
        stopConnection();
        super.onDestroy();
    }

    private void connect() {
        // Makes repeated attach or permission broadcasts harmless, since at most one connection
        // runs at a time.
        if (connection != null || usbManager == null) {
            return;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!isUartHub(device)) {
                continue;
            }
            if (usbManager.hasPermission(device)) {
                Log.d(LOG_TAG, "Hub found: " + device.getDeviceName());
                connectedDevice = device;
                connection = new UartConnection4715(this, device);
                connection.start();
            } else {
                Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                // From Android S a PendingIntent must state its mutability, and the system fills
                // in the device and granted extras, so it must be mutable.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, permission, flags));
            }
            // Stops at the first matching hub, whether it connected or only asked for permission.
            return;
        }
    }

    /**
     * The hub UartConnection4715 opens: interface 1 is the CDC control interface of its UART.
     */
    private static boolean isUartHub(UsbDevice device) {
        // The count check runs first, so getInterface(1) is only reached when more than two
        // interfaces exist.
        return device.getVendorId() == UsbHub2530.USB_HUB_VID
                && device.getInterfaceCount() > 2
                && device.getInterface(1).getInterfaceClass() == UsbConstants.USB_CLASS_COMM;
    }

    /**
     * Stops the connection thread, then closes the hub once the thread no longer uses it.
     */
    private void stopConnection() {
        final UartConnection stopped = connection;
        // Cleared before stopping, so connect can start a new connection and the Binder reports no
        // connection straight away.
        connection = null;
        connectedDevice = null;
        if (stopped == null) {
            return;
        }
        stopped.interrupt();
        // The join runs on its own thread so the caller (onDestroy or the receiver) is not
        // blocked, and the hub is closed only after the old thread has ended.
        new Thread(() -> {
            try {
                stopped.join();
            } catch (InterruptedException ignore) {
                // closing anyway
            }
            stopped.getHub().close();
        }).start();
    }
}
