/*
 * Stand-in for the Mapbox Maps SDK 11 map view (com.mapbox.maps.MapView, MapboxMap), which no
 * registry here serves and whose renderer (native libmapbox-maps on OpenGL) cannot run here. It
 * keeps the state the app sets and reads (style, sources and line layers, camera, annotations,
 * location puck) and draws it plainly: a flat background, the GeoJSON lines, the annotation icons
 * and the puck, placed with the Web Mercator projection at the camera's centre and zoom. A tap on
 * an annotation icon goes to the annotation click listeners. No tiles are drawn.
 */
package com.mapbox.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.GeoJson
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.attribution.AttributionPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.logo.LogoPlugin
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    val mapboxMap = MapboxMap(this)

    internal val annotationPlugin = AnnotationPlugin(this)
    internal val attributionPlugin = AttributionPlugin()
    internal val logoPlugin = LogoPlugin()
    internal val scaleBarPlugin = ScaleBarPlugin()
    internal val locationPlugin = LocationComponentPlugin(this)

    /** Size in pixels of the whole world at zoom 0. */
    internal val tileSize = TILE_SIZE * resources.displayMetrics.density

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    /** Screen position of a point for the current camera. */
    internal fun toScreen(point: Point): PointF {
        // Bearing and pitch are kept but ignored when placing points, while the SDK rotates and
        // tilts the map by them.
        val camera = mapboxMap.cameraState
        val worldSize = tileSize * 2.0.pow(camera.zoom)
        val x = (Projection.x(point.longitude()) - Projection.x(camera.center.longitude())) * worldSize + width / 2.0
        val y = (Projection.y(point.latitude()) - Projection.y(camera.center.latitude())) * worldSize + height / 2.0
        return PointF(x.toFloat(), y.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(BACKGROUND)
        mapboxMap.style?.let { style ->
            for (layer in style.layers) {
                style.sources[layer.sourceId]?.data?.let { drawGeoJson(canvas, it, layer) }
            }
        }
        annotationPlugin.draw(canvas)
        locationPlugin.draw(canvas)
    }

    /**
     * No pan, pinch or rotate gestures here, unlike the SDK's map, so a touch only clicks and hits
     * annotations.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            performClick()
            annotationPlugin.onTap(event.x, event.y)
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDetachedFromWindow() {
        locationPlugin.enabled = false
        super.onDetachedFromWindow()
    }

    private fun drawGeoJson(canvas: Canvas, geoJson: GeoJson, layer: LineLayer) {
        when (geoJson) {
            is FeatureCollection -> geoJson.features()?.forEach { drawGeoJson(canvas, it, layer) }
            is Feature -> geoJson.geometry()?.let { drawGeoJson(canvas, it, layer) }
            is LineString -> drawLine(canvas, geoJson.coordinates(), layer)
            is MultiLineString -> geoJson.coordinates().forEach { drawLine(canvas, it, layer) }
            is Polygon -> geoJson.coordinates().forEach { drawLine(canvas, it, layer) }
        }
    }

    private fun drawLine(canvas: Canvas, points: List<Point>, layer: LineLayer) {
        if (points.size < 2) return
        val path = Path()
        points.forEachIndexed { i, point ->
            val p = toScreen(point)
            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
        }
        linePaint.color = layer.color
        linePaint.strokeWidth = (layer.width * resources.displayMetrics.density).toFloat()
        canvas.drawPath(path, linePaint)
    }

    private companion object {
        const val TILE_SIZE = 512f
        val BACKGROUND = Color.rgb(0xEE, 0xEB, 0xE3)
    }
}

class MapboxMap internal constructor(private val mapView: MapView) {

    var cameraState = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    internal var style: Style? = null
        private set

    private val pendingStyleCallbacks = mutableListOf<Style.OnStyleLoaded>()

    /**
     * The style's own content cannot be fetched here: the style loads empty, on the main thread
     * once the view runs its posted work, as a real load ends after the call returns.
     */
    fun loadStyle(style: String, onStyleLoaded: Style.OnStyleLoaded? = null) {
        this.style = null
        onStyleLoaded?.let { pendingStyleCallbacks.add(it) }
        mapView.post {
            val loaded = Style(style)
            this.style = loaded
            mapView.invalidate()
            val callbacks = pendingStyleCallbacks.toList()
            pendingStyleCallbacks.clear()
            callbacks.forEach { it.onStyleLoaded(loaded) }
        }
    }

    /** Runs the callback with the loaded style, at once or when the style has loaded. */
    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        val loaded = style
        if (loaded != null) onStyleLoaded.onStyleLoaded(loaded) else pendingStyleCallbacks.add(onStyleLoaded)
    }

    internal fun requireStyle(): Style = checkNotNull(style) { "No style loaded" }

    internal fun invalidateView() = mapView.invalidate()

    fun setCamera(cameraOptions: CameraOptions) {
        cameraState = CameraState(
                cameraOptions.center ?: cameraState.center,
                cameraOptions.zoom ?: cameraState.zoom,
                cameraOptions.bearing ?: cameraState.bearing,
                cameraOptions.pitch ?: cameraState.pitch)
        mapView.invalidate()
    }

    /**
     * The camera that shows all the coordinates inside the view less the padding: centred on
     * their bounds, at the highest zoom (at most maxZoom) where the bounds fit. As with the SDK,
     * the result waits until the view has a size.
     */
    fun cameraForCoordinates(
            coordinates: List<Point>,
            camera: CameraOptions,
            coordinatesPadding: EdgeInsets?,
            maxZoom: Double?,
            offset: ScreenCoordinate?,
            result: (CameraOptions) -> Unit
    ) {
        if (mapView.width == 0 || mapView.height == 0) {
            mapView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    if (v.width == 0 || v.height == 0) return
                    v.removeOnLayoutChangeListener(this)
                    cameraForCoordinates(coordinates, camera, coordinatesPadding, maxZoom, offset, result)
                }
            })
            return
        }
        if (coordinates.isEmpty()) {
            result(camera)
            return
        }
        val xs = coordinates.map { Projection.x(it.longitude()) }
        val ys = coordinates.map { Projection.y(it.latitude()) }
        val padding = coordinatesPadding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
        val width = max(1.0, mapView.width - padding.left - padding.right)
        val height = max(1.0, mapView.height - padding.top - padding.bottom)
        val spanX = xs.max() - xs.min()
        val spanY = ys.max() - ys.min()
        var zoom = if (spanX == 0.0 && spanY == 0.0) {
            camera.zoom ?: cameraState.zoom
        } else {
            log2(min(width / (spanX * mapView.tileSize), height / (spanY * mapView.tileSize)))
        }
        if (maxZoom != null) zoom = min(zoom, maxZoom)
        val center = Point.fromLngLat(
                Projection.longitude((xs.min() + xs.max()) / 2),
                Projection.latitude((ys.min() + ys.max()) / 2))
        result(CameraOptions.Builder()
                .center(center)
                .zoom(zoom)
                .bearing(camera.bearing)
                .pitch(camera.pitch)
                .build())
    }
}

/** Web Mercator: longitude and latitude to and from world coordinates in [0, 1]. */
internal object Projection {
    private const val MAX_SIN = 0.9999

    fun x(longitude: Double) = (longitude + 180.0) / 360.0

    fun y(latitude: Double): Double {
        val s = sin(Math.toRadians(latitude)).coerceIn(-MAX_SIN, MAX_SIN)
        return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
    }

    fun longitude(x: Double) = x * 360.0 - 180.0

    fun latitude(y: Double) = Math.toDegrees(atan(sinh(PI * (1 - 2 * y))))
}
