/*
 * Shows a tour stop's markers on a Mapbox map, optionally with a location puck and a GeoJSON line
 * overlay taken from the stop's properties. When the view is created, the map style is loaded,
 * marker bitmaps are built and cached by marker uuid, and the stop's assets are downloaded; when
 * the download finishes, the map is populated and the camera is fitted. Each refresh rebuilds the
 * point annotations from those caches, choosing the normal or "pressed" image from scenario
 * chaining and played-stop state. Location updates arrive through the LocationConsumer callbacks,
 * toggle the centering button and are copied onto the application object. createMarkerBitmaps has
 * to run before populateMap, because getIcon only reads the caches.
 */
package com.aldenor.orpheodroidui.stop.map.mapbox

import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat

import com.google.gson.JsonPrimitive
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.common.location.LocationError
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.locationcomponent.LocationConsumer
import com.mapbox.maps.plugin.locationcomponent.createDefault2DPuck
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.scenarios.ScenarioManager
import com.aldenor.orpheodroidui.stop.map.MapFragment
import com.aldenor.orpheodroidui.stop.map.Marker
import com.aldenor.orpheodroidui.stop.map.MarkerAuto
import com.aldenor.orpheodroidui.stop.map.MarkerState
import com.aldenor.orpheodroidui.stop.map.mapbox.helper.MapboxDebugHelper
import com.aldenor.orpheodroidui.triggering.manager.TriggerUtils
import com.aldenor.orpheodroidutils.ImageFactory

import java.util.ArrayList
import java.util.UUID

/**
 * Registers itself with the map's location provider, so every LocationConsumer callback is
 * overridden; only onLocationUpdated does any work.
 */
open class StopMapBoxFragment : MapFragment(), LocationConsumer {

    /**
     * View
     */
    protected lateinit var mapView: MapView

    /**
     * User location button
     */
    protected lateinit var centerUserButton: View
    /**
     * Epoch milliseconds of the last accepted marker click; starting at 0 means the first click
     * always passes the one-second check in onMarkerClicked.
     */
    protected var lastMarkerClickedTime = 0L

    /**
     * Backing field for userLocation; writes should go through userLocation so the centering
     * button's visibility stays in step.
     */
    protected var mUserLocation: Point? = null

    /**
     * Binds user location,
     * on update refreshes the button visibility
     */
    protected var userLocation: Point?
        get() = mUserLocation
        set(value) {
            // Stored before the visibility update because updateCenterOnUserButtonVisibility reads
            // userLocation.
            mUserLocation = value
            updateCenterOnUserButtonVisibility()
        }

    /**
     * Marker
     */
    // markers layer
    protected var pointAnnotationManager: PointAnnotationManager? = null
    /**
     * Annotations currently on the map, kept so populateMap can delete them before creating new
     * ones; without this each refresh would stack duplicate markers.
     */
    protected var mapboxMarkers = mutableListOf<PointAnnotation>()

    // Caches icon to be created once
    protected var markersIcon = mutableMapOf<String, Bitmap>()
    /**
     * Visited or played variants, keyed by the same marker uuid as markersIcon; getIcon picks
     * between the two maps.
     */
    protected var markersIconPressed = mutableMapOf<String, Bitmap>()
    /**
     * True when either GPS flag resource is set; it gates both the location puck and the centering
     * button.
     */
    private val shouldEnableUserLocation: Boolean
        get() = resources.getBoolean(R.bool.gps_without_triggering) || resources.getBoolean(R.bool.gps)

    /**
     * Used both as the label font size and, doubled, as the marker diameter; a missing theme value
     * becomes 0 and, like any value not above MIN_TEXT_SIZE, falls back to DEFAULT_TEXT_SIZE.
     */
    private val markerTextSize: Float
        get() {
            val fontSize = ThemeManager.getInstance().getProperty<Int>("theme_map_marker_text_size") ?: 0
            return if (fontSize <= MarkerAuto.MIN_TEXT_SIZE) MarkerAuto.DEFAULT_TEXT_SIZE.toFloat() else fontSize.toFloat()
        }

