/*
 * Shows a tour stop as a zoomable tiled image, loaded from an unpacked zip folder whose
 * config.json drives the whole screen. onViewCreated looks up the stop's zip source, the
 * persistence callback turns its stored path into a folder path, and onDataLoaded parses the
 * config, sets up the tile view and then chooses audio-led auto navigation or manual navigation
 * with a point list and a sliding description panel. zoomConfig, zipFolderPath and audioComponent
 * are only set once data has loaded, so lifecycle callbacks null-check them. During playback,
 * progress callbacks move the view to the point whose timecode range holds the current second.
 */
package com.aldenor.orpheodroidui.stop.zoom

import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView

import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.math.MathUtils
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.map.tileview.MyTileView
import com.aldenor.orpheodroidui.stop.player.MediaController
import com.aldenor.orpheodroidui.utils.HTMLUtils
import com.aldenor.orpheodroidutils.Color
import com.aldenor.orpheodroidutils.IO
import com.aldenor.orpheodroidutils.ImageFactory
import com.aldenor.orpheodroidutils.ResourceUtils
import com.qozix.tileview.widgets.ZoomPanLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.squareup.picasso.Picasso

import java.io.File

import kotlin.math.max
import kotlin.math.min

import org.json.JSONException
import org.json.JSONObject

/**
 * Listens to panel slides to resize the description padding, and to audio progress to follow
 * timecoded points.
 */
open class StopZoomFragment : StopFragment(), SlidingUpPanelLayout.PanelSlideListener, MediaController.OnProgressChangedListener {

    protected lateinit var tileView: MyTileView
    protected var zipFolderPath: String? = null

    protected lateinit var pointsRecycler: RecyclerView
    protected var pointAdapter: ZoomPointAdapter? = null

    protected lateinit var txtDescription: WebView

    protected lateinit var slidingUpPanelLayout: SlidingUpPanelLayout
    protected lateinit var slidingContentLayout: ViewGroup
    protected lateinit var slidingContentImgExpand: ImageView
    protected lateinit var slidingUpPanelScrollView: ScrollView

    protected var zoomConfig: ZoomConfig? = null
    protected var audioComponent: StopZoomAudioComponent? = null

    /**
     * Saved playback position handed to the audio component on resume; -1 means nothing was saved.
     */
    protected var previousPosition: Int = -1
    /**
     * Overwritten in onCreate by the saved flag or, when there is none, by the auto-start
     * resource.
     */
    protected var isAudioPlaying: Boolean = true

