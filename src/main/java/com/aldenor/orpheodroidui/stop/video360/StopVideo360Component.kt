/*
 * Plays a downloaded 360° video for a stop fragment, with an on-screen media controller bar, a VR
 * player controller and optional SRT subtitles. init reads the language, subtitle text and
 * description from the stop. downloadAsset resolves the stop's video asset to a local file path.
 * resumeState supplies the PlayerView, the autoplay flag and the start position, then builds the
 * player once a fragment, a view and a path are all present. When preparation finishes,
 * onMediaPlayerPrepared starts playback, seeks and enables the controls, while subtitle and size
 * callbacks are passed on to the public listener fields.
 */
package com.aldenor.orpheodroidui.stop.video360

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.managers.AnalyticsManager
import com.aldenor.orpheodroidui.stop.StopFactory
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.player.MediaController
import com.aldenor.orpheodroidui.stop.player.StopMediaComponent
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController.VideoSizeChangedListener
import com.aldenor.orpheodroidui.stop.player.controller.VrMediaPlayerController
import com.aldenor.orpheodroidutils.IO
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import java.util.MissingResourceException

@OptIn(UnstableApi::class)
open class StopVideo360Component(dataPersistence: IDataPersistence) : StopMediaComponent(dataPersistence), IMediaPlayerController.SubtitlesListener, VideoSizeChangedListener {

    var videoFilePath: String? = null
    private var playerView: PlayerView? = null
    /**
     * Autoplay flag set by resumeState; isPlaying also reports it before the player is prepared.
     */
    private var shouldPlayAtStart = true
    /**
     * Set to true only in onMediaPlayerPrepared, so isPlaying switches from the intended state to
     * the player's real state.
     */
    private var playerPrepared = false
    /**
     * Position passed to seekTo once preparation completes, whether or not playback auto-starts.
     */
    private var previousPosition: Long = 0

    /**
     * Used to build the Locale for track selection in prepareVideo.
     */
    private var currentLang = ""
    /**
     * Raw SubRip text taken from the stop's video_srt property, written to a temp file when the
     * player is built.
     */
    private var srt: String? = null

    var subtitlesListener: IMediaPlayerController.SubtitlesListener? = null
    var playerPreparedListener: IMediaPlayerController.OnPreparedListener? = null
    var videoSizeChangedListener: VideoSizeChangedListener? = null


    override fun init(fragment: StopFragment, anchorView: ViewGroup) {
        val app = fragment.activity?.application as BrateriaApplication?
        currentLang = app?.language?.lang ?: fragment.mTour?.lang ?: ""
        srt = TourMLManager.getInstance().getProperty(fragment.mStop, "video_srt")
        mDescription = TourMLManager.getInstance().getProperty(fragment.mStop, listOf("description", "poi_description", "video_description"))
        super.init(fragment, anchorView)
    }

    override fun initMediaController(anchorView: ViewGroup, stopFragment: StopFragment) {
        try {
            try {
                // The resource names a MediaController subclass, which must have a public
                // constructor taking a Context.
                val cls = Class.forName(stopFragment.resources.getString(R.string.class_mediacontroller))
                val constructor = cls.getConstructor(Context::class.java)
                mediaController = constructor.newInstance(stopFragment.context) as MediaController
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            }

        } finally {
            // Runs even when reflection failed, so a plain MediaController is always set up before
            // the calls below.
            if (mediaController == null) {
                mediaController = MediaController(stopFragment.context)
            }
        }

        mediaController?.setAnchorView(anchorView)

        mediaController?.setDescriptionListener {
            onAudioDescriptionClicked()
        }

        mediaController?.setOnProgressChangedListener(this)

        mediaController?.setMediaPlayer(this)


        // Copies the bar's current layout params and only adds the rule that pins it to the bottom
        // of the RelativeLayout anchor.
        val params = RelativeLayout.LayoutParams(mediaController?.layoutParams)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        mediaController?.layoutParams = params
    }

    override fun initMediaPlayerController() {
        // Each guard returns silently, so nothing is built until the fragment is added,
        // resumeState has given a view and downloadAsset has stored a path.
        val stopFragment = this.stopFragment ?: return
        if (!stopFragment.isAdded) return

        val playerView = this.playerView ?: return

        if (videoFilePath.isNullOrBlank()) return

        // Releases the previous controller first, so calling resumeState again does not leave two
        // players alive.
        this.mediaPlayerController?.release()
        this.mediaPlayerController = VrMediaPlayerController(playerView)
        this.mediaPlayerController?.setSubtitlesListener(this)
        this.mediaPlayerController?.setOnVideoSizeChanged(this)
        this.mediaPlayerController?.setOnCompletionListener(this)

        // Stays null when there are no subtitles, and that null is passed on to setDataSource.
        var srt: File? = null
        // Blank SRT text counts as none. Ids shorter than three characters are padded, so id "7"
        // gives the prefix "7__" and a missing id gives "___".
        this.srt?.let { item ->
            if (item.isNotBlank()) {
                // Temp file prefixes need at least 3 characters
                srt = File.createTempFile(stopFragment.mStop?.id.orEmpty().padEnd(3, '_'), ".srt")
                IO.writeToFile(srt?.absolutePath, item)
            }
        }

        // The non-null assertion holds because a blank or null path already returned above.
        this.mediaPlayerController?.setDataSource(File(videoFilePath!!), srt)
        this.prepareVideo()
    }

