/*
 * A stop screen with a themed background, an audio player, a sliding description panel and two
 * image views that swap on swipe. onCreate restores the audio position and playing flag from saved
 * state, onCreateView binds the views, and onViewCreated themes them, builds the audio component
 * and starts downloading the stop's assets. When every asset has been downloaded, the images are
 * read from TourMLManager and, on the UI thread, the progress bar is hidden and initFlipImages
 * loads the pictures and wires the swipe listeners. previousPosition and isAudioPlaying are
 * written on save or on onPauseStop and replayed into the audio component in onResume.
 */
package com.aldenor.orpheodroidui.stop.flip

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidui.stop.StopGalleryFragment
import com.aldenor.orpheodroidui.stop.audio.StopAudioComponent
import com.sothree.slidinguppanel.ScrollableViewHelper
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * Stop with a media controller in bottom and two flippable image views
 *
 */
open class StopFlipImagesFragment : StopGalleryFragment() {

    companion object {
        /**
         * Bundle keys for the audio position and playing flag, read back in onCreate.
         */
        private const val SAVED_STATE_PREVIOUS_POS = "SAVED_STATE_PREVIOUS_POS"
        private const val SAVED_STATE_PLAYING = "SAVED_STATE_PLAYING"
    }

    protected lateinit var layoutContainer: ViewGroup

    protected lateinit var imgBackground: ImageView
    protected lateinit var imgFlip1: ImageView
    protected lateinit var imgFlip2: ImageView
    protected lateinit var progressBar: ProgressBar
    protected lateinit var layoutAnimation: RelativeLayout

    /**
     * Created in onViewCreated, so it is null before that, and the lifecycle and stop methods
     * reach it through safe calls.
     */
    private var stopAudioComponent: StopAudioComponent? = null

    /**
     * -1 means no saved position; it is passed as a Long to resumeState in onResume.
     */
    private var previousPosition = -1
    private var isAudioPlaying = true

