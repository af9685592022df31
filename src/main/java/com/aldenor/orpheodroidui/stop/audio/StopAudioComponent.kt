/*
 * Drives the audio player of a tour stop. It reads the stop's properties and description from the
 * TourML data and builds an on-screen media controller when the stop has a matching audio asset.
 * It then either starts a network time sync task or prepares a local media player on the audio
 * file. Preparation finishes in onMediaPlayerPrepared, which enables the controls, optionally
 * starts playback (delayed while touch exploration is on), restores the saved position and shows
 * the controller. resumeState supplies the autostart flag and position before triggering player
 * setup, and tapping the description opens it as HTML in another stop activity.
 */
package com.aldenor.orpheodroidui.stop.audio

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.RelativeLayout
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.managers.AnalyticsManager
import com.aldenor.orpheodroidui.stop.StopFactory
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.player.MediaController
import com.aldenor.orpheodroidui.stop.player.StopMediaComponent
import com.aldenor.orpheodroidui.stop.player.synchro.RequestSynchroTaskThenPlay
import java.io.File
import java.lang.reflect.InvocationTargetException

open class StopAudioComponent(dataPersistence: IDataPersistence) :
    StopMediaComponent(dataPersistence) {

    companion object {
        /**
         * Milliseconds, as postDelayed expects: playback starts two seconds after preparation when
         * touch exploration is on.
         */
        private const val AccessibilityDelay = 2000L

        private const val ThemeControllerKeepVisible = "theme_player_mediacontroller_keep_visible"
    }

    protected var audioFilePath: String? = null
    private var synchroNTPServer: String? = null
    private var synchroURLStartVideo: String? = null
    private var requestSynchroTask: RequestSynchroTaskThenPlay? = null
    /**
     * Restored by onMediaPlayerPrepared through seekTo, which truncates it to Int.
     */
    private var previousPosition : Long = 0

    // attributes
    private var shouldPlayAtStart = true

    /**
     * Both the controller lookup and downloadAsset match assets by this usage, so a subclass can
     * retarget them by changing it.
     */
    protected var audioAssetUsage = "audio_media"

    /**
     * The sync properties and the formatted description are stored before super.init runs, so they
     * are already set when it runs.
     */
    override fun init(fragment: StopFragment, anchorView: ViewGroup) {
        // Init synchro video with audiovideo
        synchroNTPServer = TourMLManager.getInstance().getProperty(fragment.mStop, "audio_synchro_ntp_server")
        synchroURLStartVideo = TourMLManager.getInstance().getProperty(fragment.mStop, "audio_synchro_url_start_video")

        // Fetch description
        mDescription = TourMLManager.getInstance().getProperty(fragment.mStop, listOf("description", "poi_description", "audio_description"))
        mDescription = formatAudioDescription(fragment.context, mDescription)
        super.init(fragment, anchorView)
    }

    /**
     * A controller is built only when some asset's usage contains audioAssetUsage; otherwise this
     * method returns without creating one.
     */
    override fun initMediaController(anchorView: ViewGroup, stopFragment: StopFragment) {
        stopFragment.mStop?.assetRefList
                ?.firstOrNull { assetRef -> assetRef.usage.contains(audioAssetUsage) }
                ?.let {
                    try {
                        // The controller class name comes from a string resource and is
                        // instantiated through its Context constructor. Each listed reflection
                        // failure is only printed.
                        val customClass = stopFragment.resources.getString(R.string.class_mediacontroller)
                        val classMediaController = Class.forName(customClass)
                        val constructor = classMediaController.getConstructor(Context::class.java)
                        val mediaController = constructor.newInstance(stopFragment.context) as MediaController
                        this.mediaController = mediaController
                    } catch (e: ClassNotFoundException) {
                        e.printStackTrace()
                    } catch (e: InvocationTargetException) {
                        e.printStackTrace()
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                    } catch (e: InstantiationException) {
                        e.printStackTrace()
                    } finally {
                        // This runs after success as well, but only replaces a null controller, so
                        // the base MediaController is the fallback when reflection fails.
                        if (mediaController == null) {
                            val mediaController = MediaController(stopFragment.context)
                            this.mediaController = mediaController
                        }
                    }
                    mediaController?.apply {
                        setMediaPlayer(this@StopAudioComponent)
                        setDescriptionListener { onAudioDescriptionClicked() }
                        setAnchorView(anchorView)
                        setOnProgressChangedListener(this@StopAudioComponent)
                        // This copies the controller's current layout params and adds bottom
                        // alignment within the parent.
                        val params = RelativeLayout.LayoutParams(layoutParams).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        }
                        setLayoutParams(params)
                        // The play button stays hidden until onMediaPlayerPrepared makes it
                        // visible.
                        playButton?.visibility = View.INVISIBLE
                    }
                    // When the theme flag is set, the controller stays displayed permanently
                    // instead of going through the normal show.
                    if (ThemeManager.getInstance().isProperty(ThemeControllerKeepVisible)) {
                        mediaController?.forceKeepDisplaying()
                    } else {
                        showMediaController()
                    }
                    return
                }
    }

    override fun initMediaPlayerController() {
        // A second call does nothing once either a player or a sync task exists. resumeState
        // relies on this, so calling it again only updates the autostart flag and position.
        if (mediaPlayerController == null && requestSynchroTask == null) {
            val noAudio = audioFilePath.isNullOrBlank()
            // Both sync properties must be present. In that case the controls are disabled and
            // hidden while the sync task runs.
            if (synchroNTPServer != null && synchroURLStartVideo != null) {
                mediaController?.isEnabled = false
                mediaController?.hide()
                mediaController?.updateStates()
                requestSynchroTask = RequestSynchroTaskThenPlay(
                    this.stopFragment?.activity,
                    this.dataPersistence,
                    this.stopFragment?.mTour, synchroNTPServer,
                    synchroURLStartVideo,
                    this.mediaPlayerController
                )
                // The serial executor runs queued tasks one at a time.
                requestSynchroTask?.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
            } else {
                mediaPlayerController = com.aldenor.orpheodroidui.stop.player.controller.MediaPlayerController(null)
                if (noAudio) {
                    mediaController?.progressBar?.visibility = View.GONE
                } else {
                    // The noAudio check guarantees a non-blank path here. prepare(this) later
                    // leads to onMediaPlayerPrepared.
                    mediaPlayerController?.setDataSource(File(audioFilePath!!), null)
                    mediaPlayerController?.setOnCompletionListener(this)
                    mediaPlayerController?.prepare(this)
                }
            }
        }
    }

    override fun seekTo(pos: Int) {
        super.seekTo(pos)
    }

    override fun onMediaCompletion() {
        super.onMediaCompletion()
        // Rewinding on completion makes the next play start from the beginning.
        seekTo(0)
    }

    /**
     * The progress spinner is swapped for the play button, and the controls are re-enabled after
     * being disabled for sync or hidden during setup.
     */
    override fun onMediaPlayerPrepared() {
        mediaController?.progressBar?.visibility = View.GONE
        mediaController?.playButton?.visibility = View.VISIBLE
        mediaController?.isEnabled = true

        val accessibilityManager =
            stopFragment?.context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        if (shouldPlayAtStart) {
            // With touch exploration on, start and the state refresh run together after
            // AccessibilityDelay on the main looper.
            if (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled) {
                // Lecteur d'écran ON, ajout d'une temporisation pour lire l'audio et laisser le temps au message de l'accessibilité d'annoncer la localisation des contenus première page à visiter
                Handler(Looper.getMainLooper()).postDelayed({
                    start()
                    // Ajout updateStates, nécessaire quand TalkBack activé
                    mediaController?.updateStates()
                }, AccessibilityDelay)
            } else {
                start()
            }
        }

        // Seek to the previous position and show the player
        seekTo(previousPosition.toInt())
        showMediaController()
        mediaController?.updateStates()

        checkSync()
    }

    // ================================================================================
    // Lifecycle
    // ================================================================================

    override fun stop() {
        super.stop()
        // Processing is stopped before the task is cancelled; cancel(true) may also interrupt its
        // running thread.
        requestSynchroTask?.stopProcessing()
        requestSynchroTask?.cancel(true)
    }

    override fun downloadAsset(onDownloaded: () -> Unit) {
        // If the fragment or its context is gone, the method returns and onDownloaded is never
        // called. It is also skipped when the downloaded asset has no source URI.
        val fragment = stopFragment ?: return
        val context = fragment.context ?: return
        val asset = TourMLManager.getInstance().
            getAsset(fragment.mTour, fragment.mStop, audioAssetUsage);

        DownloadManager.getInstance().downloadAsset(context, asset,
            dataPersistence, object : DownloadAssetHandler() {
                override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                    val sourceUri = downloadAsset.asset.sourceList?.firstOrNull()?.uri ?: return
                    dataPersistence.getSourceByUri(sourceUri, DownloadedSourceHandler(this@StopAudioComponent, onDownloaded))
                }
        })
    }

    /**
     * The defaults are to autostart from position zero. Both values are read later in
     * onMediaPlayerPrepared, so they must be set before setup.
     */
    open fun resumeState(shouldPlayAtStart: Boolean = true, previousPosition: Long = 0) {
        this.shouldPlayAtStart = shouldPlayAtStart
        this.previousPosition = previousPosition

        initMediaPlayerController()
    }

    // ================================================================================
    // Tools
    // ================================================================================

    protected open fun formatAudioDescription(context: Context?, description: String?): String? {
        // With the debug font flag on, the description is replaced by FontSize.body1's string
        // form, regardless of input.
        if (BrateriaApplication.isDebugFontEnabled)
            return FontSize.body1.toString()
        // Blank or null descriptions are normalized to null.
        return if (description.isNullOrBlank())
            null
        else
            description
    }

    protected open fun onAudioDescriptionClicked() {
        if (!hasDescription())
            return

        val stopFragment = stopFragment ?: return
        val mStop = stopFragment.mStop ?: return
        val context = stopFragment.context ?: return

        stopFragment.mTour?.let {
            AnalyticsManager.sendSelectAudioDescription(context, it, mStop)
        }

        val enableAccessibility =
        ThemeManager.getInstance().isProperty("theme_player_enable_transcription_accessibility")
        // The context must be an Activity, or this cast throws.
        val activity = context as Activity
        val intent = StopFactory.stopActivityIntent(activity, mStop, "Poi HTML")
        intent.putExtra("ARG_ENABLE_ACCESSIBILITY", enableAccessibility)
        intent.putExtra("ARG_HTML", mDescription)
        intent.putExtra("ARG_TITLE", mStop.title)
        intent.putExtra("EXTRA_STOP_PAUSE_AUDIO", false)
        intent.putExtra("EXTRA_DISABLE_CHAINING", true)
        // The intro flag is forwarded from the current activity's intent and defaults to false
        // when it is missing.
        intent.putExtra("EXTRA_STOP_IS_INTRO", activity.intent?.getBooleanExtra("EXTRA_STOP_IS_INTRO", false) ?: false)

        activity.startActivity(intent)
    }

}
