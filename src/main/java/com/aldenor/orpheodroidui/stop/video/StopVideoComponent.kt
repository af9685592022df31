/*
 * Plays a stop's video inside a stop fragment, either from a local file with optional subtitles or
 * from a YouTube link resolved at runtime. init reads the language, subtitle text, YouTube link
 * and description from the stop before the base init runs. resumeState stores the surface, start
 * flag and position, then builds the player controller, which needs both an attached fragment and
 * a surface. When the player reports it is prepared, playback starts or seeks and the controls are
 * enabled; until then isPlaying reports the requested start state. Subtitle and video size
 * callbacks from the player are passed on to optional outside listeners.
 */
package com.aldenor.orpheodroidui.stop.video

import android.app.Activity
import android.content.Context
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.managers.AnalyticsManager
import com.aldenor.orpheodroidui.stop.StopFactory
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.player.MediaController
import com.aldenor.orpheodroidui.stop.player.StopMediaComponent
import com.aldenor.orpheodroidui.stop.player.controller.ExoMediaPlayerController
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController
import com.aldenor.orpheodroidui.stop.player.controller.MediaPlayerController
import com.aldenor.orpheodroidutils.IO
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import java.util.MissingResourceException

open class StopVideoComponent(dataPersistence: IDataPersistence) : StopMediaComponent(dataPersistence), IMediaPlayerController.SubtitlesListener, IMediaPlayerController.VideoSizeChangedListener {

    private var surfaceView : SurfaceView? = null
    private var youtubeURL: String? = null
    /**
     * Language code passed to selectTrack in prepareVideo.
     */
    private var currentLang = ""
    /**
     * Position restored by resumeState and applied through seekTo once the player is prepared.
     */
    private var previousPosition = 0L
    private var shouldPlayAtStart = true
    /**
     * Set true in onMediaPlayerPrepared and not reset in this class; it switches isPlaying from
     * the requested state to the real player state.
     */
    private var playerPrepared = false
    /**
     * Raw subtitle text from the stop's "video_srt" property, written to a temporary file only
     * when a local video is played.
     */
    private var srt: String? = null

    /**
     * When non-blank, the local file is played and the YouTube link is ignored.
     */
    var videoFilePath: String? = null
    var subtitlesListener: IMediaPlayerController.SubtitlesListener? = null
    var videoSizeChangedListener: IMediaPlayerController.VideoSizeChangedListener? = null
    var playerPreparedListener: IMediaPlayerController.OnPreparedListener? = null

    override fun init(fragment: StopFragment, anchorView: ViewGroup) {
        val app = fragment.activity?.application as BrateriaApplication?
        val lang = app?.language?.lang ?: fragment.mTour?.lang ?: ""
        currentLang = lang
        srt = TourMLManager.getInstance().getProperty(fragment.mStop, "video_srt")
        youtubeURL = TourMLManager.getInstance().getProperty(fragment.mStop, "youtube_url")
        // The first matching property among the three listed keys becomes the description shown by
        // onAudioDescriptionClicked.
        mDescription = TourMLManager.getInstance().getProperty(fragment.mStop, listOf("description", "poi_description", "video_description"))
        super.init(fragment, anchorView)
    }

