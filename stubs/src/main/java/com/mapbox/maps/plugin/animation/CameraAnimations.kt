/*
 * Stand-in for the Mapbox Maps SDK 11 camera animations (com.mapbox.maps.plugin.animation): the
 * stand-in map draws no frames in between, so easing sets the final camera at once.
 */
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

fun MapboxMap.easeTo(cameraOptions: CameraOptions) {
    setCamera(cameraOptions)
}
