/*
 * Returns the distance in metres between two latitude/longitude points, read from results[0] of
 * Location.distanceBetween.
 */
package com.aldenor.orpheodroidutils;

import android.location.Location;

public class GPS {

	public static double gps2m(double stepLat, double stepLng, double anteLat, double anteLng) {
	
		float[] results = new float[2];
		Location.distanceBetween(stepLat, stepLng, anteLat, anteLng, results);
		return results[0];
	}
	
}
