package com.aldenor.orpheodroidui;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;

import java.util.Comparator;

/**
 * Orders stops by their "keycode" property (a stop without one comes first, as -1), then by id, so
 * that a set of stops is sorted by keycode and holds each stop once. A null stop comes before all.
 */
public class StopKeycodeComparator implements Comparator<Stop> {

    @Override
    public int compare(Stop stop1, Stop stop2) {
        if (stop1 == stop2) return 0;
        if (stop1 == null) return -1;
        if (stop2 == null) return 1;

        int result = Integer.compare(keycode(stop1), keycode(stop2));
        if (result != 0) return result;

        // A missing id counts as "", so two stops with the same keycode and no id compare equal
        // and a sorted set keeps only one of them.
        String id1 = stop1.getId() == null ? "" : stop1.getId();
        String id2 = stop2.getId() == null ? "" : stop2.getId();
        return id1.compareTo(id2);
    }

    private static int keycode(Stop stop) {
        // The property is looked up on every comparison.
        Integer keycode = TourMLManager.getInstance().getIntProperty(stop, "keycode");
        return keycode == null ? -1 : keycode;
    }
}
