/*
 * Stand-in for the Mapbox Maps SDK 11 style extension (com.mapbox.maps.extension.style.layers):
 * adds a layer to the map's loaded style, on top or below another layer. The annotations are
 * always drawn above the style's layers.
 */
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.layers.generated.LineLayer

fun MapboxMap.addLayer(layer: LineLayer) {
    addLayerBelow(layer, null)
}

fun MapboxMap.addLayerBelow(layer: LineLayer, below: String?) {
    val layers = requireStyle().layers
    check(layers.none { it.layerId == layer.layerId }) { "Layer ${layer.layerId} already exists" }
    val index = layers.indexOfFirst { it.layerId == below }
    if (index >= 0) layers.add(index, layer) else layers.add(layer)
    invalidateView()
}
