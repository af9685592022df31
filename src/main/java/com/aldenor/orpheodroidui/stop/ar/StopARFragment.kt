/*
 * Builds the AR view in layers set up in onViewCreated: a camera preview in its container, then a
 * message and one label per geolocated next stop added to the overlay. GPS fixes feed userLocation
 * and the rotation vector sensor feeds azimuth, and each of these updates runs updateLabels, which
 * repositions the labels and then refreshes the message. The location and sensor listeners are
 * registered in startUpdates, which runs from onResume, when GPS is re-enabled or after a
 * permission answer. They are removed in stopUpdates, from onPause or clear. The camera is bound
 * to the view's lifecycle, so its release needs no call here.
 */
package com.aldenor.orpheodroidui.stop.ar

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.StopLauncher

/**
 * Geolocated augmented reality: over the camera preview, each next stop that has a position
 * ("geoposition_latitude", "geoposition_longitude") is shown as a label with its distance, placed
 * across the screen by its bearing from the user against the compass heading. A tap on a label
 * opens the stop. A message tells what is missing (permissions, GPS, a position, a compass), and
 * the compass calibration steps show when the compass reports an unreliable accuracy.
 */
class StopARFragment : StopFragment(), LocationListener, SensorEventListener {

    /**
     * One geolocated next stop: its parsed position and the label made for it in initTargets,
     * which stays in the overlay as long as the view does.
     */
    private class Target(val stop: Stop, val location: Location, val label: TextView)

    /**
     * Filled in initTargets from onViewCreated; updateLabels walks it on every location or heading
     * change.
     */
    private val targets = mutableListOf<Target>()
    private lateinit var overlay: ViewGroup
    private lateinit var message: TextView
    private lateinit var progressBar: View

