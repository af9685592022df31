package com.aldenor.orpheodroidui.stop.map;

/**
 * A position on a tiled map: percentages of the map size as read from the marker assets, or map
 * pixels once the marker is placed (see StopMapFragment.addMarker).
 */
public class XYPosition {

    /**
     * The unit depends on the stage: percentages before placement, map pixels after.
     */
    public double x;
    public double y;

    public XYPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
