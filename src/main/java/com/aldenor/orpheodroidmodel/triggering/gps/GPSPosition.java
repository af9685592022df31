/*
 * Holds an immutable longitude and latitude in degrees.
 */
package com.aldenor.orpheodroidmodel.triggering.gps;

/**
 * A point on earth, in degrees.
 */
public class GPSPosition {

    private final double longitude;
    private final double latitude;

    /**
     * Longitude comes first here, the reverse of the getter order, and swapping the arguments
     * silently moves the point.
     */
    public GPSPosition(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
