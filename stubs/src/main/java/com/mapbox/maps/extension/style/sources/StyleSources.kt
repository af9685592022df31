/*
 * Stand-in for the Mapbox Maps SDK 11 style extension (com.mapbox.maps.extension.style.sources):
 * adds a source to the map's loaded style.
 */
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource

fun MapboxMap.addSource(source: GeoJsonSource) {
    val style = requireStyle()
    check(!style.sources.containsKey(source.sourceId)) { "Source ${source.sourceId} already exists" }
    style.sources[source.sourceId] = source
    invalidateView()
}
