/*
 * Stand-in for the Mapbox Maps SDK 11 camera types (com.mapbox.maps.CameraOptions, CameraState,
 * EdgeInsets, ScreenCoordinate), which no registry here serves: plain values with the members the
 * app calls.
 */
package com.mapbox.maps

import com.mapbox.geojson.Point

/** A camera change: only the fields that are set change the camera. */
class CameraOptions private constructor(
        val center: Point?,
        val zoom: Double?,
        val bearing: Double?,
        val pitch: Double?
) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null

        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, zoom, bearing, pitch)
    }
}

class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

class ScreenCoordinate(val x: Double, val y: Double)
