/*
 * Stand-in for the Mapbox Maps SDK 11 GeoJSON source
 * (com.mapbox.maps.extension.style.sources.generated): keeps the GeoJSON data under its id.
 */
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.GeoJson
import com.mapbox.geojson.Geometry

class GeoJsonSource private constructor(val sourceId: String, internal val data: GeoJson?) {

    class Builder(val sourceId: String) {
        private var data: GeoJson? = null

        fun featureCollection(value: FeatureCollection) = apply { data = value }
        fun geometry(value: Geometry) = apply { data = value }
        fun build() = GeoJsonSource(sourceId, data)
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit): GeoJsonSource =
        GeoJsonSource.Builder(id).apply(block).build()
