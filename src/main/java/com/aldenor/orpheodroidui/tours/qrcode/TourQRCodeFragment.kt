/*
 * Scans QR codes with the camera and opens the tour whose "tour_qrcode" property equals the
 * scanned text and whose language matches the application's language. The reader view is added
 * only when camera permission is held: onCreateView tries to add it, and
 * onRequestPermissionsResult tries again after a grant. onResume starts the camera or requests
 * permission, and onPause stops it. A match is saved to shared preferences, launches the tour
 * activity and finishes the host activity. Otherwise one invalid-code dialog is shown per resume.
 */
package com.aldenor.orpheodroidui.tours.qrcode

import android.Manifest
import android.content.Context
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
import androidx.fragment.app.Fragment

import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.zxing.client.android.camera.CameraManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.TourPresenter

import org.slf4j.LoggerFactory

class TourQRCodeFragment : Fragment(), QRCodeReaderView.OnQRCodeReadListener {
    private var qrCodeReaderView: QRCodeReaderView? = null
    private lateinit var qrcodeLayout: ViewGroup
    /**
     * Holds the id of the tour matched by the current read. It is reset at the start of every
     * read.
     */
    private var tourId: String? = null
    private val LOG = LoggerFactory.getLogger(javaClass)
    /**
     * Set once an invalid-code dialog is shown and cleared in refresh, so repeated bad reads raise
     * at most one dialog between resumes.
     */
    private var showInvalidQrCodeDialog = false
    /**
     * Remembers a refusal so that refresh does not ask for the camera again on every resume.
     */
    private var cameraPermissionDenied = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        qrcodeLayout = inflater.inflate(R.layout.qrcode_layout, container, false) as ViewGroup
        initQrCodeReaderView()
        return qrcodeLayout
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        LOG.debug("onRequestPermissionsResult()")
        when (requestCode) {
            // firstOrNull treats an empty grantResults, as in a cancelled request, the same as a
            // denial.
            MY_PERMISSIONS_REQUEST_CAMERA -> if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                // The reader view is created here because onCreateView ran without the permission
                // and skipped it.
                initQrCodeReaderView()
                qrCodeReaderView?.startCamera()
            } else {
                cameraPermissionDenied = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onPause() {
        super.onPause()
        clear()
    }

    override fun onQRCodeRead(contents: String?, points: Array<PointF>) {
        tourId = null
        if (contents.isNullOrBlank()) {
            showInvalidQrCodeDialog(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_message"))
            return
        }
        // With no current application the list is empty, so every code ends as invalid.
        val tourRefs = TourMLManager.getInstance().currentApplication?.tourRefList ?: listOf()
        for (tourRef in tourRefs) {
            val qrcode = TourMLManager.getInstance().getProperty(tourRef, "tour_qrcode", null)
            if (qrcode == contents) {
                // A ref with the matching code but in another language is skipped and the search
                // goes on. The first ref that matches both the code and the language ends the
                // loop.
                if (tourRef.lang == (requireActivity().applicationContext as BrateriaApplication).language.lang
                ) {
                    tourId = tourRef.id
                    // The preference uses the tour id as key and the scanned code as value, in the
                    // file named by TourQRCodeActivity.
                    requireActivity().getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE, Context.MODE_PRIVATE).edit().putString(tourId, qrcode).apply()
                    break
                }
            }
        }
        if (tourId == null) {
            showInvalidQrCodeDialog(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_message"))
        } else {
            val tourPresenter = TourPresenter()
            val bundle = arguments
            // When the arguments carry an expected "tour_qrcode", the scan must equal it. A valid
            // code for a different tour shows the not-corresponding message instead of opening
            // that tour.
            if (bundle != null && bundle.containsKey("tour_qrcode")) {
                if (requireArguments().getString("tour_qrcode") != contents) {
                    showInvalidQrCodeDialog(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_qrcode_locked_not_corresponding"))
                } else {
                    // Stops the camera before the tour activity is launched and the host activity
                    // is finished.
                    clear()
                    tourPresenter.startTourActivity(context, tourId, true, false)
                    activity?.finish()
                }
            } else {
                clear()
                tourPresenter.startTourActivity(context, tourId, true, false)
                activity?.finish()
            }
        }
    }

    private fun refresh() {
        showInvalidQrCodeDialog = false
        // If permission is held, the camera restarts. If it is missing and was never denied,
        // permission is requested. After a denial, nothing happens.
        if (hasCameraPermission()) {
            qrCodeReaderView?.let {
                resetPreViewCallback(it)
                it.startCamera()
            }
        } else if (!cameraPermissionDenied) {
            // The fragment's own requestPermissions sends the answer back to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), MY_PERMISSIONS_REQUEST_CAMERA)
        }
    }

    private fun clear() {
        qrCodeReaderView?.stopCamera()
    }

    private fun resetPreViewCallback(qrCodeReaderView: QRCodeReaderView) {
        try {
            // Reads the library's private "mCameraManager" field by reflection and registers the
            // reader view again as its preview callback. Reflection errors are printed and
            // ignored, so the camera still starts afterwards.
            val field = QRCodeReaderView::class.java.getDeclaredField("mCameraManager")
            field.isAccessible = true
            val cameraManager = field[qrCodeReaderView] as CameraManager
            cameraManager.setPreviewCallback(qrCodeReaderView)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    private fun hasCameraPermission(): Boolean {
        // context is null while the fragment is detached, and then the permission counts as
        // missing.
        if (context == null) {
            return false
        }
        return ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun initQrCodeReaderView() {
        LOG.debug("initQrCodeReaderView()")
        if (hasCameraPermission()) {
            // True only when no reader view exists yet, so the intro animation plays only the
            // first time.
            val needInflate = qrCodeReaderView == null
            val layoutInflater = layoutInflater
            val qrCodeView = layoutInflater.inflate(R.layout.qrcode_view, qrcodeLayout, true)
            qrCodeReaderView = qrCodeView.findViewById(R.id.qrcode_qrdecoderview)
            val image = qrCodeView.findViewById<ImageView>(R.id.qrcode_qrcode_animation)
            // Scales around the centre between 3x and zero. With repeatCount 7 and REVERSE it
            // makes 8 passes of 333 ms, which is about 2664 ms, alternately shrinking and growing.
            val animation = ScaleAnimation(3f, 0f, 3f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            animation.duration = 333
            animation.repeatCount = 7
            animation.repeatMode = Animation.REVERSE
            if (needInflate) {
                image.startAnimation(animation)
            }
            qrCodeReaderView?.setOnQRCodeReadListener(this)

            qrCodeReaderView?.setQRDecodingEnabled(true)
            // Refocuses the camera every 2000 ms while scanning.
            qrCodeReaderView?.setAutofocusInterval(2000L)
            qrCodeReaderView?.setBackCamera()
        }
    }

    private fun showInvalidQrCodeDialog(message: String) {
        // No dialog is shown while one has already been shown since the last refresh, or while the
        // fragment has no context.
        if (!showInvalidQrCodeDialog && context != null) {
            showInvalidQrCodeDialog = true
            AlertDialog.Builder(requireContext())
                    .setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_title"))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ui_ok), null)
                    .show()
        }
    }

    companion object {
        /**
         * Request code that ties the camera permission answer to this request in
         * onRequestPermissionsResult.
         */
        private const val MY_PERMISSIONS_REQUEST_CAMERA = 1245
    }
}
