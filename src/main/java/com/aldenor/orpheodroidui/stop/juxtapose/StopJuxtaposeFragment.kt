/*
 * Shows a before/after image comparison for a tour stop, with a slider that sets what fraction of
 * the "before" container's width or height is shown, and an audio player beside it. Stop
 * properties read through TourMLManager choose the slider orientation, the initial progress, the
 * image scaling and the preferred screen orientation. The audio position and playing flag live in
 * previousPosition and isAudioPlaying. They are restored in onCreate, saved in onSaveInstanceState
 * and applied in onResume. The views bound in onCreateView are lateinit and are first used in
 * onViewCreated, so that order must hold.
 */
package com.aldenor.orpheodroidui.stop.juxtapose

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.audio.StopAudioComponent
import java.util.Locale

open class StopJuxtaposeFragment : StopFragment () {

    private lateinit var containerBefore: ViewGroup
    private lateinit var imgBefore: ImageView
    private lateinit var imgAfter: ImageView
    private lateinit var mainContainer: ViewGroup
    private lateinit var viewSlider: JuxtaposeSliderView

    /**
     * Audio position as returned by the audio component; -1 means no position is known yet.
     */
    private var previousPosition = -1
    /**
     * onCreate replaces this initial value with the auto-start resource, then with any saved
     * value.
     */
    private var isAudioPlaying = true
    private var stopAudioComponent: StopAudioComponent? = null

    private var sliderOrientation = JuxtaposeSliderView.Orientation.Horizontal

    companion object {
        private const val PROP_IMAGE_BEFORE = "juxtapose_image_before"
        private const val PROP_IMAGE_AFTER = "juxtapose_image_after"
        private const val PROP_IMAGE_SCALING_TYPE = "juxtapose_image_scaling_type"
        private const val PROP_ORIENTATION = "juxtapose_orientation"
        private const val PROP_INITIAL_PROGRESS = "juxtapose_initial_progress"
        private const val PROP_SCREEN_ORIENTATION = "juxtapose_screen_orientation"

        private const val SAVED_STATE_PLAYING = "SAVED_STATE_PLAYING"
        private const val SAVED_STATE_PREVIOUS_POS  = "SAVED_STATE_PREVIOUS_POS"

        /**
         * Progress runs from 0 to SLIDER_MAX, while onSliderValueChanged divides by a literal 100.
         * Keep the two equal so that full progress gives full size.
         */
        private const val SLIDER_DEFAULT_PROGRESS = 50
        private const val SLIDER_MAX = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isAudioPlaying = resources.getBoolean(R.bool.player_audio_auto_start)

        // With a bundle, the saved values win. Without one, the position stays -1 and the playing
        // flag keeps the resource value.
        previousPosition = if (savedInstanceState != null) savedInstanceState.getInt(SAVED_STATE_PREVIOUS_POS, -1) else -1
        isAudioPlaying = if (savedInstanceState != null) savedInstanceState.getBoolean(SAVED_STATE_PLAYING, isAudioPlaying) else isAudioPlaying
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.stop_juxtapose, container, false)
        containerBefore = view.findViewById(R.id.stop_juxtapose_layout_before)
        imgBefore = view.findViewById(R.id.stop_juxtapose_img_before)
        imgAfter = view.findViewById(R.id.stop_juxtapose_img_after)
        mainContainer = view.findViewById(R.id.stop_juxtapose_container)
        viewSlider = view.findViewById(R.id.stop_juxtapose_slider)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        stopAudioComponent = StopAudioComponent(dataPersistence)
        stopAudioComponent?.init(this, view.findViewById(R.id.stop_juxtapose_container_player))

        // Any value other than "vertical" (case ignored) gives a horizontal slider, and so does a
        // missing property.
        sliderOrientation = if ("vertical".equals(TourMLManager.getInstance().getProperty(mStop, PROP_ORIENTATION), ignoreCase = true)) JuxtaposeSliderView.Orientation.Vertical else JuxtaposeSliderView.Orientation.Horizontal

        viewSlider.onProgressChangeListener = ::onSliderValueChanged
        viewSlider.max = SLIDER_MAX
        // A missing initial-progress property falls back to 50, half of the range.
        viewSlider.progress = TourMLManager.getInstance().getIntProperty(mStop, PROP_INITIAL_PROGRESS) ?: SLIDER_DEFAULT_PROGRESS

