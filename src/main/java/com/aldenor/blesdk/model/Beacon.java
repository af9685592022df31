/*
 * Holds one beacon's description as a mutable object that Gson maps to and from JSON. JSON keys
 * come from the SerializedName annotations, or from the field name for fields without one. Each
 * field has a getter and setter, and most also have a fluent method that sets the field and
 * returns this, so calls can be chained. equals, hashCode and toString read the fields directly.
 * toString nests each child object's own multi-line output by indenting it through
 * toIndentedString.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A Beacon entity
 */
public class Beacon {
    /**
     * Gson fills these five fields from the JSON keys named in their annotations, which differ
     * from the Java field names for three of them.
     */
    @SerializedName("id")
    private String id = null;

    @SerializedName("uuid")
    private String uuid = null;

    @SerializedName("batterie_changee")
    private String batteryChanged = null;

    @SerializedName("niveau_batterie")
    private Integer batteryLevel = null;

    @SerializedName("serial_number")
    private Integer serialNumber = null;

    /**
     * These fields carry no annotation, so Gson matches them by field name unless the Gson
     * instance in use sets another naming policy.
     */
    private Integer major = null;
    private Integer minor = null;
    private String modele = null;
    private String description = null;
    private Boolean configuredWithMac = null;
    private Integer refreshRate = null;
    private Integer txPowerLevel = null;
    private PositionBeacon position = null;
    /**
     * Starts as an empty list rather than null so addPhotosItem can append at once; photos and
     * setPhotos replace it with the caller's own list reference, and passing null there makes a
     * later addPhotosItem throw NullPointerException.
     */
    private List<String> photos = new ArrayList<String>();

    /**
     * Writes the id field, not uuid, and returns this for chaining; uuid itself is set only by
     * setUuid or by Gson.
     */
    public Beacon uuid(String id) {
        this.id = id;
        return this;
    }

    /**
     * Get uuid
     *
     * @return uuid
     **/
    public String getUuid() {
        return uuid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Takes a primitive int, so the value is autoboxed and this method cannot set major to null,
     * while setMajor accepts null.
     */
    public Beacon major(int major) {
        this.major = major;
        return this;
    }

    /**
     * Get major
     *
     * @return major
     **/
    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Beacon minor(Integer minor) {
        this.minor = minor;
        return this;
    }

    /**
     * Get minor
     *
     * @return minor
     **/
    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public Beacon modele(String modele) {
        this.modele = modele;
        return this;
    }

    /**
     * Get modele
     *
     * @return modele
     **/
    public String getModele() {
        return modele;
    }

    public void setModele(String modele) {
        this.modele = modele;
    }

    public Beacon description(String description) {
        this.description = description;
        return this;
    }

    /**
     * Get description
     *
     * @return description
     **/
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Beacon configuredWithMac(Boolean configuredWithMac) {
        this.configuredWithMac = configuredWithMac;
        return this;
    }

    /**
     * Get configuredWithMac
     *
     * @return configuredWithMac
     **/
    public Boolean getConfiguredWithMac() {
        return configuredWithMac;
    }

    public void setConfiguredWithMac(Boolean configuredWithMac) {
        this.configuredWithMac = configuredWithMac;
    }

    public Beacon refreshRate(Integer refreshRate) {
        this.refreshRate = refreshRate;
        return this;
    }

    /**
     * Get refreshRate
     *
     * @return refreshRate
     **/
    public Integer getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(Integer refreshRate) {
        this.refreshRate = refreshRate;
    }

    public Beacon txPowerLevel(Integer txPowerLevel) {
        this.txPowerLevel = txPowerLevel;
        return this;
    }

    /**
     * Get txPowerLevel
     *
     * @return txPowerLevel
     **/
    public Integer getTxPowerLevel() {
        return txPowerLevel;
    }

    public void setTxPowerLevel(Integer txPowerLevel) {
        this.txPowerLevel = txPowerLevel;
    }

    public Beacon position(PositionBeacon position) {
        this.position = position;
        return this;
    }

    /**
     * Get position
     *
     * @return position
     **/
    public PositionBeacon getPosition() {
        return position;
    }

    public void setPosition(PositionBeacon position) {
        this.position = position;
    }

    /**
     * Stores the given list object itself, so later changes the caller makes to that list show up
     * here too.
     */
    public Beacon photos(List<String> photos) {
        this.photos = photos;
        return this;
    }

    /**
     * Appends to whatever list photos currently references, keeping duplicates; if photos was set
     * to null this throws NullPointerException.
     */
    public Beacon addPhotosItem(String photo) {
        this.photos.add(photo);
        return this;
    }

    /**
     * Get photos
     *
     * @return photos
     **/
    public List<String> getPhotos() {
        return photos;
    }

    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }


