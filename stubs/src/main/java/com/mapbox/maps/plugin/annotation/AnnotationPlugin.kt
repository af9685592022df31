/*
 * Stand-in for the Mapbox Maps SDK 11 annotation plugin (com.mapbox.maps.plugin.annotation): keeps
 * the point annotation managers of a map view, draws their icons and hands taps to them.
 */
package com.mapbox.maps.plugin.annotation

import android.graphics.Canvas
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

class AnnotationConfig(val layerId: String? = null)

class AnnotationPlugin internal constructor(internal val mapView: MapView) {

    internal val managers = mutableListOf<PointAnnotationManager>()

    internal fun draw(canvas: Canvas) {
        managers.forEach { it.draw(canvas) }
    }

    /** The last manager drawn is on top, so it gets the tap first. */
    internal fun onTap(x: Float, y: Float): Boolean = managers.asReversed().any { it.onTap(x, y) }
}

val MapView.annotations: AnnotationPlugin
    get() = annotationPlugin
