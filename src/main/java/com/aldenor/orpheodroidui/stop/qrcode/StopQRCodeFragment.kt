/*
 * onCreateView inflates the layout and adds the reader view only if the camera is already allowed.
 * Otherwise onResume's refresh asks for the permission once, and the grant callback builds and
 * starts the reader. refresh starts the camera on each resume and clear stops it on each pause.
 * Each read is matched against the stops' "poi_qrcode" property. A match stops the camera and
 * opens the stop through the menu activity if there is one, else through StopLauncher. A flag that
 * refresh resets limits the invalid-code dialog.
 */
package com.aldenor.orpheodroidui.stop.qrcode

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.managers.AnalyticsManager
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.StopLauncher

/**
 * Scans a QR code with the camera and opens the stop of the tour whose "poi_qrcode" property is
 * the code read; any other code shows the invalid-code dialog, once per resume. The stop-level
 * twin of TourQRCodeFragment.
 */
class StopQRCodeFragment : StopFragment(), QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Null until the camera is allowed, so every ?. call before then does nothing.
     */
    private var qrCodeReaderView: QRCodeReaderView? = null
    private lateinit var qrcodeLayout: ViewGroup
    /**
     * True once the invalid-code dialog has been shown since the last refresh, so a bad code held
     * in view raises only one dialog.
     */
    private var showInvalidQrCodeDialog = false
    /**
     * The shown code only sets this flag, so after a denial this fragment instance does not ask
     * again.
     */
    private var cameraPermissionRequested = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        qrcodeLayout = inflater.inflate(R.layout.qrcode_layout, container, false) as ViewGroup
        // A new layout is inflated here, and initQrCodeReaderView returns early while the field is
        // non-null, so an old reader view must not remain.
        qrCodeReaderView = null
        initQrCodeReaderView()
        return qrcodeLayout
    }

    override fun onResume() {
        super.onResume()
        refresh()
        activity?.let {
            AnalyticsManager.sendScreenView(it, getString(R.string.analytics_screen_qrcode), javaClass.simpleName)
        }
    }

    override fun onPause() {
        super.onPause()
        clear()
    }

    /**
     * Only the first result is checked; on denial nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The reader view is built only once the camera is allowed.
        if (requestCode == PERMISSION_REQUEST_CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            initQrCodeReaderView()
            // The camera must be started here, because refresh ran before the grant, when there
            // was no view to start.
            qrCodeReaderView?.startCamera()
        }
    }

    override fun onQRCodeRead(text: String?, points: Array<PointF>) {
        val stop = findStop(text)
        if (stop == null) {
            showInvalidQrCodeDialog()
            return
        }
        // The camera stops before the stop opens, so no further reads arrive.
        clear()
        openStop(stop)
    }

    /**
     * Empty because the camera follows onResume and onPause through refresh and clear instead.
     */
    override fun resume() {}

    override fun pause() {}

    override fun clear() {
        qrCodeReaderView?.stopCamera()
    }

    override fun refresh() {
        // Each resume may show the invalid-code dialog again.
        showInvalidQrCodeDialog = false
        if (hasCameraPermission()) {
            qrCodeReaderView?.startCamera()
        } else if (!cameraPermissionRequested) {
            cameraPermissionRequested = true
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
        }
    }

    override fun preferredScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    private fun findStop(contents: String?): Stop? {
        if (contents.isNullOrBlank()) return null
        // Takes the first stop in list order whose property equals the text exactly; a null tour
        // or stop list gives null and so the dialog.
        return mTour?.stopList?.firstOrNull { TourMLManager.getInstance().getProperty(it, "poi_qrcode") == contents }
    }

    private fun openStop(stop: Stop) {
        // A detached fragment opens nothing, even though the camera has already stopped.
        val activity = activity ?: return
        val menuActivity = menuActivityCallback
        if (menuActivity != null) {
            menuActivity.openStop(mTour, stop, false, false)
        } else {
            StopLauncher.openStop(activity, stop)
        }
    }

    private fun hasCameraPermission(): Boolean {
        val context = context ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun initQrCodeReaderView() {
        // Without permission there is nothing to build, and an existing view is never inflated
        // twice.
        if (!hasCameraPermission() || qrCodeReaderView != null) return
        // With attachToRoot true, inflate returns qrcodeLayout itself, so the lookups below search
        // the whole layout.
        val qrCodeView = layoutInflater.inflate(R.layout.qrcode_view, qrcodeLayout, true)
        qrCodeReaderView = qrCodeView.findViewById<QRCodeReaderView>(R.id.qrcode_qrdecoderview).apply {
            setOnQRCodeReadListener(this@StopQRCodeFragment)
            setQRDecodingEnabled(true)
            setAutofocusInterval(AUTOFOCUS_INTERVAL_MS)
            setBackCamera()
        }
        // The aim shrinks from three times its size to nothing about its centre, four times.
        val animation = ScaleAnimation(3f, 0f, 3f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 333
        // Seven repeats in REVERSE make eight passes of 333 ms, about 2.7 s, alternately shrinking
        // and growing.
        animation.repeatCount = 7
        animation.repeatMode = Animation.REVERSE
        qrCodeView.findViewById<ImageView>(R.id.qrcode_qrcode_animation).startAnimation(animation)
    }

    private fun showInvalidQrCodeDialog() {
        val context = context ?: return
        if (showInvalidQrCodeDialog) return
        showInvalidQrCodeDialog = true
        // The OK button has no listener and only dismisses the dialog.
        AlertDialog.Builder(context)
                .setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_title"))
                .setMessage(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_message"))
                .setPositiveButton(getString(R.string.ui_ok), null)
                .show()
    }

    companion object {
        /**
         * Must match the check in onRequestPermissionsResult, which ignores other codes.
         */
        private const val PERMISSION_REQUEST_CAMERA = 1246
        /**
         * Passed to setAutofocusInterval in milliseconds.
         */
        private const val AUTOFOCUS_INTERVAL_MS = 2000L
    }
}
