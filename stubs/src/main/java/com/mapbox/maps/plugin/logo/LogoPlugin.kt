/*
 * Stand-in for the Mapbox Maps SDK 11 map ornament plugin (com.mapbox.maps.plugin.logo): the
 * stand-in map draws no ornament, so only the setting is kept.
 */
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView

class LogoPlugin internal constructor() {
    var enabled = true
}

val MapView.logo: LogoPlugin
    get() = logoPlugin