    /**
     * Android LifeCycle methods
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val autoStart = resources.getBoolean(R.bool.player_audio_auto_start)
        // Without saved state the position falls back to -1 and the playing flag to the
        // player_audio_auto_start resource; a Bundle missing either key gets the same defaults.
        previousPosition = savedInstanceState?.getInt(SAVED_STATE_PREVIOUS_POS, -1) ?: -1
        isAudioPlaying = savedInstanceState?.getBoolean(SAVED_STATE_PLAYING, autoStart) ?: autoStart
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.stop_flip_images, container, false)

        layoutContainer = view.findViewById(R.id.stop_flip_images_container)

        imgBackground = view.findViewById(R.id.stop_flip_images_background_imageview)
        progressBar = view.findViewById(R.id.stop_flip_progressbar)
        slidingUpPanelLayout = view.findViewById(R.id.stop_flip_images_sliding_panel)
        slidingContent = view.findViewById(R.id.stop_flip_images_sliding_content)
        slidingContentImage = view.findViewById(R.id.stop_flip_images_sliding_content_image)
        slidingContentScrollView = view.findViewById(R.id.stop_flip_images_sliding_content_scroll_view)
        slidingContentDescription = view.findViewById(R.id.stop_flip_images_sliding_content_textview)

        layoutAnimation = view.findViewById(R.id.stop_flip_images_animation_layout)
        imgFlip1 = view.findViewById(R.id.stop_flip_images_image_1)
        imgFlip2 = view.findViewById(R.id.stop_flip_images_image_2)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loads background image
        val bgUri = ThemeManager.getInstance().getAssetUri("theme_player_flip_images_bg_image")
        // The background is set only when the theme supplies the asset URI.
        if(bgUri != null) AssetPresenter.loadBitmapInto(dataPersistence, bgUri, imgBackground)

        // Audio Component
        stopAudioComponent = StopAudioComponent(dataPersistence)
        // The root inflated in onCreateView is handed to the audio component as its container, and
        // the media controller is then kept visible.
        stopAudioComponent!!.init(this, view as ViewGroup)
        stopAudioComponent?.mediaController?.forceKeepDisplaying()

        // Sliding content
        slidingContentDescription.setTextSize(FontSize.body1)
        layoutContainer.setBackgroundColor(ThemeManager.getInstance().getColor("theme_flip_image_bg_color", Color.WHITE))

        slidingContent.setBackgroundColor(ThemeManager.getInstance().getColor("theme_gallery_image_description_bg_color", Color.TRANSPARENT))
        slidingContentDescription.setTextColor(ThemeManager.getInstance().getColor("theme_gallery_image_description_text_color", Color.WHITE))

        slidingUpPanelLayout.isOverlayed = true
        slidingUpPanelLayout.setScrollableView(slidingContentScrollView)
        slidingUpPanelLayout.setScrollableViewHelper(ScrollableViewHelper())
        slidingUpPanelLayout.addPanelSlideListener(object : SlidingUpPanelLayout.SimplePanelSlideListener() {
            override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
                // Reads the panel's current state: expanded turns the arrow image 180 degrees,
                // collapsed turns it back and scrolls the description to the top so it reopens at
                // its start, and any other state leaves both alone.
                when(slidingUpPanelLayout.panelState ){
                    SlidingUpPanelLayout.PanelState.EXPANDED -> slidingContentImage.rotation = 180f
                    SlidingUpPanelLayout.PanelState.COLLAPSED -> {
                        slidingContentImage.rotation = 0f
                        slidingContentScrollView.scrollTo(0,0)
                    }
                    else -> {}
                }

            }
        })

        // View changes from these callbacks are posted with runOnUiThread in
        // onDownloadedAllAssets.
        DownloadManager.getInstance().downloadStopAssets(view.context, mTour, mStop, dataPersistence, object : DownloadAssetHandler() {

            override fun onDownloadedAsset(downloadAsset: DownloadAsset?) {
                // Only assets whose reference usage is background_image are looked up; a null
                // asset or an empty source list skips the lookup through the safe-call chain.
                if (downloadAsset?.assetRef?.usage == "background_image") {
                    downloadAsset.asset.sourceList?.firstOrNull()?.uri?.let{
                        dataPersistence!!.getSourceByUri(it, DownloadedAssetSourceHandler(this@StopFlipImagesFragment))
                    }
                }
            }

            override fun onDownloadedAllAssets() {
                images = TourMLManager.getInstance().getImages(mTour, mStop)
                // If the fragment has no activity by then, the progress bar and flip images are
                // left untouched.
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    initFlipImages()
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Replays the stored flag and position, passing -1 when nothing was saved.
        stopAudioComponent?.resumeState(isAudioPlaying, previousPosition.toLong())
    }

    override fun onStart() {
        super.onStart()
        stopAudioComponent?.attach()
    }

    override fun onStop() {
        stopAudioComponent?.detach()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The live position is read at save time, falling back to 0 when there is no audio
        // component.
        previousPosition = stopAudioComponent?.mediaPlayerController?.currentPosition?.toInt() ?: 0
        outState.putInt(SAVED_STATE_PREVIOUS_POS, previousPosition)
        // Saves true as the playing flag when there is no audio component.
        outState.putBoolean(SAVED_STATE_PLAYING, stopAudioComponent?.isPlaying ?: true)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAudioComponent?.stop()
    }

    // MARK - StopFragment

    override fun refresh() {}

    override fun onPauseStop() {
        super.onPauseStop()
        // Records the position before stopping, so the next onResume restarts from it.
        previousPosition = stopAudioComponent?.currentPosition ?: 0
        stopAudioComponent?.stop()
    }

    override fun clear() {
        stopAudioComponent?.stop()
    }

    override fun pause() {
        stopAudioComponent?.pause()
    }

    override fun resume() {
        stopAudioComponent?.resume()
    }

    protected open fun initFlipImages() {
        // Bitmaps are loaded only for exactly two images; with one or three images the flip views
        // get no picture, yet the listeners and description are still set.
        if(images.size == 2){
            AssetPresenter.loadBitmapInto(dataPersistence, images[0].uri!!, imgFlip1)
            AssetPresenter.loadBitmapInto(dataPersistence, images[1].uri!!, imgFlip2)
        }
        // Starts with the description at index 0, the image loaded into imgFlip1.
        updateDescription(0)

        imgFlip1.setOnTouchListener(object : OnSwipeTouchListener(context) {
            override fun onSwipeRight() {
                // The pivot is the centre of the view being swapped in, e.g. a 600x400 imgFlip2
                // gives (300, 200); a right swipe reverses the animation direction, a left swipe
                // keeps it, and either switches the description to index 1.
                val rotation = FlipAnimator(imgFlip1, imgFlip2, imgFlip2.width / 2, imgFlip2.height / 2)
                rotation.reverseDirection()
                layoutAnimation.startAnimation(rotation)
                updateDescription(1)
            }
            override fun onSwipeLeft() {
                val rotation = FlipAnimator(imgFlip1, imgFlip2, imgFlip2.width / 2, imgFlip2.height / 2)
                layoutAnimation.startAnimation(rotation)
                updateDescription(1)
            }
        })
        // Mirror of the imgFlip1 listener, animating back to imgFlip1 and setting the description
        // to index 0.
        imgFlip2.setOnTouchListener(object : OnSwipeTouchListener(context) {
            override fun onSwipeRight() {
                val rotation = FlipAnimator(imgFlip2, imgFlip1, imgFlip1.width / 2, imgFlip1.height / 2)
                rotation.reverseDirection()
                layoutAnimation.startAnimation(rotation)
                updateDescription(0)
            }
            override fun onSwipeLeft() {
                val rotation = FlipAnimator(imgFlip2, imgFlip1, imgFlip1.width / 2, imgFlip1.height / 2)
                layoutAnimation.startAnimation(rotation)
                updateDescription(0)
            }
        })
    }

    override fun preferredScreenOrientation(): Int {
        // Lets the sensor pick any of the four orientations unless the user has locked rotation.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

}
