package com.aldenor.orpheodroidmodel.triggering.gps;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * A trigger around a position: entered inside the inner radius, left outside the outer one
 * (both in metres).
 */
public class GPSTrigger extends Trigger {

    public GPSPosition position;
    public double innerRadius;
    /**
     * A gap between the radii stops a position at the edge from toggling.
     */
    public double outerRadius;
    public boolean isAlreadyTriggered;
    public boolean isEntering;
}