        TourMLManager.getInstance().getAsset(mTour, mStop, PROP_IMAGE_AFTER)?.let { asset ->
            AssetPresenter.loadBitmapInto(view.context, dataPersistence, asset, imgAfter)
        }
        TourMLManager.getInstance().getAsset(mTour, mStop, PROP_IMAGE_BEFORE)?.let { asset ->
            AssetPresenter.loadBitmapInto(view.context, dataPersistence, asset, imgBefore)
        }

        // Only "fit" (case ignored) selects FIT_CENTER; anything else, including no value, uses
        // CENTER_CROP. Both images are given the same mode.
        val isFit = "fit".equals(TourMLManager.getInstance().getProperty(mStop, PROP_IMAGE_SCALING_TYPE), ignoreCase = true)
        imgBefore.scaleType = if (!isFit) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        imgAfter.scaleType = imgBefore.scaleType

        initViewOrientation(view)
    }

    override fun refresh() {}

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try{
            // Reads the live player position at save time. If there is no component or controller,
            // 0 is stored and the playing flag is saved as true. Exceptions are printed instead of
            // thrown, so saving state never fails here.
            previousPosition =  stopAudioComponent?.getMediaPlayerController()?.getCurrentPosition()?.toInt() ?: 0
            outState.putInt(SAVED_STATE_PREVIOUS_POS, previousPosition)
            outState.putBoolean(SAVED_STATE_PLAYING, stopAudioComponent?.isPlaying() ?: true)
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        stopAudioComponent?.resumeState(isAudioPlaying, previousPosition.toLong())
        // The listener removes itself on the first layout pass, so the size is applied once per
        // resume. It runs once mainContainer has its measured width and height.
        mainContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mainContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                onScreenSizeChanged(mainContainer.width, mainContainer.height)
            }

        })

    }

    override fun onStart() {
        super.onStart()
        stopAudioComponent?.attach()
    }

    override fun onStop() {
        stopAudioComponent?.detach()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAudioComponent?.stop()
    }

    override fun onPauseStop() {
        super.onPauseStop()
        // Keeps the position for the next onResume to pass to resumeState; 0 if there is no audio
        // component.
        previousPosition = stopAudioComponent?.getCurrentPosition() ?: 0
        stopAudioComponent?.stop()
    }

    override fun preferredScreenOrientation(): Int {
        // Lowercasing with Locale.ROOT keeps the match independent of the device locale. A missing
        // or unknown value allows every user-chosen rotation.
        return when (TourMLManager.getInstance().getProperty(mStop, PROP_SCREEN_ORIENTATION)?.lowercase(Locale.ROOT)) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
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

    /**
     * Sets containerBefore's percent size from the slider. For example, progress 30 with a
     * horizontal slider sets matchConstraintPercentWidth to 0.3. A vertical slider sets
     * matchConstraintPercentHeight instead. Passing the params back through setLayoutParams makes
     * the new percent take effect.
     */
    internal fun onSliderValueChanged(progress: Int) {
        val layoutParam = containerBefore.layoutParams as? ConstraintLayout.LayoutParams
        if(sliderOrientation == JuxtaposeSliderView.Orientation.Horizontal){
            layoutParam?.matchConstraintPercentWidth = (progress/100f)
        } else {
            layoutParam?.matchConstraintPercentHeight = (progress/100f)
        }

        containerBefore.setLayoutParams(layoutParam)
    }

    /**
     * Gives imgBefore the full pixel size of mainContainer, so its size no longer follows
     * containerBefore's percent width or height.
     */
    private fun onScreenSizeChanged(width: Int, height: Int) {
        imgBefore.layoutParams.width = width
        imgBefore.layoutParams.height = height
        imgBefore.requestLayout()
    }

    private fun initViewOrientation(view: View) {
        // A vertical slider shows the horizontal divider and a horizontal slider shows the
        // vertical one. The slider view is told the same orientation.
        val viewDivider = if (sliderOrientation == JuxtaposeSliderView.Orientation.Vertical) view.findViewById<ViewGroup>(R.id.stop_juxtapose_horizontal_divider) else view.findViewById<ViewGroup>(R.id.stop_juxtapose_vertical_divider)

        viewDivider.visibility = View.VISIBLE
        viewSlider.orientation = sliderOrientation
    }
}
