/*
 * Builds GPS triggers from tour stops by reading each stop's keycode and geoposition properties
 * through the shared TourMLManager instance, using the caller's radii when a stop has none. Stops
 * without usable coordinates are dropped, so the result can be shorter than the input list.
 */
package com.aldenor.orpheodroidui.triggering.manager

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition
import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger

object TriggerUtils {

  // Transform a list of stop into a list of GPS trigger
  fun stopsToGpsTrigger(stops: List<Stop>, defaultInnerRadius: Double, defaultOuterRadius: Double): List<GPSTrigger> {
    val gpsTriggers = mutableListOf<GPSTrigger>()

    for(stop in stops) {
      val gpsTrigger: GPSTrigger?

      val keyCode = TourMLManager.getInstance().getIntProperty(stop, "keycode") ?: -1
      // A missing or non-numeric coordinate becomes 0.0, which the check below treats as absent.
      val latitude = TourMLManager.getInstance().getProperty(stop, "geoposition_latitude")
        ?.toDoubleOrNull() ?: 0.0
      val longitude = TourMLManager.getInstance().getProperty(stop, "geoposition_longitude")
        ?.toDoubleOrNull() ?: 0.0
      // Per-stop radii win only when present and parseable, so a value of "abc" falls back to
      // defaultInnerRadius.
      val innerRadius = TourMLManager.getInstance()
        .getProperty(stop, "geoposition_inner_radius")?.toDoubleOrNull() ?: defaultInnerRadius
      val outerRadius = TourMLManager.getInstance()
        .getProperty(stop, "geoposition_outer_radius")?.toDoubleOrNull() ?: defaultOuterRadius

      // A stop lying exactly on latitude 0 or longitude 0 is skipped too, since 0.0 doubles as the
      // missing marker.
      gpsTrigger =
         if (longitude == 0.0 || latitude == 0.0) null
         else GPSTrigger().apply {
            this.position = GPSPosition(longitude, latitude)
            this.innerRadius = innerRadius
            this.outerRadius = outerRadius
            this.keycode = keyCode
            this.stop = stop
         }

      if (gpsTrigger != null)
        gpsTriggers.add(gpsTrigger)
    }

    return gpsTriggers
  }

}
