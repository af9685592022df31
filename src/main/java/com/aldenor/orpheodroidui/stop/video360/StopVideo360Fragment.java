/*
 * Shows a stop's 360° video: the layout is inflated, a StopVideo360Component is built once the
 * view exists, subtitle settings are read from the stop's TourML properties, and each lifecycle
 * callback is forwarded to that component. The playback position and playing flag go into the
 * saved-state bundle, are read back in onCreate, and are handed to resumeState in onStart. onStop
 * records the position, then stops and detaches the component. The component field is set only in
 * initVideoComponent, so the later callbacks depend on onViewCreated having run with a view.
 */
package com.aldenor.orpheodroidui.stop.video360;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.ui.PlayerView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;

public class StopVideo360Fragment extends StopFragment {

    /**
     * Bundle keys for the playing flag and the position read back in onCreate.
     */
    private static final String STATE_IS_PLAYING= "STATE_IS_PLAYING";
    private static final String STATE_PROGRESS_TIME         = "progressTime";


    protected StopVideo360Component stopVideo360Component   = null;
    protected PlayerView playerView;
    protected BrateriaTextView txtSubtitles;
    protected VideoSubtitles videoSubtitles;
    protected int subtitlesBackgroundColor;

    /**
     * Defaults used on first creation: start at position 0 with playback on.
     */
    private long previousPosition       = 0;
    private boolean isPlaying           = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A bundle is present only when the fragment is recreated; each key is read only if it was
        // saved.
        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PROGRESS_TIME)) {
                previousPosition = savedInstanceState.getLong(STATE_PROGRESS_TIME);
            }

            if (savedInstanceState.containsKey(STATE_IS_PLAYING)) {
                isPlaying=savedInstanceState.getBoolean(STATE_IS_PLAYING);
            }
        }
    }

    /* ****************************************************************************** */
    // Fragment management
    /* ****************************************************************************** */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stop_video_360, container, false);

        View view_touch = view.findViewById(R.id.stop_video_360_view_touch);
        // The component is looked up when the click happens, not here, because it is created later
        // in onViewCreated.
        view_touch.setOnClickListener(view1 -> stopVideo360Component.switchControlsVisibility());

        playerView = view.findViewById(R.id.video_view);
        // The built-in controller is off; playback controls live in the component's own container.
        playerView.setUseController(false);

        txtSubtitles = view.findViewById(R.id.video_text_subtitles);
        // Default size, replaced below when the stop gives a subtitle font size.
        txtSubtitles.setTextSize(FontSize.H5);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initVideoComponent();

        String srt = TourMLManager.getInstance().getProperty(mStop, "video_srt");
        // videoSubtitles stays null when the stop has no subtitle text.
        if ( !TextUtils.isEmpty(srt)) {
            videoSubtitles = new VideoSubtitles(srt);
        }

        Integer font_size = TourMLManager.getInstance().getIntProperty(mStop, "video_srt_font_size");
        if (font_size != null) {
            // The property value is read as scaled pixels, so 18 gives 18sp text.
            txtSubtitles.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
        }

        Integer font_color = TourMLManager.getInstance().getColorProperty(mStop, "video_srt_bg_color");
        // With no colour property the fallback is black with alpha 204 of 255, which is 80%
        // opacity.
        subtitlesBackgroundColor = font_color == null ? Color.argb(204, 0, 0, 0) : font_color;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The live position is used when a controller exists; otherwise the value last kept by
        // onStop or by restore is saved.
        IMediaPlayerController mediaController = stopVideo360Component.getMediaPlayerController();

        if (mediaController != null) {
            previousPosition = mediaController.getCurrentPosition();
        }

        savedInstanceState.putLong(STATE_PROGRESS_TIME, previousPosition);
        // isPlaying changes only in pause(), so the saved flag is the state seen at the last
        // pause.
        savedInstanceState.putBoolean(STATE_IS_PLAYING,isPlaying);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The component is attached before its position and play state are restored into the
        // player view.
        stopVideo360Component.attach();
        stopVideo360Component.resumeState(playerView,isPlaying,previousPosition);
        // The screen stays awake while the fragment is started; onStop turns this off again.
        playerView.setKeepScreenOn(true);
    }

    @Override
    public void onStop() {
        // The position is taken before clear() stops the component, so the next onStart resumes
        // from that point.
        IMediaPlayerController mediaController = stopVideo360Component.getMediaPlayerController();

        if (mediaController != null) {
            previousPosition = mediaController.getCurrentPosition();
        }

        clear();
        stopVideo360Component.detach();
        playerView.setKeepScreenOn(false);

        super.onStop();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The view's pause and resume are forwarded so its rendering surface follows the fragment
        // lifecycle.
        playerView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        playerView.onResume();

        Context context = getContext();
        // No screen-view event is sent while the fragment has no context.
        if (context != null) {
            AnalyticsManager.sendScreenView(context, getResources().getString(R.string.analytics_screen_poi_video360), this.getClass().getSimpleName());
        }
    }



    @Override
    public void onDestroyView() {
        // Playback is stopped when the view goes away; onStop has already stopped it through
        // clear().
        stopVideo360Component.stop();
        super.onDestroyView();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void pause() {
        // The play state is recorded before pausing so a later restore can tell whether to play
        // on.
        isPlaying = stopVideo360Component.isPlaying();
        stopVideo360Component.pause();
    }

    @Override
    public void resume() {
        stopVideo360Component.resume();
    }

    @Override
    public void clear() {
        stopVideo360Component.stop();
    }



    @Override
    public int preferredScreenOrientation() {
        String property = TourMLManager.getInstance().getProperty(mStop, "video_360_screen_orientation");

        // Only "Portrait", in any letter case, gives portrait; a missing or different value gives
        // sensor landscape.
        if (property != null && property.equalsIgnoreCase("Portrait")) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
    }

    /* ****************************************************************************** */
    // Video360 component
    /* ****************************************************************************** */
    protected void initVideoComponent() {
        // Without a view the component is not created and stays null.
        if (getView() == null) {
            return;
        }

        ViewGroup controls = getView().findViewById(R.id.stop_video_360_controls_container);

        // dataPersistence is inherited from StopFragment and passed into the component.
        stopVideo360Component = new StopVideo360Component(dataPersistence);
        stopVideo360Component.init(this, controls);

        // Only an AppCompatActivity provides a support action bar
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar == null) {
                // An early return here also skips hiding the controls at the end.
                return;
            }

            // A resource flag chooses whether the action bar hides together with the media
            // controller.
            if (getResources().getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller)) {

                // Hide Action bar when displaying media controller
                MediaController controller = stopVideo360Component.getMediaController();
                if (controller != null) {
                    // The controller gets the action bar so that it can hide and show it along
                    // with the controls.
                    controller.setActionBar(actionBar);
                }

                try {
                    // Any exception is printed and setup goes on to hide the controls.
                    actionBar.setHideOnContentScrollEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Default behavior
            } else {
                actionBar.setHideOnContentScrollEnabled(false);
            }
        }

        //hide video controls
        stopVideo360Component.hideMediaController();
    }
}
