/*
 * Value object for a beacon's position on the map; two positions are equal when both coordinates
 * are equal.
 */
package com.aldenor.blesdk.model;

import java.util.Objects;

/**
 * Where a beacon stands on the site map.
 */
public class PositionBeacon {
    private Double x = null;
    private Double y = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // PositionBeacon.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PositionBeacon position = (PositionBeacon) o;
        // Objects.equals treats two null coordinates as equal, so two unset positions compare
        // equal.
        return Objects.equals(x, position.x) && Objects.equals(y, position.y);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y);
    }

    @Override
    public String toString() {
        return "class PositionBeacon { x: " + x + ", y: " + y + " }";
    }
}
