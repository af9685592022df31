/*
 * Holds one beacon's signal settings for a trigger, as a mutable object whose every field Gson
 * maps through an explicit JSON key. ScanBeacon reads rssiInCount and rssiOutCount as the number
 * of consecutive in or out readings needed before its beacon counts as in or out of range.
 * ScanTrigger pairs a config with a beacon by comparing idBeacon with the beacon's id. Fluent
 * methods set a field and return this so calls can be chained, and equals, hashCode and toString
 * read the fields directly.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class BeaconConfig {
    /**
     * ScanTrigger compares this with Beacon.getId by calling equals on it, so it must hold the
     * beacon's id rather than its uuid, and a null value there throws NullPointerException.
     */
    @SerializedName("balise_id")
    private String idBeacon = null;

    /**
     * Read from the JSON key platform; equals and hashCode ignore this field.
     */
    @SerializedName("platform")
    private String target = null;

    @SerializedName("rssi_in")
    private Integer rssiIn = null;

    /**
     * ScanBeacon.isInRange unboxes this value, so it must be non-null before range checks run; a
     * value of 0 or less makes the beacon count as in range with no readings at all.
     */
    @SerializedName("rssi_in_count")
    private Integer rssiInCount = null;

    @SerializedName("rssi_out")
    private Integer rssiOut = null;

    /**
     * ScanBeacon.isOutOfRange unboxes this value when the beacon is not in range, so it must be
     * non-null by then; 0 or less makes any beacon that is not in range count as out of range at
     * once.
     */
    @SerializedName("rssi_out_count")
    private Integer rssiOutCount = null;

    /**
     * Sets idBeacon, the same field setIdBeacon writes, and returns this for chaining.
     */
    public BeaconConfig uuidBeacon(String idBeacon) {
        this.idBeacon = idBeacon;
        return this;
    }

    /**
     * Get idBeacon
     *
     * @return idBeacon
     **/
    public String getIdBeacon() {
        return idBeacon;
    }

    public void setIdBeacon(String idBeacon) {
        this.idBeacon = idBeacon;
    }

    public BeaconConfig rssiIn(Integer rssiIn) {
        this.rssiIn = rssiIn;
        return this;
    }

    /**
     * Get rssiIn
     *
     * @return rssiIn
     **/
    public Integer getRssiIn() {
        return rssiIn;
    }

    public void setRssiIn(Integer rssiIn) {
        this.rssiIn = rssiIn;
    }

    public BeaconConfig rssiInCount(Integer rssiInCount) {
        this.rssiInCount = rssiInCount;
        return this;
    }

    /**
     * Get rssiInCount
     *
     * @return rssiInCount
     **/
    public Integer getRssiInCount() {
        return rssiInCount;
    }

    public void setRssiInCount(Integer rssiInCount) {
        this.rssiInCount = rssiInCount;
    }

    public BeaconConfig rssiOut(Integer rssiOut) {
        this.rssiOut = rssiOut;
        return this;
    }

    /**
     * Get rssiOut
     *
     * @return rssiOut
     **/
    public Integer getRssiOut() {
        return rssiOut;
    }

    public void setRssiOut(Integer rssiOut) {
        this.rssiOut = rssiOut;
    }

    public BeaconConfig rssiOutCount(Integer rssiOutCount) {
        this.rssiOutCount = rssiOutCount;
        return this;
    }

    /**
     * Get rssiOutCount
     *
     * @return rssiOutCount
     **/
    public Integer getRssiOutCount() {
        return rssiOutCount;
    }

    public void setRssiOutCount(Integer rssiOutCount) {
        this.rssiOutCount = rssiOutCount;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BeaconConfig beaconConfig = (BeaconConfig) o;
        // Compares five fields and skips target, so configs that differ only in target are equal;
        // hashCode hashes the same five, which keeps the two consistent.
        return Objects.equals(this.idBeacon, beaconConfig.idBeacon) &&
                Objects.equals(this.rssiIn, beaconConfig.rssiIn) &&
                Objects.equals(this.rssiInCount, beaconConfig.rssiInCount) &&
                Objects.equals(this.rssiOut, beaconConfig.rssiOut) &&
                Objects.equals(this.rssiOutCount, beaconConfig.rssiOutCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(idBeacon, rssiIn, rssiInCount, rssiOut, rssiOutCount);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconConfig {\n");

        // idBeacon is printed under the label uuidBeacon, the name of its fluent setter rather
        // than of the field.
        sb.append("    uuidBeacon: ").append(toIndentedString(idBeacon)).append("\n");
        sb.append("    target: ").append(toIndentedString(target)).append("\n");
        sb.append("    rssiIn: ").append(toIndentedString(rssiIn)).append("\n");
        sb.append("    rssiInCount: ").append(toIndentedString(rssiInCount)).append("\n");
        sb.append("    rssiOut: ").append(toIndentedString(rssiOut)).append("\n");
        sb.append("    rssiOutCount: ").append(toIndentedString(rssiOutCount)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        // Indents every line after the first by four spaces, so a multi-line value lines up under
        // its label.
        return o.toString().replace("\n", "\n    ");
    }
}
