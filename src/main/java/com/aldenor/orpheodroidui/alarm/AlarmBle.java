package com.aldenor.orpheodroidui.alarm;

import java.util.Objects;

/**
 * A beacon that raises the anti-theft alarm when it is seen stronger than its RSSI threshold.
 * Read with Gson from the theme property "alarm_ble_json", e.g.
 * [{"macAddress": "AA:BB:CC:DD:EE:FF", "rssiIn": -70}].
 */
public class AlarmBle {

    /**
     * Gson fills both fields by reflection. A missing key leaves null here and 0 in rssiIn.
     */
    private String macAddress;
    private int rssiIn;

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssiIn() {
        return rssiIn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlarmBle alarmBle = (AlarmBle) o;
        // The threshold is part of equality, so the same address with two thresholds makes two
        // distinct entries.
        return rssiIn == alarmBle.rssiIn && Objects.equals(macAddress, alarmBle.macAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(macAddress, rssiIn);
    }
}
