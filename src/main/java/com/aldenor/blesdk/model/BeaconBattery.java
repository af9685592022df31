package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * The battery level a beacon last advertised (BLE battery service 0x180F), keyed by the
 * beacon's id as the back end names it.
 */
public class BeaconBattery {

    /**
     * The SerializedName keys are the JSON field names; renaming the Java fields leaves the
     * mapping unchanged.
     */
    @SerializedName("balise_id")
    private String beaconId = null;

    /**
     * Null when the key is absent from the JSON.
     */
    @SerializedName("niveau_batterie")
    private Integer batteryLevel = null;

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
