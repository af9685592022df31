package com.aldenor.orpheodroidui.triggering.manager.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.aldenor.blesdk.BleScan;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.menu.trigger.BleSDKTrigger;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.util.ArrayList;
import java.util.List;

public class BleSdkTriggeringManager extends BaseBleTriggeringManager {

    /**
     * List of trigger created when the tour is loaded
     */
    private List<BleSDKTrigger> sdkTriggers;

    /**
     * Name of the last triggered zone
     */
    private String lastTriggeredZoneName = null;

    /**
     * Last scan trigger (Bluetooth beacon detected) user is currently on
     */
    private Intent lastScan = null;

    /**
     * Broadcast receiver of scan events, from the Bluetooth SDK
     */
    private final BroadcastReceiver receiverScanBleSDK = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without extras are dropped, but the watchdog is not rescheduled for them.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            String triggerAction = bundle.getString(BleScan.INTENT_EXTRA_TRIGGER_ACTION);
            String triggerId = bundle.getString(BleScan.INTENT_EXTRA_TRIGGER_ID);
            String triggerName = bundle.getString(BleScan.INTENT_EXTRA_TRIGGER_NAME);

            // Zone events need both an action and an id. Any broadcast that gets past the extras
            // check still postpones the Bluetooth reset below.
            if (triggerAction != null && triggerId != null) {
                // Stored so that initTriggers can send it again after a tour is reloaded and apply
                // the current zone to the new triggers.
                lastScan = intent;
                showDebugToast("triggerAction : " + triggerAction + " / triggerId : " + triggerId);
                BleSDKTrigger bleSDKTrigger = getTrigger(triggerAction, triggerId, triggerName);
                trigger(bleSDKTrigger);
            }
            scheduleBluetoothCheck();
        }
    };

    /**
     * Constructor
     *
     * @param context    context of the global application
     */
    public BleSdkTriggeringManager(Context context, TriggeringService triggeringService ) {
        super(context, triggeringService);

        // Scanning starts immediately in the constructor, before any tour is loaded, so early
        // events are matched against an empty or null trigger list.
        startScan(context);
    }

    @Override
    protected void startScan(Context context) {
        if (context == null) {
            return;
        }

        IntentFilter bleSDKFilter = new IntentFilter(BleScan.BROADCAST_ACTION_FILTER);
        // Registered as not exported, so only broadcasts from inside the app reach it. The
        // constructor and the permission grant both start the scan: a second registration would
        // hand every zone event over twice, so the first one goes.
        stopScan(context);
        ContextCompat.registerReceiver(context, this.receiverScanBleSDK, bleSDKFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void stopScan(Context context) {
        if (context == null) {
            return;
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // stopScan may run after onDestroy or before any start, so that case is ignored.
        try {
            context.unregisterReceiver(this.receiverScanBleSDK);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void initTriggers(Tour tour) {

        sdkTriggers = new ArrayList<>();

        if (tour == null || tour.getStopList() == null) {
            return;
        }
        for (Stop stop : tour.getStopList()) {

            if (stop.getPropertySet() == null || stop.getPropertySet().getList() == null){
                continue;
            }

            // -1 means the property is missing or could not be parsed. One bad property only skips
            // that property, not the whole stop.
            int keycode = -1;
            int keycodeBLE = -1;
            String zoneId = null;
            for (Property property : stop.getPropertySet().getList()) {
                try {
                    if (property.getName().equals("keycode")) {
                        keycode = Integer.parseInt(property.getProperty());
                    }
                    if (property.getName().equals("keycode_ble")) {
                        keycodeBLE = Integer.parseInt(property.getProperty());
                    }
                    if (property.getName().equals("poi_zone_id")) {
                        zoneId = property.getProperty();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Only stops that have a poi_zone_id become SDK triggers; keycodes may stay -1.
            if (zoneId != null) {
                BleSDKTrigger trigger = new BleSDKTrigger();
                trigger.zoneId = zoneId;
                trigger.keycode = keycode;
                trigger.keycodeBLE = keycodeBLE;
                trigger.stop = stop;
                sdkTriggers.add(trigger);
            }
        }

        // The replayed intent comes back through the receiver, so the current zone is matched
        // against the triggers just built.
        if (lastScan != null) {
            LOG.debug("Re-send last scan intent");
            contextWeakReference.get().sendBroadcast(lastScan);
        }
    }

    /**
     * Unregister broadcast receiver of scan event done from the BLE SDK, when the triggering service
     * is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }
        try {
            context.unregisterReceiver(this.receiverScanBleSDK);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Get the trigger from the list of sdkTriggers.
     * If the received zoneId BLE match the zoneId of a trigger in the SDK list,
     * then we fill in this trigger and return it.
     * Trigger attributes received in SDK, such as triggerAction and triggerId, are also filled in
     * if the trigger has been found in the list.
     *
     * @param triggerAction received in intent by BLE SDK
     * @param triggerId received in intent by BLE SDK (= zoneId of the Bluetooth beacon)
     * @param triggerName received in intent by BLE SDK
     * @return trigger either filled in from the list of sdkTriggers, or new one with only properties
     *         received in SDK
     */
    private BleSDKTrigger getTrigger(String triggerAction, String triggerId, String triggerName) {
        // When no zone matches, a new trigger holding only the SDK fields is returned, with no
        // stop attached.
        BleSDKTrigger trigger = new BleSDKTrigger();
        trigger.triggerAction = triggerAction;
        trigger.triggerId = triggerId;
        trigger.triggerName = triggerName;

        if (sdkTriggers != null) {
            for (BleSDKTrigger t : sdkTriggers) {
                // Case-insensitive match; the first match wins. The shared list entry is changed
                // in place and returned, so its action, id and name keep the latest event.
                if (t.zoneId != null && t.zoneId.equalsIgnoreCase(triggerId)) {
                    trigger = t;
                    trigger.triggerAction = triggerAction;
                    trigger.triggerId = triggerId;
                    trigger.triggerName = triggerName;
                    break;
                }
            }
        }

        return trigger;
    }

    /**
     * Ask for the triggering service to trigger this BLE SDK trigger, if their stop has
     * not been played recently, and record the trigger name for the Analytics purpose
     *
     * @param bleSDKTrigger    trigger to be triggered
     */
    private void trigger(BleSDKTrigger bleSDKTrigger) {
        if (!triggeringServiceReference.get().shouldTrigger(bleSDKTrigger)) {
            LOG.debug("Event should not be triggered");
            return;
        }

        // Only LEAVING_AREA counts as an exit. Any other action, including an unknown one, is
        // treated as entering.
        if (bleSDKTrigger.triggerAction != null && bleSDKTrigger.triggerAction.equals(BleScan.ACTION.LEAVING_AREA.toString())) {
            triggeringServiceReference.get().exitTrigger(bleSDKTrigger);
        } else {
            Context context = contextWeakReference.get();
            if (context != null) {
                // The previous zone name is sent before it is overwritten, so analytics records
                // the move from zone to zone.
                AnalyticsManager.sendBleEnterArea(context, bleSDKTrigger.triggerName, lastTriggeredZoneName);
            }
            lastTriggeredZoneName = bleSDKTrigger.triggerName;
            triggeringServiceReference.get().trigger(bleSDKTrigger);
        }
    }
}
