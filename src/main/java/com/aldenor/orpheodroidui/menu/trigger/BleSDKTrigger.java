package com.aldenor.orpheodroidui.menu.trigger;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * A stop triggered by a zone of the beacon SDK (stop property "poi_zone_id").
 */
public class BleSDKTrigger extends Trigger {

    /** The stop's "keycode_ble" property, -1 when absent */
    public int keycodeBLE = -1;
    /** The zone of the stop */
    public String zoneId;
    /** The last event received from the SDK for this zone */
    public String triggerAction;
    /**
     * The trigger's id and name as given by the SDK; both are null until set.
     */
    public String triggerId;
    public String triggerName;
}
