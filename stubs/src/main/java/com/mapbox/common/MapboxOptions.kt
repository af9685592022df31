/*
 * Stand-in for the Mapbox Maps SDK 11 (com.mapbox.common.MapboxOptions), which no registry here
 * serves: holds the access token the app sets before opening a Mapbox map. The stand-in renders
 * no tiles, so the token is only kept.
 */
package com.mapbox.common

object MapboxOptions {
    @JvmStatic
    var accessToken: String = ""
}
