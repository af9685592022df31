/*
 * Stand-in for the Mapbox Maps SDK 11 location component
 * (com.mapbox.maps.plugin.locationcomponent): its default location provider takes the device's
 * GPS fixes from Android's LocationManager and hands them to the registered consumers; when the
 * component is enabled the map draws the puck at the last fix.
 */
package com.mapbox.maps.plugin.locationcomponent

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.mapbox.common.location.LocationError
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.PuckBearing

interface LocationConsumer {
    fun onLocationUpdated(vararg location: Point, options: (ValueAnimator.() -> Unit)?)
    fun onBearingUpdated(vararg bearing: Double, options: (ValueAnimator.() -> Unit)?)
    fun onHorizontalAccuracyRadiusUpdated(vararg radius: Double, options: (ValueAnimator.() -> Unit)?)
    fun onPuckLocationAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit)
    fun onPuckBearingAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit)
    fun onPuckAccuracyRadiusAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit)
    fun onError(error: LocationError)
}

interface LocationProvider {
    fun registerLocationConsumer(locationConsumer: LocationConsumer)
    fun unRegisterLocationConsumer(locationConsumer: LocationConsumer)
}

abstract class LocationPuck

class LocationPuck2D(val withBearing: Boolean) : LocationPuck()

fun createDefault2DPuck(withBearing: Boolean = false): LocationPuck2D = LocationPuck2D(withBearing)

class LocationComponentPlugin internal constructor(private val mapView: MapView) {

    /**
     * Any puck set here draws as the same blue dot with a white ring; the SDK draws the puck's own
     * images.
     */
    var locationPuck: LocationPuck = createDefault2DPuck()
    /**
     * puckBearing and puckBearingEnabled are only stored: this stub's puck never turns and its
     * provider sends no bearing, whereas the SDK rotates the puck by heading or course when
     * enabled.
     */
    var puckBearing = PuckBearing.HEADING
    var puckBearingEnabled = false
    var locationProvider: LocationProvider? = DeviceLocationProvider(mapView.context)

    private var puckLocation: Point? = null
    private val density = mapView.resources.displayMetrics.density
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PUCK_COLOR }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }

    private val puckConsumer = object : LocationConsumer {
        override fun onLocationUpdated(vararg location: Point, options: (ValueAnimator.() -> Unit)?) {
            // Only the last point of a call is kept and shown at once, and the animator options
            // and accuracy radius are ignored; the SDK animates the puck through the points and
            // can show the accuracy ring.
            puckLocation = location.lastOrNull() ?: return
            mapView.invalidate()
        }
        override fun onBearingUpdated(vararg bearing: Double, options: (ValueAnimator.() -> Unit)?) {}
        override fun onHorizontalAccuracyRadiusUpdated(vararg radius: Double, options: (ValueAnimator.() -> Unit)?) {}
        override fun onPuckLocationAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit) {}
        override fun onPuckBearingAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit) {}
        override fun onPuckAccuracyRadiusAnimatorDefaultOptionsUpdated(options: ValueAnimator.() -> Unit) {}
        override fun onError(error: LocationError) {}
    }

    var enabled = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                locationProvider?.registerLocationConsumer(puckConsumer)
            } else {
                locationProvider?.unRegisterLocationConsumer(puckConsumer)
                puckLocation = null
            }
            mapView.invalidate()
        }

    internal fun draw(canvas: Canvas) {
        val location = puckLocation ?: return
        if (!enabled) return
        val p = mapView.toScreen(location)
        canvas.drawCircle(p.x, p.y, PUCK_RADIUS_DP * density, dotPaint)
        canvas.drawCircle(p.x, p.y, PUCK_RADIUS_DP * density, ringPaint)
    }

    private companion object {
        const val PUCK_RADIUS_DP = 8f
        val PUCK_COLOR = Color.rgb(0x1E, 0x6F, 0xD9)
    }
}

val MapView.location: LocationComponentPlugin
    get() = locationPlugin

/** GPS fixes of the device, from the first consumer registered until the last one leaves. */
internal class DeviceLocationProvider(context: Context) : LocationProvider, LocationListener {

    private val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val consumers = LinkedHashSet<LocationConsumer>()
    private var lastLocation: Location? = null
    private val handler = Handler(Looper.getMainLooper())

    @SuppressLint("MissingPermission")
    override fun registerLocationConsumer(locationConsumer: LocationConsumer) {
        if (!consumers.add(locationConsumer)) return
        if (consumers.size == 1) {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, this, Looper.getMainLooper())
                lastLocation = lastLocation ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } catch (e: SecurityException) {
                consumers.toList().forEach { it.onError(LocationError(e.message ?: "Location permission missing")) }
                return
            }
        }
        // As with a real provider, the consumer hears of the last fix after registering.
        lastLocation?.let { handler.post { if (locationConsumer in consumers) deliver(locationConsumer, it) } }
    }

    override fun unRegisterLocationConsumer(locationConsumer: LocationConsumer) {
        if (consumers.remove(locationConsumer) && consumers.isEmpty()) {
            locationManager.removeUpdates(this)
        }
    }

    override fun onLocationChanged(location: Location) {
        lastLocation = location
        consumers.toList().forEach { deliver(it, location) }
    }

    private fun deliver(consumer: LocationConsumer, location: Location) {
        consumer.onLocationUpdated(Point.fromLngLat(location.longitude, location.latitude), options = null)
        if (location.hasAccuracy()) {
            consumer.onHorizontalAccuracyRadiusUpdated(location.accuracy.toDouble(), options = null)
        }
    }

    private companion object {
        const val UPDATE_INTERVAL_MS = 1000L
    }
}
