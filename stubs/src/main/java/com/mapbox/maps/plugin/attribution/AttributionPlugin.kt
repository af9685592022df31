/*
 * Stand-in for the Mapbox Maps SDK 11 map ornament plugin (com.mapbox.maps.plugin.attribution): the
 * stand-in map draws no ornament, so only the setting is kept.
 */
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView

class AttributionPlugin internal constructor() {
    var enabled = true
}

val MapView.attribution: AttributionPlugin
    get() = attributionPlugin
