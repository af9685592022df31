package com.aldenor.orpheodroidui.menu.trigger;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * A stop triggered by an infrared key code (stop property "keycode_ir").
 */
public class InfraredTrigger extends Trigger {

    /** The infrared code of the stop, -1 when absent */
    public int keycodeIR = -1;
}
