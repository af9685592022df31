/*
 * Two tasks start in onViewCreated. One downloads the stop's assets and then looks up the local
 * path of the video. The other starts the AR engine, at once or after the camera permission. The
 * tracker exists only once the engine has started, and resume and pause start and stop it on the
 * camera surface. A found target calls playVideo, which lays a full-screen surface over the root;
 * the media player lives from that surface's creation until it is destroyed or stopVideo runs. The
 * engine is shut down in onDestroy.
 */
package com.aldenor.orpheodroidui.stop.arvideo

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.vuforia.ImageTracker
import com.vuforia.InitError
import com.vuforia.Vuforia
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFragment

/**
 * AR video: the AR engine follows the image targets of the app's data set in the camera frames;
 * when it finds one, the stop's video ("video_media") plays full screen until it ends or is
 * tapped. The engine starts with the app's licence key once the camera is allowed; a start-up
 * error is shown and closes the stop.
 */
class StopARVideoFragment : StopFragment(), ImageTracker.Listener {

    private lateinit var root: ViewGroup
    private lateinit var cameraView: SurfaceView
    /**
     * Set only after Vuforia.init succeeds, so it also marks the engine as started for initEngine
     * and onDestroy.
     */
    private var tracker: ImageTracker? = null
    /**
     * Null until the asset download and the source lookup finish; a target found before then plays
     * nothing.
     */
    private var videoPath: String? = null
    /**
     * The full-screen video view while one is shown; while it is set, no second video is stacked
     * on it.
     */
    private var fullscreen: View? = null
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.stop_arvideo, container, false) as ViewGroup
        cameraView = root.findViewById(R.id.arvideo_surface_view)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DownloadManager.getInstance().downloadStopAssets(view.context, mTour, mStop, dataPersistence, object : DownloadAssetHandler() {
            override fun onDownloadedAllAssets() {
                // runOnUiThread moves the source lookup onto the UI thread when the download
                // callback comes from another thread.
                activity?.runOnUiThread { loadVideoPath() }
            }
        })

        if (ContextCompat.checkSelfPermission(view.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initEngine()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A refusal reaches the engine, which reports that the camera is not allowed.
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            initEngine()
            // The tracker is started here only when resumed; otherwise onResume starts it.
            if (isResumed) resume()
        }
    }

    override fun onResume() {
        super.onResume()
        resume()
    }

    override fun onPause() {
        pause()
        super.onPause()
    }

    /**
     * The engine is shut down only when it had started, since tracker is set only on success.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (tracker != null) {
            tracker = null
            Vuforia.deinit()
        }
    }

    /**
     * With a null tracker (engine not started or failed), resume and pause start or stop nothing;
     * pause also closes any video.
     */
    override fun resume() {
        tracker?.start(cameraView, this)
    }

    override fun pause() {
        tracker?.stop()
        stopVideo()
    }

    override fun clear() {
        pause()
    }

    override fun refresh() {}

    override fun preferredScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_FULL_USER

    override fun onTargetFound(targetName: String) {
        playVideo()
    }

    private fun initEngine() {
        // Called from onViewCreated and after the permission answer; an engine that has started is
        // not started twice.
        if (tracker != null) return
        Vuforia.setInitParameters(requireActivity(), getString(R.string.vuforia_license_key))
        val result = Vuforia.init()
        // On failure tracker stays null and the error dialog shows.
        if (result != Vuforia.INIT_SUCCESS) {
            showInitError(result)
            return
        }
        tracker = ImageTracker.create(getString(R.string.vuforia_dbname))
    }

    private fun loadVideoPath() {
        val asset = TourMLManager.getInstance().getAsset(mTour, mStop, "video_media") ?: return
        // Only the first source of the asset is used; without the asset or a source, videoPath
        // stays null.
        val uri = asset.sourceList?.firstOrNull()?.uri ?: return
        dataPersistence.getSourceByUri(uri, object : PersistenceHandler() {
            override fun onSuccessLoadSource(source: SourceDB?) {
                videoPath = source?.filePath
            }
        })
    }

    private fun playVideo() {
        val path = videoPath ?: return
        // Targets keep being found while the video plays; this guard keeps one full-screen view at
        // a time.
        if (fullscreen != null) return
        val view = layoutInflater.inflate(R.layout.stop_arvideo_fullscreen, root, false)
        view.setOnClickListener { stopVideo() }
        view.findViewById<SurfaceView>(R.id.arvideo_surface_view).holder.addCallback(object : SurfaceHolder.Callback {
            // The player is made only once the surface exists, since it needs a display. It starts
            // when prepareAsync finishes and stops itself at the end of the video.
            override fun surfaceCreated(holder: SurfaceHolder) {
                mediaPlayer = MediaPlayer().apply {
                    setDisplay(holder)
                    setDataSource(path)
                    setOnPreparedListener { it.start() }
                    setOnCompletionListener { stopVideo() }
                    prepareAsync()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            // Releases the player when the surface goes, e.g. when the view is removed or the
            // screen is left.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                mediaPlayer?.release()
                mediaPlayer = null
            }
        })
        root.addView(view)
        fullscreen = view
    }

    private fun stopVideo() {
        mediaPlayer?.release()
        mediaPlayer = null
        // Removing the view destroys its surface; surfaceDestroyed then finds the player already
        // null.
        fullscreen?.let { root.removeView(it) }
        fullscreen = null
    }

    private fun showInitError(code: Int) {
        val context = context ?: return
        // Any code not listed falls back to the unknown error text.
        val key = when (code) {
            InitError.INIT_ERROR_DEVICE_NOT_SUPPORTED -> "INIT_ERROR_DEVICE_NOT_SUPPORTED"
            InitError.INIT_ERROR_NO_CAMERA_ACCESS -> "INIT_ERROR_NO_CAMERA_ACCESS"
            InitError.INIT_LICENSE_ERROR_MISSING_KEY -> "INIT_LICENSE_ERROR_MISSING_KEY"
            InitError.INIT_LICENSE_ERROR_INVALID_KEY -> "INIT_LICENSE_ERROR_INVALID_KEY"
            InitError.INIT_LICENSE_ERROR_NO_NETWORK_PERMANENT -> "INIT_LICENSE_ERROR_NO_NETWORK_PERMANENT"
            InitError.INIT_LICENSE_ERROR_NO_NETWORK_TRANSIENT -> "INIT_LICENSE_ERROR_NO_NETWORK_TRANSIENT"
            InitError.INIT_LICENSE_ERROR_CANCELED_KEY -> "INIT_LICENSE_ERROR_CANCELED_KEY"
            InitError.INIT_LICENSE_ERROR_PRODUCT_TYPE_MISMATCH -> "INIT_LICENSE_ERROR_PRODUCT_TYPE_MISMATCH"
            else -> "INIT_LICENSE_ERROR_UNKNOWN_ERROR"
        }
        // The dialog cannot be cancelled, so OK, which calls finishActivity, is the only way out.
        AlertDialog.Builder(context)
                .setMessage(TranslationManager.getInstance().getTranslationForDefaultLocale(context, key))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ui_ok)) { _, _ -> finishActivity() }
                .show()
    }

    companion object {
        private const val PERMISSION_REQUEST_CAMERA = 1248
    }
}
