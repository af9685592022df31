/*
 * A single shared broadcast receiver watches Bluetooth LE scan broadcasts for a configured set of
 * device addresses and opens AlarmActivity when one of them reports a signal stronger than its
 * threshold. initFromJson fills the set from a JSON array and binds TriggeringService, and
 * register must also be called before any broadcast reaches onReceive. Once the alarm fires,
 * alarmTriggered stays set and further matches are ignored until resetTrigger clears it.
 */
package com.aldenor.orpheodroidui.alarm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldenor.blesdk.BleScan;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmBleReceiver extends BroadcastReceiver implements ServiceConnection {

    private static final Logger LOG = LoggerFactory.getLogger(AlarmBleReceiver.class);

    /**
     * Created on the first getInstance call and reused afterwards, so the address set and trigger
     * flag are shared by every caller.
     */
    private static AlarmBleReceiver instance;

    /**
     * Entries checked against each incoming broadcast, filled only through addAlarmBle.
     */
    private final Set<AlarmBle> bleMacAddress = new HashSet<>();

    /**
     * Latch set by triggerAlarm; while true, onReceive never fires again.
     */
    private boolean alarmTriggered;

    private AlarmBleReceiver() {
    }

    public static AlarmBleReceiver getInstance() {
        if (instance == null) {
            instance = new AlarmBleReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }


        String macAddress = null;
        // Marker value meaning no RSSI was read, either because the extra was absent or because
        // the action matched neither branch below.
        final int DEFAULT_RSSI = 666;
        int rssi = DEFAULT_RSSI;
        // Both actions carry the same data under different extra keys, so each branch only reads
        // its own keys.
        if ("ble_service".equals(intent.getAction())) {
            macAddress = extras.getString("ble_service_mac_address");
            rssi = extras.getInt("ble_service_rssi", DEFAULT_RSSI);
        } else if (BleScan.BROADCAST_ACTION_FILTER.equals(intent.getAction())) {
            macAddress = extras.getString(BleScan.INTENT_EXTRA_BEACON_ADDRESS);
            rssi = extras.getInt(BleScan.INTENT_EXTRA_BEACON_RSSI, DEFAULT_RSSI);
        }
        // Broadcasts with an unknown action or without an RSSI stop here, before any address
        // comparison.
        if (rssi == DEFAULT_RSSI) {
            return;
        }


        for (final AlarmBle alarmBle : bleMacAddress) {
            // Addresses compare case-insensitively, and a null address never matches. The signal
            // must be strictly above the threshold: with getRssiIn() of -70, an rssi of -65 fires
            // and -70 does not.
            if (!alarmTriggered && alarmBle.getMacAddress().equalsIgnoreCase(macAddress) && rssi > alarmBle.getRssiIn()) {
                triggerAlarm(context);
                // Stops at the first matching entry, so one broadcast starts at most one
                // AlarmActivity.
                return;
            }
        }
    }



    /**
     * Null entries, including null elements of a parsed JSON array, are skipped.
     */
    public void addAlarmBle(final AlarmBle alarmBle) {
        if(alarmBle == null)
            return;
        LOG.debug("addAlarmBle " + alarmBle.getMacAddress());
        bleMacAddress.add(alarmBle);
    }

    public void register(final Context context) {
        // Ble of the Service
        final Context applicationContext = context.getApplicationContext();
        // The same receiver is registered twice on the application context, once per action, and
        // neither registration is exported to other apps.
        ContextCompat.registerReceiver(applicationContext,  this , new IntentFilter("ble_service"),  ContextCompat.RECEIVER_NOT_EXPORTED);

        // Ble without service
        ContextCompat.registerReceiver(applicationContext, this, new IntentFilter(BleScan.BROADCAST_ACTION_FILTER),ContextCompat.RECEIVER_NOT_EXPORTED);
    }




    /**
     * Returns without change on a null argument or malformed JSON. The service is bound only after
     * the entries are added, and only when the array has at least one element.
     */
    public void initFromJson(final Context context, final String alarmBleJson) {
        if (context == null || alarmBleJson == null) {
            return;
        }
        final Gson gson = new Gson();
        final AlarmBle[] alarms;
        try {
            alarms = gson.fromJson(alarmBleJson, AlarmBle[].class);

        } catch (com.google.gson.JsonSyntaxException e) {
            e.printStackTrace();
            return;
        }
        // A JSON "null" literal or empty input makes fromJson return null; nothing is added then.
        if (alarms == null) {
            return;
        }
        for (final AlarmBle ble : alarms) {
            addAlarmBle(ble);
        }
        if (alarms.length > 0) {
            // BIND_AUTO_CREATE creates the service if needed and keeps it running while this
            // binding lasts. The connection callbacks below do nothing.
            context.getApplicationContext().bindService(new Intent(context, TriggeringService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
    }

    @Override
    public void onServiceDisconnected(final ComponentName arg0) {
    }

    public void resetTrigger() {
        alarmTriggered = false;
    }

    /**
     * The flag is set before the null check, so a null context still blocks later alarms without
     * opening anything.
     */
    private void triggerAlarm(final Context context) {
        LOG.debug("triggerAlarm");
        alarmTriggered = true;
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, AlarmActivity.class);
        // NEW_TASK is required because the context passed to a receiver is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