    private var locationManager: LocationManager? = null
    private var sensorManager: SensorManager? = null
    private var rotationSensor: Sensor? = null
    /**
     * Null until a GPS fix or a last known GPS location arrives; while null, every label is hidden
     * and the message asks for a location with the progress bar showing.
     */
    private var userLocation: Location? = null
    /**
     * Heading in degrees from -180 to 180, as getOrientation gives it. It stays null until the
     * first rotation vector event, so a device without that sensor never shows labels.
     */
    private var azimuth: Float? = null
    /**
     * Keeps the calibration dialog to one showing per fragment instance, however often the
     * accuracy drops.
     */
    private var calibrationShown = false
    /**
     * Recomputed from the display density at each use; e.g. 12 dp at density 2.0 gives 24 px.
     */
    private val padding: Int
        get() = (PADDING_DP * resources.displayMetrics.density).toInt()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.stop_ar, container, false)
        overlay = view.findViewById(R.id.camera_overlay_layout)
        progressBar = view.findViewById(R.id.stop_ar_progressbar)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        rotationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // The message is added to the overlay before the labels, so labels added later draw on top
        // of it. It sits centred at the bottom, raised by twice the padding.
        message = TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.ar_text))
            setBackgroundResource(R.drawable.ar_marker)
            setPadding(padding, padding, padding, padding)
        }
        overlay.addView(message, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = padding * 2 })

        initTargets(context)

        // Permission requests answer asynchronously, so initCamera here only succeeds when the
        // camera was already granted. Otherwise it runs again from onRequestPermissionsResult.
        val missing = listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
                .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
        initCamera()
    }

    /**
     * Runs whatever the user answered. initCamera and startUpdates each check the permissions
     * again, so a refusal only leaves the message explaining it. Updates start here only when
     * resumed, since onResume starts them otherwise.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != PERMISSION_REQUEST_CODE) return
        initCamera()
        if (isResumed) startUpdates()
    }

    override fun onResume() {
        super.onResume()
        startUpdates()
    }

    /**
     * The listeners are removed before the fragment pauses, so no GPS or sensor callback runs
     * while it is off screen.
     */
    override fun onPause() {
        stopUpdates()
        super.onPause()
    }

    /**
     * Left empty: location and compass follow the fragment's own onResume and onPause instead.
     */
    override fun resume() {}

    override fun pause() {}

    /**
     * Only the listeners are released here; the labels and the camera go away with the view.
     */
    override fun clear() {
        stopUpdates()
    }

    override fun refresh() {
        updateLabels()
    }

    override fun preferredScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    /* ----- Targets ----- */

    private fun initTargets(context: Context) {
        // Stops without both properties, or with values that do not parse as numbers, get no
        // label; e.g. a latitude of "north" is skipped.
        for (stop in TourMLManager.getInstance().getNextStops(mTour, mStop)) {
            val latitude = TourMLManager.getInstance().getProperty(stop, "geoposition_latitude")?.toDoubleOrNull()
            val longitude = TourMLManager.getInstance().getProperty(stop, "geoposition_longitude")?.toDoubleOrNull()
            if (latitude == null || longitude == null) continue
            val location = Location("target").apply {
                this.latitude = latitude
                this.longitude = longitude
            }
            val label = TextView(context).apply {
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.ar_text))
                setBackgroundResource(R.drawable.ar_marker)
                setPadding(padding, padding, padding, padding)
                // Hidden until updateLabels has a location, a heading and a laid-out overlay.
                visibility = View.GONE
                setOnClickListener { openStop(stop) }
            }
            overlay.addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            targets.add(Target(stop, location, label))
        }
    }

    /**
     * A target within half the field of view of the heading is shown, at the horizontal position
     * of its bearing; e.g. 15 degrees right of the heading is three quarters across the screen.
     */
    private fun updateLabels() {
        // A missing location or heading, or an overlay not yet laid out (width 0), hides every
        // label.
        val user = userLocation
        val heading = azimuth
        val width = overlay.width
        for (target in targets) {
            if (user == null || heading == null || width == 0) {
                target.label.visibility = View.GONE
                continue
            }
            // bearingTo and the azimuth both lie in -180..180, so their difference can reach ±360
            // and is brought back into -180..180. For example, bearing 100 and heading 90 give
            // delta 10, within the 30 degree half field of view.
            val delta = normalizeAngle(user.bearingTo(target.location) - heading)
            if (Math.abs(delta) > FIELD_OF_VIEW / 2) {
                target.label.visibility = View.GONE
                continue
            }
            target.label.text = "${target.stop.title}\n${user.distanceTo(target.location).toInt()} m"
            target.label.visibility = View.VISIBLE
            target.label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // The label is centred on its bearing: with width 1080 and delta 10, its centre is 540
            // + 10/60*1080 = 720 px, minus half the measured width. Measuring first gives that
            // width before layout. Vertically the label is centred in the overlay.
            target.label.x = width / 2f + delta / FIELD_OF_VIEW * width - target.label.measuredWidth / 2f
            target.label.y = (overlay.height - target.label.measuredHeight) / 2f
        }
        // The message is refreshed after the labels on every update, since the location or sensor
        // state may have changed.
        updateMessage()
    }

    /**
     * Does nothing once the fragment has no activity. Otherwise it uses the menu activity callback
     * when one is set, and StopLauncher when not.
     */
    private fun openStop(stop: Stop) {
        val activity = activity ?: return
        val menuActivity = menuActivityCallback
        if (menuActivity != null) {
            menuActivity.openStop(mTour, stop, false, false)
        } else {
            StopLauncher.openStop(activity, stop)
        }
    }

    /* ----- Camera ----- */

    private fun initCamera() {
        // Called from onViewCreated and again after the permission answer; the child count check
        // keeps a second call from adding another preview.
        val context = context ?: return
        if (!isGranted(Manifest.permission.CAMERA)) return
        val container = view?.findViewById<ViewGroup>(R.id.camera_container_layout) ?: return
        if (container.childCount > 0) return
        val previewView = PreviewView(context)
        container.addView(previewView)
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            try {
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val provider = providerFuture.get()
                // unbindAll clears any earlier binding. The back camera is then bound to the
                // view's lifecycle owner, which stops the camera when the view is destroyed.
                provider.unbindAll()
                provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            } catch (e: Exception) {
                // No camera: the labels show without the preview.
                Log.w(LOG_TAG, "Camera unavailable", e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /* ----- Location and compass ----- */

    @SuppressLint("MissingPermission")
    private fun startUpdates() {
        // Location is requested only with the permission, a GPS provider and GPS switched on: once
        // a second, with no distance threshold. The last known fix fills userLocation until the
        // first update arrives. The compass is registered whatever the location state.
        val manager = locationManager ?: return
        if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION) && hasGps() && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 0f, this, Looper.getMainLooper())
            if (userLocation == null) {
                userLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }
        }
        rotationSensor?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        updateLabels()
    }

    private fun stopUpdates() {
        // Removes both the GPS and the compass listeners that startUpdates registers.
        locationManager?.removeUpdates(this)
        sensorManager?.unregisterListener(this)
    }

    override fun onLocationChanged(location: Location) {
        userLocation = location
        updateLabels()
    }

    /**
     * GPS is switched back on; location is requested again, but only while the fragment is
     * resumed.
     */
    override fun onProviderEnabled(provider: String) {
        if (isResumed) startUpdates()
    }

    /**
     * Only the message changes; userLocation keeps the last fix, so the labels stay placed from
     * it.
     */
    override fun onProviderDisabled(provider: String) {
        updateMessage()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        // The camera looks along the back of the phone held upright: its heading is the azimuth
        // of the device's Z axis once the Y axis is remapped onto it.
        val rotation = FloatArray(9)
        val remapped = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped)
        SensorManager.getOrientation(remapped, orientation)
        // orientation[0] is the azimuth in radians, -π..π, converted to degrees to compare with
        // bearingTo.
        azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
        updateLabels()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Covers low accuracy and anything below it, such as unreliable.
        if (accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            showCalibration()
        }
    }

    private fun showCalibration() {
        val context = context ?: return
        if (calibrationShown) return
        calibrationShown = true
        val steps = listOf("stop_ar_calibration_step_one", "stop_ar_calibration_step_two", "stop_ar_calibration_step_three")
                .joinToString("\n\n") { translation(it) }
        AlertDialog.Builder(context)
                .setMessage(steps)
                .setPositiveButton(getString(R.string.ui_ok), null)
                .show()
    }

    /* ----- Messages ----- */

    private fun updateMessage() {
        val manager = locationManager ?: return
        // The first failing check wins, from the permissions down to the compass. With both
        // permissions and GPS on but no fix yet, the message asks for a location even when the
        // device has no rotation sensor.
        val key = when {
            !isGranted(Manifest.permission.CAMERA) -> "INIT_ERROR_NO_CAMERA_ACCESS"
            !isGranted(Manifest.permission.ACCESS_FINE_LOCATION) -> "ui_gps_denied"
            !hasGps() -> "stop_ar_no_gps"
            !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> "stop_ar_gps_disabled"
            userLocation == null -> "stop_ar_location_null"
            rotationSensor == null -> "INIT_ERROR_DEVICE_NOT_SUPPORTED"
            else -> "stop_ar_notice"
        }
        message.text = translation(key)
        // The progress bar shows only while waiting for the first fix.
        progressBar.visibility = if (key == "stop_ar_location_null") View.VISIBLE else View.GONE
    }

    /**
     * True when the device lists a GPS provider at all, whether or not it is switched on.
     */
    private fun hasGps() = locationManager?.allProviders?.contains(LocationManager.GPS_PROVIDER) == true

    private fun isGranted(permission: String): Boolean {
        val context = context ?: return false
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun translation(key: String) = TranslationManager.getInstance().getTranslationForDefaultLocale(context, key)

    /**
     * Brings an angle from -360..360 into -180..180; e.g. -340 % 360 is -340, plus 360 gives 20.
     * Exactly ±180 is left as it is.
     */
    private fun normalizeAngle(angle: Float): Float {
        var result = angle % 360f
        if (result > 180f) result -= 360f
        if (result < -180f) result += 360f
        return result
    }

    /**
     * FIELD_OF_VIEW is the span in degrees that the screen width stands for in updateLabels.
     * PERMISSION_REQUEST_CODE tells this fragment's permission answer apart from others.
     */
    companion object {
        private const val LOG_TAG = "StopARFragment"
        private const val PERMISSION_REQUEST_CODE = 1247
        private const val LOCATION_INTERVAL_MS = 1000L
        private const val FIELD_OF_VIEW = 60f
        private const val PADDING_DP = 12
    }
}
