/*
 * Stand-in for the Mapbox Maps SDK 11 (com.mapbox.maps.plugin.PuckBearing): which bearing the
 * location puck follows.
 */
package com.mapbox.maps.plugin

enum class PuckBearing {
    HEADING,
    COURSE
}