    /**
     * Compared with the point found on each progress tick, so a point already centered is not
     * animated to again.
     */
    protected var lastCenteredPoint: ZoomPoint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val playerAutoStart = resources.getBoolean(R.bool.player_audio_auto_start)
        // The bundle is null on first creation, so both fallbacks give -1.
        previousPosition = savedInstanceState?.getInt(SAVED_STATE_PREVIOUS_POS, -1) ?: -1
        isAudioPlaying = savedInstanceState?.getBoolean(SAVED_STATE_PLAYING, playerAutoStart) ?: playerAutoStart
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.stop_zoom, container, false)
        tileView = view.findViewById(R.id.stop_zoom_tileview)
        pointsRecycler = view.findViewById(R.id.stop_zoom_recycler_points)
        txtDescription = view.findViewById(R.id.stop_zoom_text_description)
        slidingContentImgExpand = view.findViewById(R.id.stop_zoom_sliding_content_img_expand)
        slidingUpPanelLayout = view.findViewById(R.id.stop_zoom_sliding_layout)
        slidingContentLayout = view.findViewById(R.id.stop_zoom_sliding_content)
        slidingUpPanelScrollView = view.findViewById(R.id.stop_zoom_sliding_content_scrollview)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pointsRecycler.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)

        // With no source or no URI nothing loads, and the fragment keeps an empty tile view.
        val source = TourMLManager.getInstance().getSource(mTour, mStop, PROP_ZOOM_ZIP)
        source?.let {
            it.uri?.let { it1 ->
                dataPersistence.getSourceByUri(it1, object : PersistenceHandler() {

                    override fun onSuccessLoadSource(sourceDb: SourceDB?) {
                        sourceDb?.let {
                            // The zip's stored path is mapped to its unpacked folder, e.g.
                            // "/data/assets/stop1.zip" becomes "/data/zips/stop1"; replace changes
                            // every occurrence of each substring.
                            val folderPath = it.filePath?.replace("assets", "zips")?.replace(".zip", "")
                            folderPath?.let { it1 -> onDataLoaded(it1) }
                        }
                    }

                })
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Any exception while reading the player is only printed, so the bundle may lack one or
        // both keys and onCreate then uses its defaults.
        try {
            // Without an audio component the saved position is 0, not -1.
            previousPosition = audioComponent?.mediaPlayerController?.currentPosition?.toInt() ?: 0
            outState.putInt(SAVED_STATE_PREVIOUS_POS, previousPosition)
            outState.putBoolean(SAVED_STATE_PLAYING, audioComponent?.isPlaying ?: true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        audioComponent?.resumeState(isAudioPlaying, previousPosition.toLong())
        tileView.resume()

        // Set here and cleared in onPause, so point clicks are handled only while the fragment is
        // resumed.
        pointAdapter?.onItemClickListener = {
            // Seek audio controller & center tileView
            val controller = audioComponent?.mediaPlayerController
            if (controller != null && zoomConfig!!.hasTimecodes) {
                // Timecodes are in seconds, so a timecode of 12 seeks to 12000.
                controller.seekTo(it.timecode * 1000L)
                controller.start()
            } else {
                onZoomPointClicked(it)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        tileView.pause()

        pointAdapter?.onItemClickListener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        audioComponent?.stop()
        tileView.destroy()
    }

    override fun onStart() {
        super.onStart()
        audioComponent?.attach()
        audioComponent?.progressChangedListener = this
    }

    override fun onStop() {
        // The listener is removed before detaching so no progress arrives on a stopped fragment.
        audioComponent?.progressChangedListener = null
        audioComponent?.detach()
        super.onStop()
    }

    override fun refresh() {}

    override fun clear() {
        audioComponent?.stop()
    }

    override fun pause() {
        audioComponent?.pause()
    }

    override fun resume() {
        audioComponent?.resume()
    }

    /**
     * Creates the only audio component this fragment builds, and hides the point list, description
     * and panel, since playback drives the view.
     */
    protected open fun initWithAutoNavigation() {
        val view = view ?: return
        val audioFile = audioFile()
        audioComponent = StopZoomAudioComponent(audioFile?.path, zoomConfig?.description, dataPersistence)
        audioComponent?.init(this, view.findViewById(R.id.stop_zoom_container_player))

        txtDescription.visibility = View.GONE
        pointsRecycler.visibility = View.GONE
        slidingContentLayout.visibility = View.GONE
        slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.HIDDEN

        // A long animation so moves between timecoded points are gradual.
        tileView.setAnimationDuration(2000)

        // Run once the tile view has been laid out
        tileView.post { this.onAutoLayoutSizeChanged() }
    }

    /**
     * Builds the point list and the sliding description panel used when there is no playable
     * audio.
     */
    protected open fun initWithManualNavigation() {
        // Adjust the maximum height of the ZoomPoints RecyclerView so it always has
        // the same aspect ratio for all devices, landscape and portrait
        updateZoomPointContainerSize()

        slidingUpPanelLayout.addPanelSlideListener(this)
        slidingContentLayout.setBackgroundColor(zoomConfig!!.descriptionBgColor)
        // Called directly so the expand arrow matches the panel's current state before any user
        // slide; the handler reads the layout's own state, not this argument.
        onPanelStateChanged(null, null, SlidingUpPanelLayout.PanelState.EXPANDED)

        // Disable the zoom buttons
        txtDescription.settings.builtInZoomControls = false
        txtDescription.setBackgroundColor(0x00000000) // Transparent

        // An empty folder path is passed when none is known.
        pointAdapter = ZoomPointAdapter(zipFolderPath ?: "")
        pointAdapter?.setPoints(zoomConfig!!.points())
        pointsRecycler.adapter = pointAdapter

        // The expand arrow is tinted to contrast with the description background.
        val tintList = ResourceUtils.getSelectableColorStateList(Color.getTextColorForBackground(zoomConfig!!.descriptionBgColor))
        ImageViewCompat.setImageTintList(slidingContentImgExpand, tintList)

        // Apply the same background color to the ZoomPoints recycler for tablet mode only
        if (resources.getBoolean(R.bool.isTablet)) {
            pointsRecycler.setBackgroundColor(Color.makeOpaque(zoomConfig!!.descriptionBgColor))
        }

        // Run once the tile view has been laid out
        tileView.post { this.onManualLayoutSizeChanged() }
    }

    protected open fun audioFile(): File? {
        return if (zoomConfig?.audioPath != null) {
            // The config's audio path is relative to the unpacked zip folder.
            File(zipFolderPath, zoomConfig!!.audioPath)
        } else null
    }

    protected open fun useAutoNavigation(): Boolean {
        // Auto navigation needs the config to ask for audio and the audio file to exist on disk;
        // otherwise manual navigation is used.
        if (zoomConfig == null || !zoomConfig!!.useAudio) return false
        val audioFile = audioFile()
        return audioFile != null && audioFile.exists()
    }

    protected open fun onAutoLayoutSizeChanged() {
        tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT_CENTER)
        // Clearing the rectangle lets the fit-centre mode place the image in the whole view.
        tileView.centerRect = null // Clear any previous centering
        tileView.requestLayout()
    }

    protected open fun onManualLayoutSizeChanged() {
        val collapsedPanelHeight = resources.getDimensionPixelSize(R.dimen.stop_zoom_collapsed_panel_height)
        val vignetteOffset = resources.getDimensionPixelSize(R.dimen.stop_zoom_vignette_container_height)
        // Keeps the image clear of the collapsed panel and the vignette strip below it.
        tileView.offsetBottom = collapsedPanelHeight + vignetteOffset

        // Elvis binds tighter than the comparison, so a missing size gives 0 > 0 and the portrait
        // branch.
        if (zoomConfig?.imageSize?.x ?: 0 > zoomConfig?.imageSize?.y ?: 0) {
            tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT_CENTER)
            // Wide images are centred in a square of view width at the top of the view, leaving
            // the rest for the panel.
            tileView.centerRect = Rect(0, 0, tileView.width, tileView.width)
        } else {
            tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT_TOP)
            tileView.centerRect = null // Clear any previous centering
        }

        tileView.requestLayout()

        if (!resources.getBoolean(R.bool.isTablet)) {
            val lp = slidingContentLayout.layoutParams
            // On phones the content fills the space under that square, e.g. a 1080 x 1920 view
            // gives 840.
            lp.height = computeSlidingContentHeight()
            slidingContentLayout.requestLayout()
        }

        // Simulate the panel slide with 0 or 1 offset value
        val offset = if (slidingUpPanelLayout.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) 0f else 1f
        onPanelSlide(slidingUpPanelLayout, offset)
    }

    /**
     * Invalid JSON is logged and replaced by an empty object, so ZoomConfig.fromJson always
     * receives an object.
     */
    protected open fun onDataLoaded(zipFolder: String) {
        val config = IO.readFromFile(File(zipFolder, FILENAME_CONFIG_JSON).path)

        val json = try {
            JSONObject(config)
        } catch (e: JSONException) {
            Log.w(StopZoomFragment::class.java.simpleName,
                    "Cannot parse invalid $FILENAME_CONFIG_JSON file")
            JSONObject()
        }

        zoomConfig = ZoomConfig.fromJson(json)
        zipFolderPath = zipFolder

        view?.setBackgroundColor(zoomConfig!!.bgColor)

        // Tiles are configured before the navigation mode is chosen, since both modes post work
        // that uses the tile view.
        initTileView(zoomConfig!!)

        if (useAutoNavigation()) {
            initWithAutoNavigation()
        } else {
            initWithManualNavigation()
        }
    }

    protected open fun onZoomPointClicked(zoomPoint: ZoomPoint) {
        // Scroll back to description top border
        slidingUpPanelScrollView.scrollY = 0

        // Set description html
        val description = HTMLUtils.embedHTML(txtDescription.context, zoomPoint.html)
        // Using the asset folder as base URL lets relative references in the point HTML resolve
        // from app assets.
        txtDescription.loadDataWithBaseURL("file:///android_asset/", description, "text/html", "utf-8", null)

        // On tablet, update the panel state after a delay
        if (resources.getBoolean(R.bool.isTablet)) {
            // On tablets the panel state changes after 500 ms instead of at once.
            txtDescription.postDelayed({
                this.updatePanelState(zoomPoint)
            }, 500)
        } else {
            updatePanelState(zoomPoint)
        }
        centerZoomTo(zoomPoint)
    }

    protected fun centerZoomTo(zoomPoint: ZoomPoint) {
        lastCenteredPoint = zoomPoint
        // The scale is the smaller of the two view-to-area ratios so the whole area fits, e.g. a
        // 1080 x 1600 view and a 540 x 400 area give 2.0 and 4.0, so 2.0.
        val scale = getScaleToFitTileView(PointF(zoomPoint.area.width().toFloat(), zoomPoint.area.height().toFloat()))
        // Centres horizontally on the area while aligning vertically on its top edge.
        tileView.slideToAndCenterHorizontalWithScale(zoomPoint.area.centerX(), zoomPoint.area.top, scale)
    }

    protected open fun initTileView(zoomConfig: ZoomConfig) {
        val placeholderView = ImageView(context)
        // The lowest-resolution tile is loaded into a view under the tiles, so something shows
        // while tiles load.
        Picasso.get().load(File("$zipFolderPath/tiles", "0.jpg")).into(placeholderView)

        // The config must carry an image size; a null one throws here.
        val imageWidth = zoomConfig.imageSize!!.x
        val imageHeight = zoomConfig.imageSize!!.y
        // The configured maximum zoom is converted from dp to pixels and then used as the upper
        // scale limit.
        val maxZoom = ImageFactory.convertDpToPixel(context, zoomConfig.maxZoom)

        // Add a placeholder view
        tileView.addView(placeholderView, 0)

        tileView.setSize(imageWidth, imageHeight)
        tileView.setBitmapProvider(ZoomTileProvider())
        tileView.setShouldRenderWhilePanning(true)
        tileView.setScaleLimits(0f, maxZoom)
        tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT_TOP)
        // Scale 0 is clamped by the minimum scale mode, so the image starts fully fitted.
        tileView.scale = 0f // Always start by showing the lowest scale

        // Add detail levels from lowest to highest density
        val levels = Math.ceil(Math.log10(Math.ceil(max(imageWidth, imageHeight).toDouble() / TILE_SIZE)) / Math.log10(2.0)).toInt()
        // Starts at one half so the first doubling gives 1.
        var density = 1f / 2
        for (level in levels downTo 0) {
            density *= 2f
            // Level numbers count down while density doubles, so for 5 levels level 5 is drawn at
            // scale 1 and level 0 at 1/32; the two %d are column and row filled in by the tile
            // view.
            tileView.addDetailLevel(1 / density, "$zipFolderPath/tiles/$level-%d-%d.jpg", TILE_SIZE, TILE_SIZE)
        }

        onTileViewLoaded()
    }

    protected open fun onTileViewLoaded() {
        // When descriptions are enabled, the first point's description is shown at start without a
        // user click.
        if (zoomConfig != null && zoomConfig!!.displayDescription) {
            zoomConfig!!.points().firstOrNull()?.let {
                onZoomPointClicked(it)
            }
        }
    }

    override fun preferredScreenOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

    /* Helpers */

    private fun updatePanelState(clickedPoint: ZoomPoint) {
        val zoomConfig = zoomConfig ?: return
        // With descriptions enabled the first point is an introduction, so it keeps the
        // image-based default; any other point opens the panel fully.
        if (zoomConfig.displayDescription && zoomConfig.points().firstOrNull()?.id == clickedPoint.id) {
            slidingUpPanelLayout.panelState = getDefaultSlidingUpPanelState()
        } else {
            slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        }
    }

    private fun getDefaultSlidingUpPanelState(): SlidingUpPanelLayout.PanelState {
        val zoomConfig = zoomConfig ?: return SlidingUpPanelLayout.PanelState.COLLAPSED
        return when {
            // Portrait images keep the panel collapsed to show more image; wide or square ones
            // open it.
            zoomConfig.imageSize!!.y > zoomConfig.imageSize!!.x ->
                // Portrait image
                SlidingUpPanelLayout.PanelState.COLLAPSED
            else -> {
                // Landscape image
                SlidingUpPanelLayout.PanelState.EXPANDED
            }
        }
    }

    protected fun updateZoomPointContainerSize() {
        val heightRatio = TypedValue()
        // The dimen is read as a raw float ratio of width to height.
        resources.getValue(R.dimen.stop_quizz_matching_answers_container_height, heightRatio, true)
        pointsRecycler.post {
            // Posted so the recycler has a width, e.g. 1080 wide with ratio 3 gives 360 high.
            pointsRecycler.layoutParams.height = (pointsRecycler.width / heightRatio.float).toInt()
            pointsRecycler.requestLayout()

            // Compute the expected panel height whether the zoom points are visible or not
            val zoomPointsMaxHeight = if (pointsRecycler.visibility == View.VISIBLE) pointsRecycler.layoutParams.height else 0
            val collapsedPanelHeight = resources.getDimensionPixelSize(R.dimen.stop_zoom_collapsed_panel_height)
            // The collapsed panel shows the point list plus the fixed collapsed strip.
            slidingUpPanelLayout.panelHeight = zoomPointsMaxHeight + collapsedPanelHeight
            // Call a refresh
            val offset = if (slidingUpPanelLayout.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) 0f else 1f
            onPanelSlide(slidingUpPanelLayout, offset)
        }
    }

    private fun computeSlidingContentHeight(): Int {
        // The height left below a square area as wide as the tile view.
        return tileView.height - tileView.width
    }

    private fun getScaleToFitTileView(areaSize: PointF): Float {
        val widthScale = tileView.width / areaSize.x
        val heightScale = tileView.height / areaSize.y
        return min(widthScale, heightScale)
    }

    /* Panel callbacks */

    override fun onPanelSlide(panel: View, slideOffset: Float) {
        // watches the movement of the dragging view (value between [0, 1])
        if (!resources.getBoolean(R.bool.isTablet)) { // Adjust the bottom padding of the content with the offset
            // Padding moves from content height minus collapsed height at offset 0 to the point
            // list height at offset 1, e.g. 840 content, 120 collapsed and 360 list give 720, 540
            // at 0.5, then 360; the offset is clamped to [0, 1].
            val offset = MathUtils.lerp(
                    (computeSlidingContentHeight() - resources.getDimensionPixelSize(R.dimen.stop_zoom_collapsed_panel_height)).toFloat(),
                    pointsRecycler.layoutParams.height.toFloat(),
                    max(min(slideOffset, 1f), 0f)).toInt()

            slidingContentLayout.setPadding(0, 0, 0, offset)
        }
    }

    override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState) {
        // Reads the layout's state rather than newState; other states leave the arrow as it is.
        if (slidingUpPanelLayout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingContentImgExpand.rotation = 180f
        } else if (slidingUpPanelLayout.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingContentImgExpand.rotation = 0f
            slidingUpPanelScrollView.scrollTo(0, 0) // Scroll back to description top border
        }
    }

    override fun onProgressChanged(progressMs: Long) {
        // Only when using timecodes, center zoom according to current progress
        if (zoomConfig != null && zoomConfig!!.hasTimecodes) {
            // Integer division drops the fraction, so 12999 ms counts as second 12.
            val position = progressMs / 1000
            var clickedPoint: ZoomPoint? = null

            // The first point whose inclusive range from timecode to timecodeEnd holds the second
            // wins, so overlapping ranges favour earlier points.
            clickedPoint = zoomConfig?.points()?.firstOrNull { it.timecode <= position && position <= it.timecodeEnd }

            // If using both timecodes types and we got no clicked point, use the first point available
            if (clickedPoint == null && zoomConfig!!.displayDescription && zoomConfig!!.hasEndTimecodes) {
                clickedPoint = zoomConfig?.points()?.firstOrNull()
            }

            // Equality with the last point prevents re-centering on every progress tick within one
            // range.
            if (lastCenteredPoint != clickedPoint && clickedPoint != null) {
                centerZoomTo(clickedPoint)
            }
        }
    }

    companion object {

        /**
         * Tile edge in pixels, used both for level counting and for each detail level's tile size.
         */
        protected const val TILE_SIZE = 256
        protected const val PROP_ZOOM_ZIP = "zoom_zip"
        protected const val FILENAME_CONFIG_JSON = "config.json"

        /**
         * Bundle keys for the playback position and playing flag read back in onCreate.
         */
        protected const val SAVED_STATE_PREVIOUS_POS = "SAVED_STATE_PREVIOUS_POS"
        protected const val SAVED_STATE_PLAYING = "SAVED_STATE_PLAYING"
    }
}
