/*
 * Stand-in for the Mapbox Maps SDK 11 point annotations
 * (com.mapbox.maps.plugin.annotation.generated): an icon at a point, with the data the app
 * attaches; the manager draws the icons centred on their points and reports taps on them.
 */
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PointAnnotation internal constructor(val point: Point, val iconImageBitmap: Bitmap?, var data: JsonElement?)

class PointAnnotationOptions {
    internal var point: Point? = null
    internal var iconImage: Bitmap? = null
    internal var data: JsonElement? = null

    fun withPoint(point: Point) = apply { this.point = point }
    fun withIconImage(iconImage: Bitmap) = apply { this.iconImage = iconImage }
    fun withData(data: JsonElement) = apply { this.data = data }
}

fun interface OnPointAnnotationClickListener {
    fun onAnnotationClick(annotation: PointAnnotation): Boolean
}

/**
 * layerId is only stored here, and managers draw in creation order; in the SDK it names the
 * manager's own style layer.
 */
class PointAnnotationManager internal constructor(private val plugin: AnnotationPlugin, val layerId: String?) {

    private val items = mutableListOf<PointAnnotation>()
    private val clickListeners = mutableListOf<OnPointAnnotationClickListener>()

    val annotations: List<PointAnnotation>
        get() = items.toList()

    fun create(option: PointAnnotationOptions): PointAnnotation {
        val point = checkNotNull(option.point) { "A point annotation needs a point" }
        val annotation = PointAnnotation(point, option.iconImage, option.data)
        items.add(annotation)
        plugin.mapView.invalidate()
        return annotation
    }

    fun delete(annotations: List<PointAnnotation>) {
        items.removeAll(annotations.toSet())
        plugin.mapView.invalidate()
    }

    fun addClickListener(listener: OnPointAnnotationClickListener): Boolean = clickListeners.add(listener)

    internal fun draw(canvas: Canvas) {
        for (annotation in items) {
            val icon = annotation.iconImageBitmap ?: continue
            val bounds = iconBounds(annotation, icon)
            canvas.drawBitmap(icon, bounds.left, bounds.top, null)
        }
    }

    /** The top-most annotation whose icon holds the point goes to the listeners, in order. */
    internal fun onTap(x: Float, y: Float): Boolean {
        // Hits are tested against the icon bitmap's rectangle centred on the point, so an
        // annotation without a bitmap is neither drawn nor tapped in this stub; the SDK queries
        // the rendered annotation layer instead.
        val hit = items.asReversed().firstOrNull { annotation ->
            annotation.iconImageBitmap?.let { iconBounds(annotation, it).contains(x, y) } ?: false
        } ?: return false
        clickListeners.any { it.onAnnotationClick(hit) }
        return true
    }

    private fun iconBounds(annotation: PointAnnotation, icon: Bitmap): RectF {
        val center = plugin.mapView.toScreen(annotation.point)
        val left = center.x - icon.width / 2f
        val top = center.y - icon.height / 2f
        return RectF(left, top, left + icon.width, top + icon.height)
    }
}

fun AnnotationPlugin.createPointAnnotationManager(annotationConfig: AnnotationConfig? = null): PointAnnotationManager {
    val manager = PointAnnotationManager(this, annotationConfig?.layerId)
    managers.add(manager)
    return manager
}
