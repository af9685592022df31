/*
 * Plays a stop's video through a StopVideoComponent drawing into a SurfaceView, with a themed
 * background, styled subtitles and a media controller. Position and playing state survive stops
 * and recreation: onCreate restores them from the saved state. onStart wires this fragment's
 * listeners, attaches the component and resumes at the stored position, and onStop records the
 * position, stops and detaches it. surfaceCreated resumes the same state again once the surface
 * exists. When the video size is known, the surface is resized to fit the screen height below any
 * visible action bar. The subtitles' bottom margin is then moved so captions clear a visible media
 * controller.
 */
package com.aldenor.orpheodroidui.stop.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopVideoFragment extends StopFragment implements SurfaceHolder.Callback, IMediaPlayerController.SubtitlesListener, IMediaPlayerController.VideoSizeChangedListener, IMediaPlayerController.OnPreparedListener, IMediaPlayerController.OnCompletionListener {

    // ---------------------------------
    // Constants
    // ---------------------------------

    private final Logger LOG = LoggerFactory.getLogger(StopVideoFragment.class);

    // ---------------------------------
    // Variables
    // ---------------------------------

    protected long mPreviousPosition = 0;
    /**
     * Whether playback should run on the next resume; starts from the autoplay property in
     * onCreate, then is overwritten by saved state and by pause().
     */
    protected boolean isPlaying = true;
    /**
     * Set when playback completes and cleared once a player is prepared; ORed with isPlaying so a
     * finished video is asked to play on the next resume even if isPlaying is false.
     */
    protected boolean autoPlayAtNextResume = false;
    protected int subtitlesBackgroundColor;
    /**
     * One listener object held in a field so onStop removes the same instance that onStart added;
     * a fresh method reference would not match.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener subtitleMarginUpdater = this::updateSubtitleMargin;

    /**
     * Null until initVideoComponent runs in onViewCreated; onKeyDown, onStart, onStop,
     * onSaveInstanceState and the click listener all dereference it.
     */
    protected StopVideoComponent stopVideoComponent = null;

    // ---------------------------------
    // Views
    // ---------------------------------

    protected RelativeLayout mLayout;
    protected RelativeLayout controlsContainer;
    protected ImageView mBackground;
    protected ProgressBar mProgressBar;
    protected BrateriaTextView txtSubtitles;
    protected SurfaceView mSurfaceView;

    // ---------------------------------
    // Life Cycle
    // ---------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Autoplay is on unless the stop sets video_disable_autoplay.
        isPlaying = !TourMLManager.getInstance().isProperty(mStop, "video_disable_autoplay");

        // Saved values, when present, override the property default so a recreated fragment
        // continues where it was.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PreviousPosition")) mPreviousPosition = savedInstanceState.getLong("PreviousPosition");
            if (savedInstanceState.containsKey("IsPlaying")) isPlaying = savedInstanceState.getBoolean("IsPlaying");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stop_video, container, false);

        mLayout = view.findViewById(R.id.stop_video_root_layout);
        controlsContainer = view.findViewById(R.id.stop_video_layout_controls_container);
        mBackground = view.findViewById(R.id.stop_video_background_imageview);
        mProgressBar = view.findViewById(R.id.stop_video_progressbar);
        txtSubtitles = view.findViewById(R.id.stop_video_subtitles);
        mSurfaceView = view.findViewById(R.id.stop_video_surface);
        mLayout.setContentDescription(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "voiceover_video"));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the click listener below, which calls the component.
        initVideoComponent();

        // Style
        mLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_player_video_bg_color", Color.WHITE));
        // Tapping anywhere on the root layout shows or hides the playback controls.
        mLayout.setOnClickListener(v -> stopVideoComponent.switchControlsVisibility());

        String image = ThemeManager.getInstance().getAssetUri("theme_player_video_bg_image");
        if (image != null) {
            AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, image, mBackground);
        }

        Integer subtitleColor = TourMLManager.getInstance().getColorProperty(mStop, "video_srt_bg_color");
        // Default subtitle background is black at alpha 204 of 255, that is 80% opaque.
        subtitlesBackgroundColor = subtitleColor == null ? Color.argb(204, 0, 0, 0) : subtitleColor;

        Integer subtitleSize = TourMLManager.getInstance().getIntProperty(mStop, "video_srt_font_size");
        if (subtitleSize != null) {
            // A size property is taken in sp; without one the shared H5 size is used.
            txtSubtitles.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleSize);
        }
        else {
            txtSubtitles.setTextSize(FontSize.H5);
        }

        IBrateriaActionBar brateriaActionBar = getBrateriaActionBar();
        if (brateriaActionBar != null) {

            // This flag decides whether the action bar hides along with the controls; only the
            // enabling branch catches and prints exceptions.
            if (getResources().getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller)) {
                try {
                    brateriaActionBar.getActionBar().setHideOnContentScrollEnabled(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                brateriaActionBar.getActionBar().setHideOnContentScrollEnabled(false);
            }

        }
        // Registered last; surfaceCreated then calls resumeState once the surface is ready.
        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key toggles the controls and consumes the event; other keys go to the parent.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            stopVideoComponent.switchControlsVisibility();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Takes the live position when a player controller exists, otherwise keeps the last stored
        // position.
        IMediaPlayerController mediaPlayerController = stopVideoComponent.getMediaPlayerController();

        if (mediaPlayerController != null) {
            mPreviousPosition = mediaPlayerController.getCurrentPosition();
        }

        outState.putLong("PreviousPosition", mPreviousPosition);
        outState.putBoolean("IsPlaying", isPlaying);
    }

    @Override
    public void onStart() {
        super.onStart();

        MediaController mediaController = stopVideoComponent.getMediaController();
        // Keeps the subtitle margin in step with the controller's layout while started.
        if (mediaController != null) mediaController.getViewTreeObserver().addOnGlobalLayoutListener(subtitleMarginUpdater);

        stopVideoComponent.setOnCompletionListener(this);
        stopVideoComponent.setVideoSizeChangedListener(this);
        stopVideoComponent.setSubtitlesListener(this);
        stopVideoComponent.setPlayerPreparedListener(this);
        // Listeners are set before attach and resumeState so events raised while resuming reach
        // this fragment.
        stopVideoComponent.attach();
        // Same request as surfaceCreated; the resume is issued from both places.
        stopVideoComponent.resumeState(mSurfaceView, autoPlayAtNextResume || isPlaying, mPreviousPosition);
        ActivityUtils.hideSystemBars(getActivity());
        // The screen stays on only between onStart and onStop.
        mLayout.setKeepScreenOn(true);
    }

    @Override
    public void onStop() {

        // Position is read before clear() stops playback so onStart can resume from it.
        IMediaPlayerController mediaPlayerController = stopVideoComponent.getMediaPlayerController();
        if (mediaPlayerController != null) {
            mPreviousPosition = mediaPlayerController.getCurrentPosition();
        }

        MediaController mediaController = stopVideoComponent.getMediaController();
        if (mediaController != null) mediaController.getViewTreeObserver().removeOnGlobalLayoutListener(subtitleMarginUpdater);

        clear();
        // Detached before the listeners are cleared, and super.onStop is called last.
        stopVideoComponent.detach();
        stopVideoComponent.setOnCompletionListener(null);
        stopVideoComponent.setVideoSizeChangedListener(null);
        stopVideoComponent.setSubtitlesListener(null);
        stopVideoComponent.setPlayerPreparedListener(null);
        mLayout.setKeepScreenOn(false);
        super.onStop();
    }

    @Override
    public void onPause() {
        // pause() records isPlaying before pausing, so the flag keeps the state from before the
        // pause.
        pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A screen view is sent on every resume, not only the first.
        String screenName = getResources().getString(R.string.analytics_screen_poi_video);
        AnalyticsManager.sendScreenView(getContext(), screenName, getClass().getSimpleName());
    }

    @Override
    public int preferredScreenOrientation() {
        Stop stop = mStop;
        // Falls back to the manager's current stop when mStop is not set.
        if (stop == null) stop = TourMLManager.getInstance().getCurrentStop();

        String video_screen_orientation = TourMLManager.getInstance().getProperty(stop, "video_screen_orientation");

        // Null, "Landscape" or any unrecognised value gives landscape; only "Portrait" gives
        // portrait.
        if (video_screen_orientation == null || video_screen_orientation.equalsIgnoreCase("Landscape")) {
            return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        } else if (video_screen_orientation.equalsIgnoreCase("Portrait")) {
            return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        }

        return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    // ---------------------------------
    // Public Methods
    // ---------------------------------

    @Override
    public void clear() {
        stopVideoComponent.stop();
    }

    @Override
    public void pause() {
        // Read before pausing; reading after would always report false.
        isPlaying = stopVideoComponent.isPlaying();
        stopVideoComponent.pause();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void resume() {
        stopVideoComponent.resume();
    }

    // ---------------------------------
    // Listeners Methods
    // ---------------------------------

    // SubtitlesListener

    @Override
    public void onSubtitlesChanged(CharSequence formattedText) {
        if (formattedText != null) {
            // Plain strings are parsed as HTML, while already styled text is kept with its spans.
            CharSequence newText = formattedText instanceof String ? Html.fromHtml(formattedText.toString()) : formattedText;
            SpannableStringBuilder sb = SpannableStringBuilder.valueOf(newText);

            // The background color covers the whole caption; a null caption clears the text.
            sb.setSpan(new BackgroundColorSpan(subtitlesBackgroundColor), 0, sb.length(), 0);
            txtSubtitles.setText(sb);
        } else {
            txtSubtitles.setText("");
        }
    }

    // VideoSizeChangedListener

    @Override
    public void onVideoSizeChanged(int width, int height) {

        // Height 0 gives an infinite ratio, which takes the first branch with a computed height of
        // 0.
        float videoRatio = (float) width / height;

        int availableHeight = getScreenHeightWithoutBars();
        int availableWidth = getScreenSize().x;

        float availableRatio = (float) availableWidth / availableHeight;


        ViewGroup.LayoutParams currentLayoutParams = mSurfaceView.getLayoutParams();

        String video_scaling_type = TourMLManager.getInstance().getProperty(mStop, "video_scaling_type");
        // Fits by width when the video is wider than the area, or when scaling is "fill". Example:
        // 1920x1080 video (ratio 1.78) in a 2200x1000 area (ratio 2.2) takes the else branch:
        // 1777x1000. With "fill" it becomes 2200x1237, taller than the area.
        if (videoRatio > availableRatio || (video_scaling_type != null && video_scaling_type.equalsIgnoreCase("fill"))) {
            currentLayoutParams.width = availableWidth;
            currentLayoutParams.height = (int) (availableWidth / videoRatio);
        } else {
            currentLayoutParams.width = (int) (availableHeight * videoRatio);
            currentLayoutParams.height = availableHeight;
        }
        mSurfaceView.setLayoutParams(currentLayoutParams);

        // The surface height just changed, so the subtitle offset is recomputed.
        updateSubtitleMargin();
    }

    protected void updateSubtitleMargin() {
        MediaController mediaController = stopVideoComponent.getMediaController();
        if (mediaController == null) return;

        ViewGroup.LayoutParams currentLayoutParams = mSurfaceView.getLayoutParams();

        // Half of the unused height, the gap below a vertically centred surface. Example: area
        // 1000, surface 607 gives 196; a visible 250-pixel controller gives a subtitle margin of
        // 54.
        int margin = ((getScreenHeightWithoutBars() - currentLayoutParams.height) / 2);

        int subtitleMargin = 0;

        // With the controller hidden or shorter than the gap, the margin goes back to 0.
        if (mediaController.getVisibility() == View.VISIBLE && margin < mediaController.getHeight()) {
            subtitleMargin = mediaController.getHeight() - margin;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtSubtitles.getLayoutParams();
        if (params.bottomMargin == subtitleMargin) return;   // a new layout would call this again
        params.setMargins(0, 0, 0, subtitleMargin);
        txtSubtitles.setLayoutParams(params);
    }

    private Point getScreenSize () {
        Point size = new Point();
        Activity activity = getActivity();
        // Needs an attached activity; getActivity() is dereferenced without a check.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    private int getScreenHeightWithoutBars() {
        IBrateriaActionBar brateriaActionBar = getBrateriaActionBar();
        int actionBarHeight = 0;
        if (brateriaActionBar != null) {
            actionBarHeight = brateriaActionBar.getActionBar().getHeight();
        }

        Resources resources = getResources();
        // The action bar is subtracted only when it does not hide with the controls, since then it
        // keeps covering screen height.
        boolean isZoom = !resources.getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller);

        return getScreenSize().y - (isZoom ? actionBarHeight : 0);

    }

    // ---------------------------------
    // SurfaceHolder.Callback Methods
    // ---------------------------------

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LOG.debug("Surface created");
        // Resumes again once a surface exists, using the same play request and position as
        // onStart.
        stopVideoComponent.resumeState(mSurfaceView, autoPlayAtNextResume || isPlaying, mPreviousPosition);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LOG.debug("Surface CHANGED");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LOG.debug("Surface DESTROYED");
    }

    // ---------------------------------
    // Listeners Methods
    // ---------------------------------

    @Override
    public void onMediaCompletion() {
        autoPlayAtNextResume = true;
    }

    @Override
    public void onMediaPlayerPrepared() {
        // The loading spinner is hidden once a player is ready, and the completion flag is reset.
        mProgressBar.setVisibility(View.GONE);
        autoPlayAtNextResume = false;
    }


    // ---------------------------------
    // Custom Methods - Init
    // ---------------------------------

    protected void initVideoComponent() {
        stopVideoComponent = new StopVideoComponent(dataPersistence);
        // The component is built with the stop's persistence and attached to the root layout
        // before the controller is looked up.
        stopVideoComponent.init(this, mLayout);

        MediaController mediaController = stopVideoComponent.getMediaController();
        IBrateriaActionBar brateriaActionBar = getBrateriaActionBar();
        if (mediaController != null && brateriaActionBar != null) {
            mediaController.setActionBar(brateriaActionBar.getActionBar());
        }

        // Controls start hidden until the user taps or presses menu.
        stopVideoComponent.hideMediaController();
    }

    // ---------------------------------
    // Custom Methods - Helpers
    // ---------------------------------

    private IBrateriaActionBar getBrateriaActionBar () {
        // Returns null when there is no activity listener or it has no action bar.
        if (stopActivityListener == null || stopActivityListener.getBrateriaActionBar() == null) return null;
        return stopActivityListener.getBrateriaActionBar();
    }
}
