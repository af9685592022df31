/*
 * Bridges the UART connection to app code. It registers itself for the connection's package-local
 * broadcasts and turns each one into a call on a UartCallback; it can also bind UartService to
 * reach the live UartConnection for hardware operations. start registers and binds, stop undoes
 * both, and after a service disconnect the receiver runs both again. Hardware methods need the
 * binder set in onServiceConnected, so they throw or do nothing when bindService is false or the
 * bind has not completed. onCommand decodes remote command intents from their extras and forwards
 * only some commands.
 */
package fr.brateria.uartreceiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

public class UartReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = UartReceiver.class.getSimpleName();

    /**
     * Immutable snapshot of the hub product string split into three parts, plus the power delivery
     * version; the string parts are null when the hub string does not split into exactly three.
     */
    public static class ProductInfo {
        public final String model;
        public final String revision;
        public final String firmware;
        public final long powerDelivery;

        public ProductInfo(String model, String revision, String firmware, long powerDelivery) {
            this.model = model;
            this.revision = revision;
            this.firmware = firmware;
            this.powerDelivery = powerDelivery;
        }

        @Override
        public String toString() {
            // Example: model A, revision B, firmware 1.2 and pd 3 print as A-B hub=1.2 pd=3.
            return model + "-" + revision + " hub=" + firmware + " pd=" + powerDelivery;
        }
    }

    /**
     * Used for binding and for registering and unregistering this receiver; the Context passed to
     * onReceive is not stored.
     */
    private final Context context;

    private final UartCallback callback;


    /**
     * When false, no service is bound and binder stays null, so every hardware method below throws
     * or returns early.
     */
    private final boolean bindService;

    /**
     * Set when UartService connects and cleared when it disconnects; null until then.
     */
    private UartService.Binder binder;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type is ignored and leaves binder null.
            if (service instanceof UartService.Binder) {
                binder = (UartService.Binder) service;

                // Reports a connection that came up before this receiver was listening, whose
                // ACTION_CONNECTED broadcast could have been missed.
                if (binder.isConnected()) {
                    callback.onConnected();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the binder, then unregisters and unbinds and does both again, so the service
            // is bound anew with BIND_AUTO_CREATE.
            binder = null;
            stop();
            start();
        }
    };

    /**
     * Nothing is registered here; call start.
     */
    public UartReceiver(Context context, UartCallback callback, boolean bindService) {
        this.context = context;
        this.callback = callback;
        this.bindService = bindService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Each action has its own if rather than else-if; since the action strings differ, an
        // intent matches at most one.
        if (intent.getAction() != null) {

            if (intent.getAction().equals(UartConnection.ACTION_REMOTE_COMMAND_RECEIVED) && intent.getExtras() != null) {
                // The enum arrives as a Serializable extra; an intent without it produces no
                // callback.
                RemoteCommand command = (RemoteCommand) intent.getExtras().get(UartConnection.REMOTE_COMMAND_EXTRA_COMMAND);
                if (command != null) {
                    Log.d(LOG_TAG, "onReceive(COMMAND:" + command + ")");
                    onCommand(command, intent.getExtras());
                }
            }

            if (intent.getAction().equals(UartConnection.ACTION_CONNECTED)) {
                Log.d(LOG_TAG, "onReceive(CONNECTED)");
                callback.onConnected();
            }

            if (intent.getAction().equals(UartConnection.ACTION_DISCONNECTED)) {
                Log.d(LOG_TAG, "onReceive(DISCONNECTED)");
                callback.onDisconnected();
            }

            if (intent.getAction().equals(UartConnection.ACTION_JACK_CONNECTED)) {
                Log.d(LOG_TAG, "onReceive(JACK_CONNECTED)");
                callback.onJackConnected();
            }

            if (intent.getAction().equals(UartConnection.ACTION_JACK_DISCONNECTED)) {
                Log.d(LOG_TAG, "onReceive(JACK_DISCONNECTED)");
                callback.onJackDisconnected();
            }

            if (intent.getAction().equals(UartConnection.ACTION_BARREL_JACK_CONNECTED)) {
                Log.d(LOG_TAG, "onReceive(BARREL_JACK_CONNECTED)");
                callback.onBarrelJackConnected();
            }

            if (intent.getAction().equals(UartConnection.ACTION_BARREL_JACK_DISCONNECTED)) {
                Log.d(LOG_TAG, "onReceive(BARREL_JACK_DISCONNECTED)");
                callback.onBarrelJackDisconnected();
            }

        }
    }

    /**
     * Reads the extras written by UartConnection and calls the matching callback. group is read as
     * a signed byte, so a raw 0xFF reaches the callback as -1. SMPTE_NTSC, SMPTE_CINEMA, USB_MODE,
     * TEST_BENCH, MASTER and NO_COMMAND have no case and produce no callback.
     */
    private void onCommand(RemoteCommand command, Bundle extras) {
        Log.d(LOG_TAG, "onCommand()");
        int trackNumber;
        long timeCode;
        long timestamp;
        int routeId;
        int group;
        switch (command) {
            case PLAY:
                group = extras.getByte(UartConnection.REMOTE_COMMAND_EXTRA_GROUP);
                trackNumber = extras.getInt(UartConnection.REMOTE_COMMAND_EXTRA_TRACK_NUMBER);
                callback.onPlay(group, trackNumber);
                break;
            case STOP:
                group = extras.getByte(UartConnection.REMOTE_COMMAND_EXTRA_GROUP);
                trackNumber = extras.getInt(UartConnection.REMOTE_COMMAND_EXTRA_TRACK_NUMBER);
                callback.onStop(group, trackNumber);
                break;
            case FORCE_ROUTE:
                group = extras.getByte(UartConnection.REMOTE_COMMAND_EXTRA_GROUP);
                routeId = extras.getInt(UartConnection.REMOTE_COMMAND_EXTRA_ROUTE_ID);
                callback.onForceRoute(group, routeId);
                break;
            case ALARM_START:
                group = extras.getByte(UartConnection.REMOTE_COMMAND_EXTRA_GROUP);
                callback.onAlarmStart(group);
                break;
            case ALARM_STOP:
                group = extras.getByte(UartConnection.REMOTE_COMMAND_EXTRA_GROUP);
                callback.onAlarmStop(group);
                break;
            case BEEP:
                group = extras.getByte(UartConnection.REMOTE_COMMAND_EXTRA_GROUP);
                callback.onBeep(group);
                break;
            case TURN_OFF:
                group = extras.getByte(UartConnection.REMOTE_COMMAND_EXTRA_GROUP);
                callback.onTurnOff(group);
                break;
            // timeCode is in milliseconds, converted from frames by the connection; timestamp is
            // the wall-clock time at which it was decoded.
            case SMPTE_PAL_SECAM:
                group = extras.getByte(UartConnection.REMOTE_COMMAND_EXTRA_GROUP);
                trackNumber = extras.getInt(UartConnection.REMOTE_COMMAND_EXTRA_TRACK_NUMBER);
                timeCode = extras.getLong(UartConnection.REMOTE_COMMAND_EXTRA_TIME_CODE);
                timestamp = extras.getLong(UartConnection.REMOTE_COMMAND_EXTRA_TIMESTAMP);
                callback.onSync(group, trackNumber, timeCode, timestamp);
        }
    }

    /**
     * Binding is asynchronous: binder is set only when onServiceConnected runs, so hardware calls
     * made right after start can still find it null.
     */
    public void start() {
        Log.d(LOG_TAG, "start()");
        if (bindService) {
            context.bindService(new Intent(context, UartService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // One registration per action on the same receiver instance; stop removes them all with a
        // single unregister call.
        registerLocalReceiver(new IntentFilter(UartConnection.ACTION_CONNECTED));
        registerLocalReceiver(new IntentFilter(UartConnection.ACTION_DISCONNECTED));
        registerLocalReceiver(new IntentFilter(UartConnection.ACTION_REMOTE_COMMAND_RECEIVED));
        registerLocalReceiver(new IntentFilter(UartConnection.ACTION_JACK_CONNECTED));
        registerLocalReceiver(new IntentFilter(UartConnection.ACTION_JACK_DISCONNECTED));
        registerLocalReceiver(new IntentFilter(UartConnection.ACTION_BARREL_JACK_CONNECTED));
        registerLocalReceiver(new IntentFilter(UartConnection.ACTION_BARREL_JACK_DISCONNECTED));
    }

    private void registerLocalReceiver(IntentFilter filter) {
        // Kept private to the app: from API 33 as not exported, below with the app's signature
        // permission.
        ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Call only after start: Android throws IllegalArgumentException when unregistering a
     * receiver, or unbinding a connection, that is not registered or bound.
     */
    public void stop() {
        Log.d(LOG_TAG, "stop()");
        context.unregisterReceiver(this);
        if (bindService) {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * False whenever no service is bound.
     */
    public boolean isConnected() {
        return binder != null && binder.isConnected();
    }

    /**
     * Throws IOException when there is no binder, connection or hub. The product string is split
     * on '-': A-B-1.2 gives model A, revision B and firmware 1.2, while any other number of parts
     * leaves all three null. The power delivery version is read either way, and its IOException
     * propagates.
     */
    public ProductInfo getProductInfo() throws IOException {
        if (binder == null) {
            throw new IOException("No Binder found");
        }
        UartConnection connection = binder.getConnection();
        if (connection == null) {
            throw new IOException("No Connection found");
        }
        UsbHub hub = connection.getHub();
        if (hub == null) {
            throw new IOException("No Hub found");
        }
        String version = hub.getProductInfo();
        String model = null;
        String revision = null;
        String hubFirmware = null;
        if (version != null) {
            String[] parts = version.split("-");
            if (parts.length == 3) {
                model = parts[0];
                revision = parts[1];
                hubFirmware = parts[2];
            }
        }
        long pdVersion = connection.getPowerDeliveryVersion();
        return new ProductInfo(model, revision, hubFirmware, pdVersion);
    }
    
    /**
     * Returns null instead of throwing when there is no binder, connection or hub, and calls
     * initLed on the manager each time it is handed out.
     */
    public LedsManager getLedsManager() throws IOException {
        if (binder == null) {
            return null;
        }
        UartConnection connection = binder.getConnection();
        if (connection == null) {
            return null;
        }
        if (connection.getHub() == null) {
            return null;
        }
        LedsManager ledsManager = connection.getLedsManager();
        ledsManager.initLed();
        return ledsManager;
    }
    
    /**
     * Firmware installs throw IOException when nothing is bound, unlike the reset, flex and codec
     * methods below.
     */
    public boolean installPowerDeliveryFirmware(InputStream inputStream, long fileSize) throws IOException {
        if (binder == null) {
            throw new IOException("No binder found");
        }
        UartConnection connection = binder.getConnection();
        if (connection == null) {
            throw new IOException("No Uart Connection found");
        }
        return connection.installPowerDeliveryFirmware(inputStream, fileSize);
    }

    /**
     * Like flexUsbHub, enableCodec and disableCodec, returns silently when there is no binder or
     * connection, so the caller cannot tell that the call was skipped.
     */
    public void resetPowerDelivery() throws IOException {
        if (binder == null) {
            return;
        }
        UartConnection connection = binder.getConnection();
        if (connection == null) {
            return;
        }
        connection.resetPowerDelivery();
    }

    public void flexUsbHub() throws IOException {
        if (binder == null) {
            return;
        }
        UartConnection connection = binder.getConnection();
        if (connection == null) {
            return;
        }
        connection.flexUsbHub();
    }

    public void enableCodec() throws IOException {
        if (binder == null) {
            return;
        }
        UartConnection connection = binder.getConnection();
        if (connection == null) {
            return;
        }
        connection.enableCodec();
    }

    public void disableCodec() throws IOException {
        if (binder == null) {
            return;
        }
        UartConnection connection = binder.getConnection();
        if (connection == null) {
            return;
        }
        connection.disableCodec();
    }

    /**
     * Throws IOException when nothing is bound; otherwise returns what the connection reports for
     * the install.
     */
    public boolean installUsbHubFirmware(InputStream inputStream) throws IOException {
        if (binder == null) {
            throw new IOException("No binder found");
        }
        UartConnection connection = binder.getConnection();
        if (connection == null) {
            throw new IOException("No Uart Connection found");
        }
        return connection.installUsbHubFirmware(inputStream);
    }

    /**
     * Called from onReceive; with no handler given at registration, that runs on the main thread.
     * group is the frame's group byte, sign-extended.
     */
    public interface UartCallback {
        void onConnected();
        void onDisconnected();
        void onPlay(int group, int trackNumber);
        void onStop(int group, int trackNumber);
        void onSync(int group, int trackNumber, long timeCode, long timestamp);
        void onForceRoute(int group, int routeId);
        void onAlarmStart(int group);
        void onAlarmStop(int group);
        void onBeep(int group);
        void onTurnOff(int group);
        void onJackConnected();
        void onJackDisconnected();
        void onBarrelJackConnected();
        void onBarrelJackDisconnected();
    }

    /**
     * No-op implementation, so a client overrides only the events it needs.
     */
    public static class DefaultUartCallback implements UartCallback {

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onPlay(int group, int trackNumber) {
        }

        @Override
        public void onStop(int group, int trackNumber) {
        }

        @Override
        public void onSync(int group, int trackNumber, long timeCode, long timestamp) {
        }

        @Override
        public void onForceRoute(int group, int routeId) {
        }

        @Override
        public void onAlarmStart(int group) {
        }

        @Override
        public void onAlarmStop(int group) {
        }

        @Override
        public void onBeep(int group) {
        }

        @Override
        public void onTurnOff(int group) {
        }

        @Override
        public void onJackConnected() {

        }

        @Override
        public void onJackDisconnected() {

        }

        @Override
        public void onBarrelJackConnected() {

        }

        @Override
        public void onBarrelJackDisconnected() {

        }
    }


}
