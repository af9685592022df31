/*
 * Mutable bean for one zone trigger, with a getter and a setter for each field. Nothing is
 * validated and there are no defaults: every field stays null until it is set, so readers must
 * handle null lists and thresholds themselves.
 */
package com.aldenor.blesdk.model;

import java.util.List;

/**
 * Ties a zone to the beacons that reveal it: the zone is entered when at least
 * nbMinBeaconConsiderInRange of configBeacons are in range, and left when at least
 * nbMinBeaconConsiderOutOfRange are out of range. idTours, when set, limits it to those tours.
 */
public class Trigger {
    /**
     * Each BeaconConfig names its beacon through getIdBeacon and carries that beacon's rssiIn and
     * rssiOut thresholds. The same beacon id may appear in more than one entry.
     */
    private List<BeaconConfig> configBeacons = null;
    private String idZone = null;
    /**
     * Boxed Integer, where null means unset. Unboxing a null threshold, for example by comparing
     * it with an int count, throws NullPointerException.
     */
    private Integer nbMinBeaconConsiderInRange = null;
    /**
     * Also a count of beacons, not an rssi value, and null until it is set.
     */
    private Integer nbMinBeaconConsiderOutOfRange = null;
    private String uuid = null;
    private String triggerInAction = null;
    private String triggerOutAction = null;
    private String name = null;
    private List<String> idTours = null;
    private Integer version = null;

    /**
     * Returns the stored list itself, so changes made through it reach this trigger.
     */
    public List<BeaconConfig> getConfigBeacons() {
        return configBeacons;
    }

    /**
     * Stores the given list reference as is, without copying it.
     */
    public void setConfigBeacons(List<BeaconConfig> configBeacons) {
        this.configBeacons = configBeacons;
    }

    public String getIdZone() {
        return idZone;
    }

    public void setIdZone(String idZone) {
        this.idZone = idZone;
    }

    public Integer getNbMinBeaconConsiderInRange() {
        return nbMinBeaconConsiderInRange;
    }

    public void setNbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
        this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
    }

    public Integer getNbMinBeaconConsiderOutOfRange() {
        return nbMinBeaconConsiderOutOfRange;
    }

    public void setNbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
        this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTriggerInAction() {
        return triggerInAction;
    }

    public void setTriggerInAction(String triggerInAction) {
        this.triggerInAction = triggerInAction;
    }

    public String getTriggerOutAction() {
        return triggerOutAction;
    }

    public void setTriggerOutAction(String triggerOutAction) {
        this.triggerOutAction = triggerOutAction;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getIdTours() {
        return idTours;
    }

    public void setIdTours(List<String> idTours) {
        this.idTours = idTours;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