    override fun initMediaController(anchorView: ViewGroup, stopFragment: StopFragment) {
        try {
            try {
                // The controller class name comes from a string resource and is loaded by
                // reflection; it needs a public constructor taking a Context, and its instance is
                // cast to MediaController.
                mediaController = Class.forName(stopFragment.resources.getString(R.string.class_mediacontroller)).getConstructor(Context::class.java).newInstance(stopFragment.context) as MediaController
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
            // Fall back to the default controller when the configured class could not be created
            if (mediaController == null) {
                mediaController = MediaController(stopFragment.context)
            }
        }
        mediaController?.setAnchorView(anchorView)
        mediaController?.setDescriptionListener(View.OnClickListener { view -> onAudioDescriptionClicked() })
        mediaController?.setOnProgressChangedListener(this)
        mediaController?.setMediaPlayer(this)
        // The existing layout params are copied, then the controller is pinned to the bottom of
        // its RelativeLayout parent.
        val params = RelativeLayout.LayoutParams(mediaController?.layoutParams)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        mediaController?.layoutParams = params
    }

    override fun initMediaPlayerController(){
        // Without an attached fragment or a surface from resumeState, nothing is built and no
        // playback is prepared.
        if (this.stopFragment?.isAdded == true && surfaceView != null) {
            // The older MediaPlayerController is chosen only when the player_use_new_media_player
            // resource is false.
            val useOldPlayer = this.stopFragment?.resources?.getBoolean(R.bool.player_use_new_media_player) == false
            val hasVideo = !videoFilePath.isNullOrBlank()

            // Any previous controller is released first, so each resumeState call replaces the
            // player instead of stacking a second one on the same surface.
            mediaPlayerController?.release()
            mediaPlayerController = if (useOldPlayer) {
                MediaPlayerController(surfaceView!!)
            } else {
                ExoMediaPlayerController(surfaceView!!)
            }
            mediaPlayerController?.setSubtitlesListener(this)
            mediaPlayerController?.setOnVideoSizeChanged(this)
            mediaPlayerController?.setOnCompletionListener(this)

            if (hasVideo) {
                // For a stop with id "12" the temp file prefix is "srt_12", and the subtitle text
                // is written into that file before it is handed to the player.
                val srtFile = if (!srt.isNullOrBlank()) {
                    // createTempFile needs a prefix of at least three characters
                    val tempFile = File.createTempFile("srt_" + (stopFragment?.mStop?.id ?: ""), ".srt")
                    IO.writeToFile(tempFile.absolutePath, srt)
                    tempFile
                } else {
                    null
                }

                mediaPlayerController?.setDataSource(File(videoFilePath!!), srtFile)
                // The return keeps a local video from also starting the YouTube path below.
                prepareVideo()
                return
            }

            if (youtubeURL != null) {
                // Both the short-link prefix and the watch-page prefix are stripped, leaving the
                // video id; a link in any other form passes through unchanged and is used whole as
                // the id.
                val videoId = youtubeURL?.replace("https://youtu.be/", "")?.replace("https://www.youtube.com/watch?v=", "")
                YouTubeExtractor(videoId!!).startExtracting(object : YouTubeExtractor.YouTubeExtractorListener {
                    override fun onSuccess(result: YouTubeExtractor.YouTubeExtractorResult) {
                        LOG.debug("YouTubeExtractor: SUCCESS")

                        try {
                            val path = result.videoUri.toString()
                            mediaPlayerController?.setDataSource(path, null)
                            prepareVideo()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            stopFragment?.finishActivity()
                        }
                    }

                    override fun onFailure(error: Error) {
                        LOG.debug("YouTubeExtractor: ERROR IN SURFACE CREATION ")
                    }
                })
            }
        }
    }

    override fun downloadAsset(onDownloaded: () -> Unit) {
        // With no "video_media" asset the method returns early and onDownloaded is never called.
        val asset: Asset = TourMLManager.getInstance().getAsset(stopFragment?.mTour, stopFragment?.mStop, "video_media")?: return

        DownloadManager.getInstance().downloadAsset(stopFragment?.context, asset, dataPersistence, object : DownloadAssetHandler() {
            override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                // Only the first source of the downloaded asset is resolved; without one the
                // onDownloaded callback never runs.
                val uri = downloadAsset.asset.sourceList?.firstOrNull()?.uri ?: return
                // The stored source for that uri is looked up, and the handler gets this component
                // and the onDownloaded callback.
                dataPersistence.getSourceByUri(uri, DownloadedSourceHandler(this@StopVideoComponent, onDownloaded))
            }
        })
    }

    override fun onMediaPlayerPrepared() {
        playerPrepared = true

        playerPreparedListener?.onMediaPlayerPrepared()
        // Playback starts only if the caller asked for it, but the seek to the saved position
        // happens either way, so a paused video still shows the right frame.
        if (shouldPlayAtStart) mediaPlayerController?.start()
        mediaPlayerController?.seekTo(previousPosition)

        // The loading indicator is hidden and the controls are enabled only now, because the
        // player cannot accept commands before it is prepared.
        mediaController?.progressBar?.visibility = View.GONE
        mediaController?.isEnabled = true
        mediaController?.updateStates()
        checkSync()
    }

    override fun isPlaying(): Boolean {
        return when (playerPrepared) {
            true -> super.isPlaying()
            // Before preparation the controls show the state that was requested, so the play or
            // pause button does not flicker while the player loads.
            false -> shouldPlayAtStart
        }
    }

    open fun resumeState(surfaceView: SurfaceView, shouldPlayAtStart: Boolean = true, previousPosition: Long = 0) {
        this.shouldPlayAtStart = shouldPlayAtStart
        this.previousPosition = previousPosition
        this.surfaceView = surfaceView
        initMediaPlayerController()
    }


    protected open fun prepareVideo(){
        // The player is prepared with this component as its listener, which later leads to
        // onMediaPlayerPrepared.
        mediaPlayerController?.prepare(this)
        try {
            mediaPlayerController?.selectTrack(Locale(currentLang))
        } catch (e: MissingResourceException) {
            e.printStackTrace()
        }
    }

    protected open fun onAudioDescriptionClicked() {
        // The description page opens only when a description exists, and the analytics event is
        // sent only when the tour is also known.
        if (hasDescription()) {
            this.stopFragment?.run {
                mStop?.let {
                    context?.let { it1 ->
                        mTour?.let { it2 ->
                            AnalyticsManager.sendSelectAudioDescription(
                                it1, it2,
                                it
                            )
                        }
                        val transcriptionAccessibility = ThemeManager.getInstance().isProperty("theme_player_enable_transcription_accessibility")
                        // The fragment's context is cast to Activity to build the stop intent.
                        val intent = StopFactory.stopActivityIntent(it1 as Activity, it, "Poi HTML")
                        intent.putExtra("ARG_ENABLE_ACCESSIBILITY", transcriptionAccessibility)
                        intent.putExtra("ARG_HTML", mDescription)
                        intent.putExtra("ARG_TITLE", it.title)
                        // The extra tells the opened page not to pause audio.
                        intent.putExtra("EXTRA_STOP_PAUSE_AUDIO", false)
                        it1.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Subtitle text from the player goes only to the outside listener, if one is set.
     */
    override fun onSubtitlesChanged(text: CharSequence?) {
        subtitlesListener?.onSubtitlesChanged(text)
    }

    /**
     * Video dimensions from the player go to the outside listener, which can resize the surface to
     * match.
     */
    override fun onVideoSizeChanged(width: Int, height: Int) {
        videoSizeChangedListener?.onVideoSizeChanged(width, height)
    }

}