    /*
     * Lifecycle Callbacks
     */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // mapView is bound here, so it is ready before onViewCreated touches it.
        val view = inflater.inflate(R.layout.stop_mapbox, container, false)
        mapView = view.findViewById(R.id.stop_mapbox_mapview)
        return view
    }

    /**
     * The order matters: initMapView creates the annotation manager and createMarkerBitmaps fills
     * the icon caches, both before any populateMap call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Mapbox
        initMapView()
        createMarkerBitmaps()

        // User button
        initCenterOnUserButton()

        // Check if we need an additional download for the stop
        val dm = DownloadManager.getInstance()
        // The handler may be called off the main thread, hence runOnUiThread; if the fragment is
        // detached by then, activity is null and nothing is drawn.
        dm.downloadStopAssets(
                context,
                mTour,
                mStop,
                dataPersistence,
                object : DownloadAssetHandler() {
                    override fun onDownloadedAllAssets() {
                        activity?.runOnUiThread {
                            // Markers first, then a fit over all of them, then scenario centering,
                            // which under chaining fits again and eases to the latest visited
                            // stop.
                            populateMap()
                            resetZoom()
                            checkScenarioCentering()
                        }
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        // Repopulates on every resume, so changes to played or visited state show up when the user
        // returns from a stop.
        refresh()
    }

    override fun refresh() {
        updateActionBar()
        populateMap()
        checkScenarioCentering()
    }

    override fun clear() {
        // Stops location callbacks reaching this fragment; it pairs with the registration in
        // initMapLocationComponent.
        mapView.location.locationProvider?.unRegisterLocationConsumer(this)
    }

    /*
     * Initialization
     */

    // initialize map layer
    private fun initMapView() {
        val styleUrl = getStyleURL(requireContext(), mStop)

        // A fixed layer id lets initGeoJsonLayer insert the line layer beneath the markers by
        // name.
        pointAnnotationManager = mapView.annotations.createPointAnnotationManager(AnnotationConfig(layerId = MARKER_LAYER_ID))

        // set click listener
        pointAnnotationManager?.addClickListener(OnPointAnnotationClickListener { onMarkerClicked(it); true })

        // The callback runs only once the style has loaded, which the location component and the
        // GeoJSON source and layer need.
        mapView.mapboxMap.loadStyle(styleUrl) {
            // disable unnecessary UI
            mapView.attribution.enabled = false
            mapView.logo.enabled = false
            mapView.scalebar.enabled = false

            // enable user location
            if (shouldEnableUserLocation) initMapLocationComponent()

            // Layers
            initGeoJsonLayer()
        }
    }

    /**
     * Updates & prepare user button click
     */
    private fun initCenterOnUserButton() {
        // If the fragment has no view yet, the button is not bound and its listener and tint are
        // skipped.
        view
                ?.findViewById<View>(R.id.stop_mapbox_center_user_position)
                ?.apply {
                    // Assigns the lateinit field that updateCenterOnUserButtonVisibility writes
                    // to.
                    this@StopMapBoxFragment.centerUserButton = this

                    // action
                    this.setOnClickListener { onCenterClicked(it) }

                    // set centering button background color
                    val bgColor = TourMLManager.getInstance().getColorProperty(mTour, "tour_color")
                            ?: ThemeManager.getInstance().getColor("theme_map_marker_bg_color", Color.BLACK)

                    // set color on shape
                    (background as GradientDrawable).setColor(bgColor)

                    // update visibility
                    updateCenterOnUserButtonVisibility()
                }
    }

    /**
     * Uses no animation; the button is simply shown or removed from layout.
     */
    private fun updateCenterOnUserButtonVisibility() {
        val name = "mapbox_display_center_position_button"
        val displayButton = TourMLManager.getInstance().isProperty(mStop, name)
        // Visible only when GPS is enabled, the stop property is set and a fix exists; before the
        // first location update userLocation is null, so the button stays GONE.
        val showOnOff = if (shouldEnableUserLocation && displayButton && userLocation != null) View.VISIBLE else View.GONE
        centerUserButton.visibility = showOnOff
    }

    /**
     * Draws onto the given bitmap in place, so it must be mutable; returns null when the fragment
     * has no context, and the caller then leaves that icon out of the cache.
     */
    private fun writeOnBitmap(bitmap: Bitmap, text: String, textColor: Int): Bitmap? {
        val context = this.context ?: return null

        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            textSize = ImageFactory.convertSpToPixel(context, markerTextSize).toFloat()
            textAlign = Paint.Align.CENTER
            color = textColor
        }

        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)

        val x = bitmap.width / 2.0f
        // drawText takes a baseline y, so half the text height is added to centre the glyphs
        // vertically; with a 60 px bitmap and 20 px text bounds the baseline lands at 40.
        val y = bitmap.height / 2.0f + bounds.height() / 2.0f

        canvas.drawText(text, x, y, paint)
        return bitmap
    }

    /**
     * Without location permission nothing is registered, so userLocation stays null and the
     * centering button stays hidden.
     */
    private fun initMapLocationComponent() {
        val context = this.context
        // Check permissions
        if (context != null && PermissionsManager.areLocationPermissionsGranted(context)) {
            val locationComponent = mapView.location

            // Puck
            locationComponent.locationPuck = createDefault2DPuck(true)

            // Enable
            locationComponent.enabled = true
            // The puck arrow follows the device heading rather than the direction of travel.
            locationComponent.puckBearing = PuckBearing.HEADING
            locationComponent.puckBearingEnabled = true

            // From here on the provider calls onLocationUpdated; clear removes this registration.
            locationComponent.locationProvider?.registerLocationConsumer(this)
        }
    }

    /*
     * Event handling
     */
    private fun onMarkerClicked(annotation: PointAnnotation) {
        // The stop id comes from the data set in populateMap; a blank id belongs to a marker
        // without a stop and is ignored.
        val stopId = (annotation.data as? JsonPrimitive)?.asString ?: ""
        if (stopId.isNotBlank() && isClickable(stopId)) {
            // Ignore clicks within a second of the previous one
            if (System.currentTimeMillis() - lastMarkerClickedTime < 1000) {
                return
            }
            lastMarkerClickedTime = System.currentTimeMillis()
            openStop(stopId, false)
        }
    }

    /*
     *  Centering
     */
    private fun centerMapOnPosition(center: Point) {
        // Keeps the current zoom level and only moves the centre.
        centerMapOnPosition(center, mapView.mapboxMap.cameraState.zoom)
    }

    private fun centerMapOnPosition(center: Point, zoom: Double) {
        // Animates the camera and resets pitch and bearing to zero, so the map ends up flat and
        // north-up.
        mapView.mapboxMap.easeTo(CameraOptions.Builder()
                .center(center)
                .zoom(zoom)
                .pitch(0.0)
                .bearing(0.0)
                .build())
    }

    private fun centerMapOnBounds(points: List<Point>) {
        val mapboxMap = mapView.mapboxMap

        // The fitting camera is computed asynchronously, and the ease happens only inside the
        // callback, with 200 of padding on each side.
        mapboxMap.cameraForCoordinates(
                points,
                CameraOptions.Builder().build(),
                EdgeInsets(200.0, 200.0, 200.0, 200.0),
                null,
                null) { cameraOptions ->
            // Centering
            mapView.mapboxMap.easeTo(cameraOptions)
        }
    }

    /*
     * Mapbox marker
     */

    // populate marker with point annotations
    private fun populateMap() {
        // destroy old markers
        pointAnnotationManager?.delete(mapboxMarkers)
        // Cleared after deletion so the list only ever holds annotations that exist on the map.
        mapboxMarkers.clear()

        // create new markers
        for (marker in markers) {
            // Markers without a GPS position are skipped, and a position rejected by fromLngLat is
            // logged and skipped so one bad marker does not stop the rest.
            val position = marker.positionGPS ?: continue
            val point = try {
                Point.fromLngLat(position.longitude, position.latitude)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                continue
            }
            // A null icon means the marker is not drawn, for example a chained stop that is
            // neither intro nor visited.
            val icon = getIcon(marker)

            if (icon != null) {
                // options
                val pointAnnotationOptions = PointAnnotationOptions().apply {
                    withPoint(point)
                    withIconImage(icon)

                    // A marker with no stop stores an empty id, which onMarkerClicked treats as
                    // not clickable.
                    val stopId = marker.stop?.id ?: ""
                    withData(JsonPrimitive(stopId))
                }

                // add marker to annotation manager
                pointAnnotationManager?.create(pointAnnotationOptions)?.also { mapboxMarkers.add(it) }
            }
        }

        // The debug overlay is added after the markers on every population.
        populateMapDebug()
    }

    /**
     * More than one marker fits the camera to those with positions; exactly one centres on it at
     * zoom 13; none leaves the camera where it is.
     */
    private fun resetZoom() {
        when {
            markers.size > 1 -> {
                val coordinates = markers
                        .mapNotNull { it.positionGPS }
                        .map { Point.fromLngLat(it.longitude, it.latitude) }
                centerMapOnBounds(coordinates)
            }
            markers.size == 1 -> {
                val marker = markers[0].positionGPS ?: return
                val onPosition = Point.fromLngLat(marker.longitude, marker.latitude)
                centerMapOnPosition(onPosition, 13.0)
            }
        }
    }

    /**
     * With chaining, only intro or visited stops get an icon: normal when clickable, pressed
     * otherwise. Without chaining, stops in alreadyPlayedStopIds get the pressed icon and all
     * others the normal one. A uuid missing from the cache also yields null.
     */
    private fun getIcon(marker: Marker): Bitmap? {
        val stopId = marker.stop?.id ?: ""
        return if (ScenarioManager.hasChaining(mTour) && stopId.isNotEmpty()) {
            val isIntro = ScenarioManager.isIntro(mTour, stopId)
            val isVisited = ScenarioManager.isVisited(
                    context, mTour!!.id, stopId)
            if (isIntro || isVisited) {
                if (isClickable(stopId)) {
                    markersIcon[marker.uuid]
                } else {
                    markersIconPressed[marker.uuid]
                }
            } else {
                null
            }
        } else {
            val mIsSingleStop = BrateriaApplication.alreadyPlayedStopIds.contains(stopId)

            if (stopId.isNotEmpty() && mIsSingleStop) {
                markersIconPressed[marker.uuid]
            } else {
                markersIcon[marker.uuid]
            }
        }
    }

    /**
     * Without chaining every stop is clickable; with chaining, only the stop ScenarioManager
     * reports as latest visited.
     */
    private fun isClickable(markerStopId: String): Boolean {
        return if (!ScenarioManager.hasChaining(mTour)) {
            true
        } else {
            ScenarioManager.isLatestVisited(
                    context, mTour, markerStopId, markers)
        }
    }

    /**
     * Does nothing without chaining; with chaining it fits all markers, then eases to the latest
     * visited stop at the current zoom.
     */
    private fun checkScenarioCentering() {
        if (ScenarioManager.hasChaining(mTour)) {
            resetZoom()
            val latestVisitedStopMarker = ScenarioManager.findLatestVisited(context, mTour, markers)
            if (latestVisitedStopMarker?.positionGPS != null) {
                val onPosition = Point.fromLngLat(
                        latestVisitedStopMarker.positionGPS.longitude,
                        latestVisitedStopMarker.positionGPS.latitude)
                centerMapOnPosition(onPosition)
            }
        }
    }

    /**
     * MarkerState markers use their supplied bitmaps, and MarkerAuto markers get a drawn disc with
     * the title; per-stop colours override the theme colours.
     */
    private fun createMarkerBitmaps() {
        val orange = ResourcesCompat.getColor(resources, R.color.map_poi_bg, null)

        // MARKER POI
        val markerAutoBg = ThemeManager.getInstance()
                .getColor("theme_map_marker_bg_color", orange)
        val markerAutoTextColor = ThemeManager.getInstance()
                .getColor("theme_map_marker_text_color", Color.WHITE)
        val markerAutoBorder = ThemeManager.getInstance()
                .getColor("theme_map_marker_border_color", 0)
        val markerAutoBgVisited = ThemeManager.getInstance()
                .getColor("theme_map_marker_visited_color", Color.GRAY)
        val markerAutoTextColorVisited = ThemeManager.getInstance()
                .getColor("theme_map_marker_visited_text_color", Color.WHITE)

        // Default bitmaps
        val defaultMarker = createMarkerAutoBitmap(markerAutoBg, markerAutoBorder)
        // The default discs are built once and shared by every MarkerAuto without its own colour.
        val defaultMarkerVisited = createMarkerAutoBitmap(markerAutoBgVisited, markerAutoBorder)

        // Create a cache
        for (marker in markers) {
            if (marker is MarkerState) {
                val rawMarker = marker.imageNormal
                val rawMarkerVisited = marker.alreadyVisitedBitmap
                val markerUuid = marker.uuid
                // An entry is cached only when both the bitmap and the uuid exist; otherwise
                // getIcon finds nothing and the marker is not drawn.
                if (rawMarker != null && markerUuid != null) {
                    markersIcon[markerUuid] = rawMarker
                }
                if (rawMarkerVisited != null && markerUuid != null) {
                    markersIconPressed[markerUuid] = rawMarkerVisited
                }
            } else if (marker is MarkerAuto) {

                // If POI Marker color has been set.
                val rawMarker = TourMLManager.getInstance().getColorProperty(marker.stop, "poi_marker_color")
                        ?.let { bgColor -> createMarkerAutoBitmap(bgColor, markerAutoBorder) }
                        ?: defaultMarker

                // If POI Marker Visited color has been set.
                val rawMarkerVisited = TourMLManager.getInstance().getColorProperty(marker.stop, "poi_visited_marker_color")
                        ?.let { bgColor -> createMarkerAutoBitmap(bgColor, markerAutoBorder) }
                        ?: defaultMarkerVisited

                // A mutable copy is written on, so the shared default bitmaps never carry a title
                // and titles cannot pile up across markers.
                rawMarker.copy(Bitmap.Config.ARGB_8888, true).let {
                    writeOnBitmap(it, marker.title, markerAutoTextColor)?.let { icon -> markersIcon[marker.uuid] = icon }
                }

                rawMarkerVisited.copy(Bitmap.Config.ARGB_8888, true).let {
                    writeOnBitmap(it, marker.title, markerAutoTextColorVisited)?.let { visitedIcon ->
                        markersIconPressed[marker.uuid] = visitedIcon
                    }
                }
            }

        }

    }

    /**
     * Produces a square of twice the text size in pixels, so text converting to 40 px gives an 80
     * × 80 disc; a drawable that is not a GradientDrawable is converted as it is.
     */
    private fun createMarkerAutoBitmap(@ColorInt backgroundColor: Int, @ColorInt borderColor: Int): Bitmap {
        val recWidth = ImageFactory.convertSpToPixel(this.mapView.context, markerTextSize) * 2

        val icon = ResourcesCompat.getDrawable(resources, R.drawable.mapbox_marker, null)
        val result = icon?.current
        val shape = (result as? GradientDrawable)
        val stroke = resources.getDimension(R.dimen.map_marker_stroke_width).toInt()

        shape?.apply {
            setColor(backgroundColor)
            setSize(recWidth, recWidth)
            setStroke(stroke, borderColor)
            invalidateSelf()
        }

        return ImageFactory.drawableToBitmap(icon)
    }

    /*
     * GeoJson Layer
     */

    private fun initGeoJsonLayer() {
        // A missing or blank property means the stop has no overlay.
        val geoJson = TourMLManager.getInstance().getProperty(mStop, "mapbox_geojson") ?: ""
        if (geoJson.isBlank()) return

        // GeoJson to feature
        val feature = FeatureCollection.fromJson(geoJson)

        // IDs
        val id = mStop?.id ?: UUID.randomUUID().toString()
        val sourceId = "geojson-source-$id"
        val layerId = "geojson-layer-$id"

        // Style
        val typedValue = TypedValue()
        // Read as a raw float through TypedValue instead of getDimension, so no unit conversion is
        // applied to the line width.
        resources.getValue(R.dimen.mapbox_geojson_line_width, typedValue, true)
        val lineWidth = typedValue.float.toDouble()
        val lineColor = ResourcesCompat.getColor(resources, R.color.mapbox_geojson_line, null)

        val source = geoJsonSource(sourceId) {
            featureCollection(feature)
        }

        val layer = lineLayer(layerId, sourceId) {
            lineColor(lineColor)
            lineWidth(lineWidth)
        }

        // Source
        mapView.mapboxMap.addSource(source)

        // Layer
        mapView.mapboxMap.addLayerBelow(layer, MARKER_LAYER_ID)
    }

    /*
     * Debug GPS
     */

    private fun populateMapDebug() {
        // Runs only when debug GPS is on and the fragment is attached, because it reads resources.
        if (BrateriaApplication.isDebugGpsEnabled && isAdded) {
            val innerRadiusProperty =
                    TourMLManager.getInstance().getProperty(mTour, "tour_gps_default_inner_radius")
            // A tour value such as "25.5" becomes 25.5; a missing or non-numeric value falls back
            // to the integer resource.
            val innerRad = innerRadiusProperty?.toDoubleOrNull()
                    ?: resources.getInteger(R.integer.gps_inner_radius).toDouble()
            val outerRadiusProperty =
                    TourMLManager.getInstance().getProperty(mTour, "tour_gps_default_outer_radius")
            val outerRad = outerRadiusProperty?.toDoubleOrNull()
                    ?: resources.getInteger(R.integer.gps_outer_radius).toDouble()

            // Uses every stop of the current tour, not only this map's markers, and an empty list
            // when there is no tour.
            val stops = TourMLManager.getInstance().getCurrentTour()?.stopList ?: ArrayList()
            val gpsTriggers = TriggerUtils.stopsToGpsTrigger(stops, innerRad, outerRad)
            MapboxDebugHelper.addDebugAnnotations(mapView.mapboxMap, gpsTriggers)
        }
    }

    /*
     * Centering
     */

    private fun onCenterClicked(view: View?) {
        // Without a fix yet, the click does nothing.
        val lastLocation = userLocation ?: return
        centerMapOnPosition(lastLocation)
    }

    /*
     * LocationConsumer
     */

    override fun onBearingUpdated(vararg bearing: Double, options: (ValueAnimator.() -> Unit)?) {
    }

    override fun onError(error: LocationError) {
    }

    override fun onHorizontalAccuracyRadiusUpdated(vararg radius: Double, options: (ValueAnimator.() -> Unit)?) {
    }

    override fun onLocationUpdated(vararg location: Point, options: (ValueAnimator.() -> Unit)?) {
        val activity = this.activity ?: return
        // The vararg can carry several points; the last one is taken as the current position.
        userLocation = location.last()
        // Pass the location on to the application
        val locationSensor = Location("user_location").apply {
            latitude = userLocation!!.latitude()
            longitude = userLocation!!.longitude()
            altitude = altitude
        }
        (activity.application as BrateriaApplication).location = locationSensor
    }

    override fun onPuckAccuracyRadiusAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit) {
    }

    override fun onPuckBearingAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit) {
    }

    override fun onPuckLocationAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit) {
    }

    /**
     * Lets the map follow any orientation the user allows.
     */
    override fun preferredScreenOrientation(): Int {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    /**
     * No-op here; this map takes the user position from onLocationUpdated instead.
     */
    override fun updateUserPosition(
            longitude: Double,
            latitude: Double,
            altitude: Double,
            accuracy: Float
    ) {
    }

    companion object {

        /**
         * Shared between the annotation manager and addLayerBelow, so both must use this same id.
         */
        private const val MARKER_LAYER_ID = "stop-marker-layer-id"

        fun getStyleURL(context: Context, stop: Stop?): String {
            // Account
            val accountProperty = ThemeManager.getInstance()
                    .getPropertyString("settings_mapbox_account_name")
            val account = accountProperty ?: context.getString(R.string.mapbox_account_name)

            // mapbox IDs
            val mapboxUUIDs = listOf("map_mapbox_ID", "mapbox_uuid")
            var styleId = TourMLManager.getInstance()
                    .getProperty(stop, mapboxUUIDs)

            // App theme styleId if map styleId not found
            if (styleId == null) {
                styleId = ThemeManager.getInstance()
                        .getPropertyString("tours_mapbox_uuid")
            }

            // Default styleId if no style id were found
            if (styleId == null) {
                styleId = context.getString(R.string.mapbox_default_style)
            }

            // return
            return "mapbox://styles/$account/$styleId"
        }
    }
}
