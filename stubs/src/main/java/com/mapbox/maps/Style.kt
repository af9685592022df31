/*
 * Stand-in for the Mapbox Maps SDK 11 style (com.mapbox.maps.Style, StyleObjectInfo), which no
 * registry here serves. A loaded style keeps the GeoJSON sources and line layers the app adds;
 * the style's own tiles (a mapbox:// URI) cannot be fetched here and are not drawn.
 */
package com.mapbox.maps

import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource

class Style internal constructor(val styleURI: String) {

    internal val sources = LinkedHashMap<String, GeoJsonSource>()
    internal val layers = mutableListOf<LineLayer>()

    val styleSources: List<StyleObjectInfo>
        get() = sources.keys.map { StyleObjectInfo(it, "geojson") }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}

class StyleObjectInfo(val id: String, val type: String)
