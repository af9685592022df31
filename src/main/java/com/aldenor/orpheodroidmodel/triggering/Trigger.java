package com.aldenor.orpheodroidmodel.triggering;

import com.aldenor.orpheodroidmodel.tourml.Stop;

/**
 * Something that can start a stop: the stop and its keycode (-1 when it has none).
 */
public class Trigger {

    /**
     * -1 means no keycode, so check for it before matching keys.
     */
    public int keycode = -1;
    public Stop stop;
}