    override fun downloadAsset(onDownloaded: (() -> Unit)?) {
        val stopFragment = this.stopFragment
        // Without a video_media asset it returns early and onDownloaded is never called.
        val asset = TourMLManager.getInstance().getAsset(stopFragment?.mTour, stopFragment?.mStop, "video_media") ?: return
        DownloadManager.getInstance().downloadAsset(stopFragment?.context, asset, dataPersistence, object : DownloadAssetHandler() {

            override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                // Only the first source of the downloaded asset is used; without one nothing is
                // played.
                val uri = downloadAsset.asset.sourceList?.firstOrNull()?.uri ?: return
                // The source URI is looked up in persistence to get the local file path of the
                // downloaded video.
                dataPersistence.getSourceByUri(uri, object : PersistenceHandler() {

                    override fun onSuccessLoadSource(source: SourceDB) {
                        videoFilePath = source.filePath
                        // Called only after the path is stored, so a caller can build the player
                        // right away.
                        onDownloaded?.invoke()
                    }
                })
            }
        })
    }

    override fun onMediaPlayerPrepared() {
        playerPrepared = true
        playerPreparedListener?.onMediaPlayerPrepared()
        if (shouldPlayAtStart) {
            this.mediaPlayerController?.start()
        }
        // Seeks after any start call, so resumed playback continues from the saved position.
        this.mediaPlayerController?.seekTo(previousPosition)
        // Hides the loading indicator and enables the controls, then refreshes them to match the
        // player state.
        mediaController?.progressBar?.visibility = View.GONE
        mediaController?.isEnabled = true
        mediaController?.updateStates()
        this.checkSync()
    }

    /**
     * Before preparation, reports whether playback is about to begin, so the controls show the
     * right state early.
     */
    override fun isPlaying(): Boolean = if (playerPrepared) super.isPlaying() else shouldPlayAtStart


    /**
     * Entry point for showing or restoring the video; the defaults start playback from position 0.
     */
    open fun resumeState(playerView: PlayerView, shouldPlayAtStart: Boolean = true, previousPosition: Long = 0) {
        this.playerView = playerView
        this.shouldPlayAtStart = shouldPlayAtStart
        this.previousPosition = previousPosition
        initMediaPlayerController()
    }

    protected open fun prepareVideo() {
        // Prepare playback, then select the track matching the current language
        this.mediaPlayerController?.prepare(this)

        try {
            // Selects the track for the current language. A MissingResourceException is only
            // logged, and preparation goes on.
            this.mediaPlayerController?.selectTrack(Locale(currentLang))
        } catch (e: MissingResourceException) {
            e.printStackTrace()
        }
    }



    protected open fun onAudioDescriptionClicked() {
        // Each missing piece (no description, fragment, stop or context) ends the call before
        // anything else happens.
        if (!hasDescription()) return
        val fragment = this.stopFragment ?: return

        val stop = fragment.mStop ?: return

        val context = fragment.context ?: return
        // Pauses the video before the description screen opens on top of it.
        mediaPlayerController?.pause()
        fragment.mTour?.let {
            AnalyticsManager.sendSelectAudioDescription(context, it, stop)
        }

        val enableTransAccess = ThemeManager.getInstance().isProperty("theme_player_enable_transcription_accessibility")

        // The context must be an Activity; otherwise this cast throws.
        context as Activity
        // Opens the HTML stop screen, passing the description, the title and the accessibility
        // flag from the theme as extras.
        val intent = StopFactory.stopActivityIntent(context, stop, "Poi HTML")
        intent.putExtra("ARG_ENABLE_ACCESSIBILITY", enableTransAccess)
        intent.putExtra("ARG_HTML", mDescription)
        intent.putExtra("ARG_TITLE", stop.title)
        context.startActivity(intent)
    }

    // IMediaPlayerController.SubtitlesListener ---------------------------------------------------

    override fun onSubtitlesChanged(text: CharSequence?) {
        // Forwards each subtitle change from the player to the optional external listener.
        subtitlesListener?.onSubtitlesChanged(text)
    }


    // IMediaPlayerController.VideoSizeChangedListener ---------------------------------------------------

    override fun onVideoSizeChanged(width: Int, height: Int) {
        // Forwards video size changes to the optional external listener, for example so the layout
        // can adapt.
        videoSizeChangedListener?.onVideoSizeChanged(width, height)
    }

}