    /**
     * The getClass test means an instance of a subclass such as ScanBeacon never equals a plain
     * Beacon, even with identical fields.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Beacon beacon = (Beacon) o;
        // Compares thirteen fields and leaves out batteryChanged, so two beacons that differ only
        // in batteryChanged are equal.
        return Objects.equals(this.uuid, beacon.uuid) &&
                Objects.equals(this.id, beacon.id) &&
                Objects.equals(this.major, beacon.major) &&
                Objects.equals(this.minor, beacon.minor) &&
                Objects.equals(this.modele, beacon.modele) &&
                Objects.equals(this.description, beacon.description) &&
                Objects.equals(this.configuredWithMac, beacon.configuredWithMac) &&
                Objects.equals(this.refreshRate, beacon.refreshRate) &&
                Objects.equals(this.txPowerLevel, beacon.txPowerLevel) &&
                Objects.equals(this.batteryLevel, beacon.batteryLevel) &&
                Objects.equals(this.position, beacon.position) &&
                Objects.equals(this.serialNumber, beacon.serialNumber) &&
                Objects.equals(this.photos, beacon.photos);
    }

    @Override
    public int hashCode() {
        // Hashes ten of the fields compared in equals, leaving out id, batteryLevel and
        // serialNumber; because these are a subset, equal beacons still get equal hashes, but
        // beacons differing only in those three fields share a hash.
        return Objects.hash(uuid, major, minor, modele, description, configuredWithMac, refreshRate, txPowerLevel, position, photos);
    }


    @Override
    public String toString() {
        // Prints every field except batteryChanged, one per line, with null values shown as the
        // text null and position and photos shown through their own toString.
        StringBuilder sb = new StringBuilder();
        sb.append("class Beacon {\n");

        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
        sb.append("    major: ").append(toIndentedString(major)).append("\n");
        sb.append("    minor: ").append(toIndentedString(minor)).append("\n");
        sb.append("    modele: ").append(toIndentedString(modele)).append("\n");
        sb.append("    description: ").append(toIndentedString(description)).append("\n");
        sb.append("    batteryLevel: ").append(toIndentedString(batteryLevel)).append("\n");
        sb.append("    configuredWithMac: ").append(toIndentedString(configuredWithMac)).append("\n");
        sb.append("    refreshRate: ").append(toIndentedString(refreshRate)).append("\n");
        sb.append("    txPowerLevel: ").append(toIndentedString(txPowerLevel)).append("\n");
        sb.append("    position: ").append(toIndentedString(position)).append("\n");
        sb.append("    photos: ").append(toIndentedString(photos)).append("\n");
        sb.append("    serialNumber: ").append(toIndentedString(serialNumber)).append("\n");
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
        // Indents every line after the first by four spaces, so "a\nb" becomes "a\n    b" and a
        // nested object's lines sit under its field label.
        return o.toString().replace("\n", "\n    ");
    }

    /**
     * batteryChanged is a plain String reachable only through this getter and its setter; it takes
     * no part in equals, hashCode or toString.
     */
    public String getBatteryChanged() {
        return batteryChanged;
    }

    public void setBatteryChanged(String batteryChanged) {
        this.batteryChanged = batteryChanged;
    }

    /**
     * batteryLevel and serialNumber have no fluent methods, so they are set only by these setters
     * or by Gson.
     */
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Integer getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }
}
