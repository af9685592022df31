package com.aldenor.orpheodroidui.menu.trigger.api;

import android.content.Context;

/**
 * Recovers the configuration of the beacon SDK: its zones, triggers and beacons, as JSON arrays.
 */
public interface IBleTriggering {

    /**
     * Recovers the configuration from the beacon back end.
     */
    void recoverConfig(Context context, RecoverBleTriggeringConfigHandler configHandler);

    /**
     * Recovers the configuration saved on the device.
     */
    void recoverConfigOffline(Context context, RecoverBleTriggeringConfigHandler configHandler);

    /**
     * Result of a configuration recovery.
     */
    interface RecoverBleTriggeringConfigHandler {
        /**
         * Called when no configuration could be had; nothing tells which part failed.
         */
        void onRecoverError();

        /**
         * Each argument is a JSON array as a string, in the order zones, triggers, beacons.
         */
        void onRecoverSuccess(String zonesJsonArray, String triggersJsonArray, String beaconsJsonArray);
    }
}
