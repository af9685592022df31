/*
 * Draws the GPS trigger zones on a Mapbox map for debugging. For each trigger it builds two
 * circles around the trigger's position, using the inner and outer radius in meters. Each circle
 * is added as a GeoJSON source and drawn by a line layer that shares its id: red for the inner
 * circle and blue for the outer one. All of this runs inside the style callback and is skipped
 * when the style already holds any source with the "debug-" prefix.
 */
package com.aldenor.orpheodroidui.stop.map.mapbox.helper

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.turf.TurfTransformation
import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger

object MapboxDebugHelper {
    fun addDebugAnnotations(mapboxMap: MapboxMap, triggers: List<GPSTrigger>) {
        mapboxMap.getStyle { style ->
            // Only add the debug circles once per style
            if (style.styleSources.none { source ->
                    source.id.startsWith("debug-")
                }) {
                for (trigger in triggers) {
                    // The ids come from the stop id, so they stay distinct only while each
                    // trigger's stop id is distinct.
                    val innerId = "debug-" + trigger.stop.id + "-inner"
                    val outerId = "debug-" + trigger.stop.id + "-outer"

                    mapboxMap.addSource(
                        geoJsonSource(innerId) {
                            // Turf approximates the circle with a 20-step polygon. fromLngLat
                            // takes longitude first, so swapping the arguments would move the
                            // circle.
                            val polygon = TurfTransformation.circle(
                                Point.fromLngLat(
                                    trigger.position.longitude,
                                    trigger.position.latitude
                                ),
                                trigger.innerRadius,
                                20,
                                "meters"
                            )
                            geometry(
                                polygon
                            )
                        }
                    )
                    mapboxMap.addSource(
                        geoJsonSource(outerId) {
                            // This is the same shape as the inner circle, built from outerRadius.
                            val polygon = TurfTransformation.circle(
                                Point.fromLngLat(
                                    trigger.position.longitude,
                                    trigger.position.latitude
                                ),
                                trigger.outerRadius,
                                20,
                                "meters"
                            )
                            geometry(
                                polygon
                            )
                        }
                    )

                    // The layer id and the source id are the same string. An alpha of 128 out of
                    // 255 gives about half opacity, so the map stays visible under the line.
                    mapboxMap.addLayer(lineLayer(innerId, innerId) {
                        lineColor(
                            ColorUtils.setAlphaComponent(
                                Color.RED,
                                128
                            )
                        )
                    })
                    // The outer ring is blue, which sets it apart from the red inner ring where
                    // the two are close.
                    mapboxMap.addLayer(lineLayer(outerId, outerId) {
                        lineColor(
                            ColorUtils.setAlphaComponent(
                                Color.BLUE,
                                128
                            )
                        )
                    })
                }
            }
        }
    }
}
