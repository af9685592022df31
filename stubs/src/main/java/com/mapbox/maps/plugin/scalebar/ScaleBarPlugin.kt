/*
 * Stand-in for the Mapbox Maps SDK 11 map ornament plugin (com.mapbox.maps.plugin.scalebar): the
 * stand-in map draws no ornament, so only the setting is kept.
 */
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView

class ScaleBarPlugin internal constructor() {
    var enabled = true
}

val MapView.scalebar: ScaleBarPlugin
    get() = scaleBarPlugin
