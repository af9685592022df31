/*
 * Stand-in for the Mapbox Maps SDK 11 line layer
 * (com.mapbox.maps.extension.style.layers.generated): draws the lines of a source in a colour and
 * a width in density-independent pixels.
 */
package com.mapbox.maps.extension.style.layers.generated

import android.graphics.Color

class LineLayer(val layerId: String, val sourceId: String) {
    internal var color = Color.BLACK
    internal var width = 1.0

    fun lineColor(lineColor: Int) = apply { color = lineColor }
    fun lineWidth(lineWidth: Double) = apply { width = lineWidth }
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit): LineLayer =
        LineLayer(layerId, sourceId).apply(block)
