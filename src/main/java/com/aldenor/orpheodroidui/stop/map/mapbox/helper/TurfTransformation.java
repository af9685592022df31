/*
 * Builds circle polygons on the globe by projecting evenly spaced points from a center along
 * great-circle bearings. circle samples steps bearings, asks destination for each point and closes
 * the ring. destination turns the distance into an angle with a per-unit factor from FACTORS and
 * uses the spherical destination formula. The two degree/radian helpers handle the conversions
 * both ways.
 */
package com.aldenor.orpheodroidui.stop.map.mapbox.helper;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Geodesic helpers to build circle polygons around a point.
 */
public final class TurfTransformation {

    /**
     * Point count used by the two shorter circle overloads, so their rings hold 64 sampled points
     * plus the repeated first one.
     */
    private static final int DEFAULT_STEPS = 64;
    /**
     * Maps a unit name to the divisor that turns a distance in that unit into an angle in radians;
     * the keys are matched exactly and case-sensitively, and an unknown unit makes the lookup
     * return null, which fails when unboxed in destination.
     */
    private static final Map<String, Double> FACTORS = new HashMap<>();

    static {
        FACTORS.put("miles", 3960.0);
        FACTORS.put("nauticalmiles", 3441.145);
        FACTORS.put("degrees", 57.2957795);
        FACTORS.put("radians", 1.0);
        FACTORS.put("inches", 250905600.0);
        FACTORS.put("yards", 6969600.0);
        FACTORS.put("meters", 6373000.0);
        FACTORS.put("centimeters", 637300000.0);
        FACTORS.put("kilometers", 6373.0);
        FACTORS.put("feet", 20908792.65);
        FACTORS.put("centimetres", 637300000.0);
        FACTORS.put("metres", 6373000.0);
        FACTORS.put("kilometres", 6373.0);
    }

    private TurfTransformation() {}

    public static Polygon circle(Point center, double radius) {
        return circle(center, radius, DEFAULT_STEPS, "kilometers");
    }

    public static Polygon circle(Point center, double radius, String unit) {
        return circle(center, radius, DEFAULT_STEPS, unit);
    }

    /**
     * Samples bearings i * 360 / steps for i from 0 to steps - 1, so steps = 4 gives 0, 90, 180
     * and 270 degrees and a ring of 5 points once closed; steps of zero or less yields a polygon
     * with one empty ring.
     */
    public static Polygon circle(Point center, double radius, int steps, String unit) {
        List<Point> coordinates = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            coordinates.add(
                    destination(center, radius, (i * 360.0) / (double) steps, unit));
        }
        // A GeoJSON linear ring must end on its first position, so the first sampled point is
        // appended again.
        if (!coordinates.isEmpty()) {
            coordinates.add(coordinates.get(0));
        }
        List<List<Point>> coordinatesContainer = new ArrayList<>();
        coordinatesContainer.add(coordinates);
        return Polygon.fromLngLats(coordinatesContainer);
    }

    /**
     * Great-circle destination: latitude comes from asin of the spherical law of cosines, and
     * longitude is shifted by atan2 of the east-west and north-south parts; all math runs in
     * radians and is converted back to degrees.
     */
    public static Point destination(Point point, double distance, double bearing, String units) {
        double longitude = degreesToRadians(point.longitude());
        double latitude = degreesToRadians(point.latitude());
        double bearingRad = degreesToRadians(bearing);

        // Angular distance, e.g. 1 kilometre / 6373 ≈ 0.000157 rad.
        double radians = distance / FACTORS.get(units);

        double latitudeDestination = Math.asin(Math.sin(latitude) * Math.cos(radians)
                + Math.cos(latitude) * Math.sin(radians) * Math.cos(bearingRad));
        double longitudeDestination = longitude + Math.atan2(Math.sin(bearingRad)
                        * Math.sin(radians) * Math.cos(latitude),
                Math.cos(radians) - Math.sin(latitude) * Math.sin(latitudeDestination));

        return Point.fromLngLat(radiansToDegrees(longitudeDestination),
                radiansToDegrees(latitudeDestination));
    }

    public static double degreesToRadians(double degrees) {
        // The modulo runs before the conversion and keeps the sign, so 450 becomes 90 and then
        // π/2, while -90 stays -90 and becomes -π/2.
        return degrees % 360 * Math.PI / 180;
    }

    public static double radiansToDegrees(double radians) {
        // Reduced modulo 2π before conversion with the sign kept, so 3π becomes π and then 180
        // degrees.
        return radians % (2 * Math.PI) * 180 / Math.PI;
    }

}
