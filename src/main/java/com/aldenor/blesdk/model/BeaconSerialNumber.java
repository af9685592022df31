package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * The serial number a beacon advertises in its device name, keyed by the beacon's id.
 */
public class BeaconSerialNumber {

    /**
     * The keys are the JSON field names; the Java names may change freely.
     */
    @SerializedName("balise_id")
    private String beaconId = null;

    /**
     * Null when the key is absent from the JSON.
     */
    @SerializedName("serial_number")
    private Integer serialNumber = null;

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public Integer getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }
}
