/*
 * Shows an audio stop: a StopAudioComponent owns playback and its controls, while a ViewPager2
 * gallery with indicator bubbles, arrows, an optional fade slider and a description panel shows
 * the stop's images. Images come from TourMLManager, and their bitmaps are filled in as
 * DownloadManager reports downloaded assets, each arrival rebuilding the pager adapter on the UI
 * thread. When any image has a timecode, a background thread polls the player about three times
 * per second and moves the pager to the image matching the audio position. User touches, arrow
 * clicks, slider and swipe callbacks and image taps push restartSwitchImageTime four seconds ahead
 * to hold that switching off. Playback position and play state survive recreation through the
 * saved-instance bundle, and a binding to TriggeringService lets the fragment pause on trigger
 * popups and pause infrared triggering when it is destroyed.
 */
package com.aldenor.orpheodroidui.stop.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.aldenor.orpheodroidcontroller.Image;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;
import com.aldenor.orpheodroidui.triggering.manager.IInfraredTriggeringManager;
import com.aldenor.orpheodroidui.triggering.observers.ITriggeringServiceObserver;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidui.view.PagerSliderView;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator3;

/**
 * Acts as its own ServiceConnection to TriggeringService and as a triggering observer, so the
 * binder received in onServiceConnected is also where it registers and unregisters itself.
 */
public class StopAudioFragment extends StopFragment implements ServiceConnection, ITriggeringServiceObserver {

    protected RelativeLayout mLayout = null;

    private ImageView mBackground = null;

    protected ViewPager2 mViewPager;

    /**
     * Last non-zero playback position read from the controller, or -1 until one is stored; it is
     * saved under PreviousPosition and handed to resumeState so playback restarts where it left
     * off.
     */
    protected int mPreviousPosition = -1;

    /**
     * Whether playback should run on resume; starts from the auto-start resource and is
     * overwritten by the saved IsPlaying flag when one exists.
     */
    protected boolean isPlaying = true;

    protected CircleIndicator3 mIndicator;
    protected ImageView arrowLeft;
    protected ImageView arrowRight;

    protected ImagePagerAdapter2 imagePagerAdapter;

    /**
     * Gallery entries for the stop; the same list is mutated by the download callback (uri and
     * bitmap filled in) and read by the switch thread and the pager adapter, so list positions are
     * pager positions.
     */
    protected List<Image> images = new ArrayList<>();

    private TriggeringService.TriggeringBinder triggeringBinder;

    /**
     * Epoch time in milliseconds before which the switch thread does nothing; user interactions
     * set it to now plus pauseSwitchAuto. It starts at creation time, so switching may begin at
     * once.
     */
    private long restartSwitchImageTime = System.currentTimeMillis();
    // Delay in milliseconds before the automatic image switch resumes after a user interaction
    private final long pauseSwitchAuto = 4000;

    /**
     * Loop flag for SwitchImageAuto; onViewCreated sets it true when at least one image has a
     * timecode other than -1, and onDestroy clears it to end the thread.
     */
    protected boolean switchImageRunning = false;

    /**
     * Written by the switch thread and read later by the UI-thread runnable it posts; -1 means no
     * image timecode has been reached yet.
     */
    private int imageToDisplay = -1;
    private boolean imageIsChanging = false;

    protected ExpandableTextView descriptionView;
    /**
     * TourML stop property that, when set, hides the single-image slide instruction.
     */
    private static final String PROPERTY_DISABLE_INSTRUCTION_IMAGE = "gallery_disable_slide_instruction_image";
    // Image slide instruction
    private ImageView imgInstructionSlideWithin;
    protected PagerSliderView sliderFade;
    protected ViewGroup sliderFadeContainer;
    protected ViewGroup arrowsContainer;
    private SwitchImageAuto switchImageAuto;

    protected StopAudioComponent stopAudioComponent = null;
    /**
     * Both flags are overwritten in onViewCreated from theme and stop properties.
     */
    private boolean displayBubbles = true;
    private boolean displayArrows = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default value from the resources
        isPlaying = getResources().getBoolean(R.bool.player_audio_auto_start);

        // Saved values override the resource default only when their keys exist, so a first launch
        // keeps the auto-start setting.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("PreviousPosition")) {
                mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
            }
            if (savedInstanceState.containsKey("IsPlaying")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.stop_audio, container, false);

        mLayout = view.findViewById(R.id.stop_audio_root_layout);

        mBackground = view.findViewById(R.id.stop_audio_background_imageview);

        mViewPager = view.findViewById(R.id.stop_audio_viewpager);

        mIndicator = view.findViewById(R.id.stop_audio_indicator);

        arrowLeft = view.findViewById(R.id.stop_audio_arrow_letf);
        arrowRight = view.findViewById(R.id.stop_audio_arrow_right);
        descriptionView = view.findViewById(R.id.stop_audio_description);
        imgInstructionSlideWithin = view.findViewById(R.id.stop_audio_img_instruction_slide_within);
        sliderFade = view.findViewById(R.id.stop_audio_seekbar_fade);
        sliderFadeContainer = view.findViewById(R.id.stop_audio_seekbar_fade_container);
        arrowsContainer = view.findViewById(R.id.stop_audio_arrows_container);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The tooltip is added to mLayout, which onCreateView has already looked up; the slider
        // views are set up before the audio component is created and initialised on the same
        // layout.
        super.onViewCreated(view, savedInstanceState);

        initSliderFadeTooltip();
        initSliderFadeView();

        // makeAudioComponentInstance lets subclasses supply their own component; init hands it
        // this fragment and the root layout.
        stopAudioComponent = makeAudioComponentInstance(dataPersistence);
        stopAudioComponent.init(this, mLayout);

        mLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_player_audio_bg_color", Color.WHITE));

        // The pager is anchored above the description when the theme gives no description
        // background or a fully opaque one (alpha 255); with a translucent color, for example
        // alpha 128, it is anchored above the timeline instead and the description lies over the
        // images.
        if (mViewPager.getLayoutParams() instanceof RelativeLayout.LayoutParams) {

            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)mViewPager.getLayoutParams();

            if (rllp != null) {
                Integer bgColor = ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color");

                if (bgColor == null || Color.alpha((int)bgColor) == 255) {
                    rllp.addRule(RelativeLayout.ABOVE, R.id.stop_audio_description);
                } else {
                    rllp.addRule(RelativeLayout.ABOVE, R.id.mediacontroller_timelineLayout);
                }
            }
        }

        // Transition comes from the stop, then the theme, else standard, and selects the page
        // transformer.
        String transitionType = getTransitionType();

        mViewPager.setPageTransformer(new ViewPager2PageTransformer(transitionType));

        ThemeManager.getInstance().getProperty("theme_gallery_transition_duration");

        mViewPager.registerOnPageChangeCallback(pageChangeCallback);

        // touching the viewpager pauses the automatic image switch
        mViewPager.getChildAt(0).setOnTouchListener((v, event) -> {
            restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
            // Returning false leaves the event to the pager's own handling, so swiping still works
            // while the pause is recorded.
            return false;
        });

        // Each arrow moves one page; ViewPager2 clamps indices outside the adapter range, and
        // onPagerPageSelected disables the arrow at either end.
        arrowLeft.setOnClickListener((v) -> {
            restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        });

        arrowRight.setOnClickListener((v) -> {
            restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        });

        // A theme background image is loaded immediately; a stop audio_bg_image asset arriving
        // later through the download handler is loaded into the same view.
        if (ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image") != null) {
            AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence,
                    ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image"), mBackground);
        }

        // Tapping the layout toggles the player controls, as the menu key and image taps do.
        mLayout.setOnClickListener((v) -> stopAudioComponent.switchControlsVisibility());

        mLayout.setOnTouchListener((v, event) -> {
            return false;
        });


        // Stop properties can only switch bubbles and arrows on: the theme gives the default and a
        // true stop property forces display, but a false one cannot hide them.
        displayBubbles = ThemeManager.getInstance().isProperty("gallery_display_bubbles");
        if (TourMLManager.getInstance().isProperty(mStop, "gallery_display_bubbles")) {
            displayBubbles = true;
        }

        displayArrows = ThemeManager.getInstance().isProperty("gallery_display_arrows");
        if (TourMLManager.getInstance().isProperty(mStop, "gallery_display_arrows")) {
            displayArrows = true;
        }

        // Auto-switching is enabled only if at least one image carries a timecode; -1 marks an
        // image with none.
        images = TourMLManager.getInstance().getImages(mTour, mStop);
        for (Image image : images) {
            if (image.timecode != -1) {
                switchImageRunning = true;
                break;
            }
        }

        // Bitmaps arrive asynchronously; in this class the pager gets its adapter only when the
        // first image asset has been downloaded.
        downloadStopAssets();

        // Binding is asynchronous, so triggeringBinder stays null until onServiceConnected and
        // onDestroy checks it before use; BIND_AUTO_CREATE starts the service if it is not
        // running.
        view.getContext().bindService(new Intent(view.getContext(), TriggeringService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the controls and consumes the event; other keys go to StopFragment.
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            stopAudioComponent.switchControlsVisibility();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Any exception is caught and printed so state saving never throws, for example when
        // stopAudioComponent has not been created yet.
        try {
            IMediaPlayerController controller = stopAudioComponent.getMediaPlayerController();

            storeCurrentPosition();
            outState.putInt("PreviousPosition",mPreviousPosition);
            // The live player state is saved rather than isPlaying, so a player the user paused
            // stays paused after recreation.
            outState.putBoolean("IsPlaying", controller != null && controller.isPlaying());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPauseStop() {
        super.onPauseStop();
        // The position is captured before the component is stopped, so a later resumeState can
        // restart from it.
        storeCurrentPosition();
        stopAudioComponent.stop();
    }

    /**
     * Reads the controller position and ignores zero, which also covers a missing controller, so
     * an earlier stored value is kept; for example a stored 42000 with the controller at 0 stays
     * 42000.
     */
    private void storeCurrentPosition() {
        IMediaPlayerController controller = stopAudioComponent.getMediaPlayerController();

        int currentTime = (controller != null) ? (int) controller.getCurrentPosition() : 0;
        if (currentTime != 0) {
            mPreviousPosition = currentTime;
        }
    }

    @Override
    public void onDestroy() {

        // Teardown runs in order: stop playback, end the switch thread, recycle bitmaps, handle
        // the triggering service, then super.onDestroy.
        if (stopAudioComponent != null)
            stopAudioComponent.stop();

        try {
            // Clearing the flag ends the loop at its next check; interrupt wakes the thread from
            // its sleep, which throws InterruptedException and leaves run through its outer catch.
            switchImageRunning = false;
            if (switchImageAuto != null) {
                switchImageAuto.interrupt();
                switchImageAuto = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recycled bitmaps can no longer be drawn, so nothing may render these images after this
        // point.
        if (images != null) {
            for (Image image : images) {
                if (image.bitmap != null) {
                    image.bitmap.recycle();
                }
            }
        }

        // If the theme sets a duration, infrared triggering is paused that long after leaving the
        // stop; this needs the binder, so nothing happens if the service never connected.
        Integer pauseTimePropery = ThemeManager.getInstance()
                .getProperty("visio_infrared_disabled_during_ms_when_quit_a_stop");
        if (pauseTimePropery != null && triggeringBinder != null) {
            IInfraredTriggeringManager triggeringManager = (IInfraredTriggeringManager) triggeringBinder.getTriggeringManager("MANAGER_TYPE_INFRARED");
            if (triggeringManager != null) {
                triggeringManager.pauseInfraredTriggeringDuring(pauseTimePropery);
            }
        }

        if (triggeringBinder != null) {
            triggeringBinder.unRegisterObserver(this);
        }

        try {
            // unbindService throws when the connection is not bound; the catch also absorbs a null
            // context.
            getContext().unbindService(this);
        } catch (Exception e) {
            //Ignore
        }

        super.onDestroy();
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores play state and position, then restarts the switch thread; an existing thread is
        // interrupted first, which ends it at its next sleep.
        stopAudioComponent.resumeState(isPlaying, mPreviousPosition);

        if (switchImageRunning) {

            if (switchImageAuto != null) {
                switchImageAuto.interrupt();
            }

            switchImageAuto = new SwitchImageAuto();
            switchImageAuto.start();
        }

        if (getContext() != null) {
            // Analytics screen tracking
            String tracker = getResources().getString(R.string.analytics_screen_poi_audio);
            AnalyticsManager.sendScreenView(getContext(), tracker, getClass().getSimpleName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // attach and detach pair with onStart and onStop, keeping the component tied to the
        // visible lifetime.
        stopAudioComponent.attach();
    }

    @Override public void onStop() {
        stopAudioComponent.detach();
        super.onStop();
    }

    @Override
    public void pause() {
        stopAudioComponent.pause();
    }

    @Override
    public void resume() {
        stopAudioComponent.resume();
    }

    @Override
    public void refresh() {
        // Nothing to do for now
    }

    @Override
    public void clear() {
        if (stopAudioComponent != null)
            stopAudioComponent.stop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Registering here is what lets the service call triggerStop on this fragment.
        this.triggeringBinder = (TriggeringService.TriggeringBinder) service;
        triggeringBinder.registerObserver(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped; onDestroy then skips unregistering and the infrared
        // pause.
        triggeringBinder = null;
    }

    @Override
    public boolean triggerStop(Trigger trigger) {
        // Pausing on a trigger popup depends on a resource flag.
        if (getResources().getBoolean(R.bool.trigger_popup_pause_players)) {
            pause();
        }
        return false;
    }

    @Override
    public void exitTrigger(Trigger trigger) {
        // not used
    }

    // Shows the image matching the current audio position, based on the image timecodes
    private class SwitchImageAuto extends Thread {
        /**
         * Every 333 ms, while the player is playing and the pause window has passed, picks the
         * last image in list order whose timecode is at or before the current position and posts a
         * page change. Example: timecodes -1, 0, 10000, 25000 at position 12000 give index 2, and
         * the -1 image is skipped.
         */
        @Override
        public void run() {
            try {
                while (switchImageRunning) {

                    IMediaPlayerController controller = stopAudioComponent.getMediaPlayerController();
                    if (controller != null && controller.isPlaying()) {
                        try {

                            if (switchImageRunning && System.currentTimeMillis() > restartSwitchImageTime) {

                                imageToDisplay = -1;
                                int i = 0;
                                for (Image image : images) {
                                    if (image.timecode != -1) {
                                        if (controller.getCurrentPosition() >= image.timecode) {
                                            imageToDisplay = i;
                                        }
                                    }
                                    i++;
                                }

                                // View changes must run on the main thread; the runnable reads
                                // imageToDisplay when it runs, not when it is posted.
                                getActivity().runOnUiThread(() -> {
                                    try {
                                        // Nothing happens when no timecode matched or the pager
                                        // already shows the target; otherwise the pager is pulled
                                        // to the audio's image, even after the user swiped
                                        // elsewhere once the pause window has ended.
                                        if (imageToDisplay != -1 && imageToDisplay != mViewPager.getCurrentItem() && !imageIsChanging) {

                                            imageIsChanging = true;
                                            if (imageToDisplay != -1 && imageToDisplay != mViewPager.getCurrentItem()) {
                                                mViewPager.setCurrentItem(imageToDisplay);
                                            }
                                            imageIsChanging = false;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        imageIsChanging = false;
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The sleep sets the polling rate of about three checks per second and is
                    // where an interrupt ends the thread.
                    Thread.sleep(333);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Positions beyond the images list get an empty description, which hides the panel; arrows are
     * disabled on the first and last pages. Relies on imagePagerAdapter, which updateViewPager
     * assigns before installing it.
     */
    protected void onPagerPageSelected(int position) {
        String description = "";
        if (position < images.size()) {
            description = formatImageDescription(images.get(position));
        }

        if (description.isEmpty()) {
            descriptionView.setVisibility(View.GONE);
        } else{
            descriptionView.setVisibility(View.VISIBLE);
            // Html.fromHtml renders the bold, italic and line-break tags built by
            // formatImageDescription.
            descriptionView.setText(Html.fromHtml(description));
        }

        arrowLeft.setEnabled(position != 0);
        arrowRight.setEnabled(position != imagePagerAdapter.getItemCount() - 1);
    }

    /**
     * Hook for subclasses that need a different audio component.
     */
    protected StopAudioComponent makeAudioComponentInstance(IDataPersistence dataPersistence) {
        return new StopAudioComponent(dataPersistence);
    }

    /**
     * Kept in a field so updateViewPager can call it directly after rebuilding the adapter.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override public void onPageSelected(int position) {
            StopAudioFragment.this.onPagerPageSelected(position);
        }
    };

    private void downloadStopAssets() {

        // Called per downloaded asset: image assets load their first source through persistence
        // into a bitmap attached to every matching Image, and audio_bg_image assets reload the
        // background view.
        DownloadAssetHandler handler = new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                AssetRef assetRef = downloadAsset.getAssetRef();
                if (assetRef != null) {
                    if (assetRef.getUsage().equals("image")) {

                        // Only the first source is used; hasSources is checked before get(0).
                        if (downloadAsset.hasSources() && downloadAsset.getAsset().getSourceList().get(0) != null) {
                            dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(),
                                new PersistenceHandler() {

                                    @Override
                                    public void onSuccessLoadSource(SourceDB sourceDb) {

                                        if (sourceDb != null) {
                                            // The bitmap is decoded inside the persistence
                                            // callback; the pager rebuild is posted to the UI
                                            // thread and skipped when the fragment has no
                                            // activity.
                                            Bitmap bitmap = ImageFactory.createBitmapFromFilePath(getContext(), sourceDb.getFilePath());
                                            if (bitmap != null) {
                                                for (Image image : images) {
                                                    // A null image id becomes an empty string so equals
                                                    // can be called; several images sharing one asset id
                                                    // all receive the same bitmap.
                                                    String id = image.id != null ? image.id : "";
                                                    if (id.equals(downloadAsset.getAsset().getId())) {
                                                        image.uri = sourceDb.getFilePath();
                                                        image.bitmap = bitmap;
                                                    }
                                                }

                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(() -> {
                                                        updateViewPager();
                                                    });
                                                }
                                            }
                                        }
                                    }
                                });
                        }

                    }
                    else if (assetRef.getUsage().equals("audio_bg_image")) {
                        // The background uses the first source's uri through the presenter rather
                        // than a decoded bitmap.
                        if (downloadAsset.hasSources() && downloadAsset.getAsset().getSourceList().get(0) != null) {

                            String uri = downloadAsset.getAsset().getSourceList().get(0).getUri();

                            AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, uri, mBackground);
                        }
                    }
                }
            }
        };

        DownloadManager.getInstance().downloadStopAssets(getContext(), mTour, mStop, dataPersistence, handler);
    }

    /**
     * Rebuilds the adapter from every image's bitmap, including nulls for images not yet
     * downloaded, and keeps the current page across rebuilds.
     */
    protected void updateViewPager() {
        List<Bitmap> bitmaps = new ArrayList<>();

        for (Image image : images) {
            bitmaps.add(image.bitmap);
        }

        if (sliderFade != null) {
            // The slider range is 0 to count minus 1: four images give a max of 3, none gives -1.
            sliderFade.setMax(bitmaps.size() - 1);
        }

        // With no adapter yet, the page to restore is 0.
        int savedCurrentItem = mViewPager.getAdapter() != null ? mViewPager.getCurrentItem() : 0;

        imagePagerAdapter = new ImagePagerAdapter2(bitmaps,
            (view) -> onImageClicked(view),
            (position, offset, previousOffset) -> {
                // Scroll callbacks from the adapter pause auto-switching like other interactions.
                restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
        });

        // An explicit stop scaling property wins; otherwise a true
        // gallery_display_image_fullscreen gives crop and anything else gives fit.
        String imageScalingType =
            (TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type") != null)
                    ? TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type")
                    : (TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen") != null
                            && TourMLManager.getInstance().isProperty(mStop, "gallery_display_image_fullscreen"))
                            ? "crop" : "fit";

        imagePagerAdapter.setImageScalingType(imageScalingType);

        mViewPager.setAdapter(imagePagerAdapter);
        mIndicator.setViewPager(mViewPager);
        if (sliderFade != null) {
            sliderFade.setViewPager(mViewPager);
        }

        mViewPager.setCurrentItem(savedCurrentItem);

        // When a tap opens the fullscreen view, zooming inside the pager is turned off.
        if (shouldEnableFullscreenOnClick()) {
            imagePagerAdapter.setImageZoomable(false);
        }

        updateArrowsAndBubblesVisibility();

        // Posted so it runs after the pager has taken the new adapter and item, bringing
        // description and arrows in line with the restored page.
        mViewPager.post(() -> {
            pageChangeCallback.onPageSelected(savedCurrentItem);
        });

        if (shouldDisplaySlideInstructionImage()) {
            imgInstructionSlideWithin.setVisibility(View.VISIBLE);
        } else {
            imgInstructionSlideWithin.setVisibility(View.GONE);
        }
    }

    protected void updateArrowsAndBubblesVisibility() {

        // Bubbles hide with GONE but arrows with INVISIBLE, so the arrows keep their space; both
        // hide when there are zero or one pages.
        if (imagePagerAdapter.getItemCount() <= 1 || !displayBubbles) {
            mIndicator.setVisibility(View.GONE);
        } else {
            mIndicator.setVisibility(View.VISIBLE);
        }

        if (imagePagerAdapter.getItemCount() <= 1 || !displayArrows) {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);

        } else {
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.VISIBLE);
        }
    }

    protected boolean shouldDisplaySlideInstructionImage() {
        // The instruction image appears only for exactly one image, when the resource allows it
        // and the stop does not disable it.
        boolean singleImage = imagePagerAdapter.getItemCount() == 1;
        boolean displayInstructionWhenOneImage = getResources().getBoolean(R.bool.gallery_display_instruction_when_one_item);

        boolean disabled = TourMLManager.getInstance().isProperty(mStop, PROPERTY_DISABLE_INSTRUCTION_IMAGE);

        return singleImage && displayInstructionWhenOneImage && !disabled;
    }

    protected void onImageClicked(View view) {
        // Every image tap pauses auto-switching and toggles the controls before the fullscreen
        // check.
        restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;

        stopAudioComponent.switchControlsVisibility();

        if (shouldEnableFullscreenOnClick() && view.getTag() != null) {

            // The tag is read as the image's position in images, used to fetch its file path and
            // description for FullscreenImageActivity.
            int position = (int)view.getTag();
            Image image = images.get(position);
            String description = formatImageDescription(image);

            Intent intent = new Intent(view.getContext(), FullscreenImageActivity.class);
            intent.putExtra("ExtraImagePath", image.uri);
            intent.putExtra("ExtraDescription", description);
            startActivity(intent);
        }
    }

    protected boolean shouldEnableFullscreenOnClick() {
        // True only for a non-standard transition while the media controller is absent or forced
        // to stay shown; for example slider_fade with shouldForceKeepDisplaying true gives true,
        // while standard always gives false.
        String transitionType = getTransitionType();

        MediaController mediaController = stopAudioComponent.getMediaController();
        boolean controlsHidden = mediaController == null || mediaController.shouldForceKeepDisplaying();
        boolean customTransitionType = !TextUtils.isEmpty(transitionType)
                && !Objects.equals(transitionType, "standard");

        return controlsHidden && customTransitionType;
    }

    protected String formatImageDescription(Image image) {
        if (TextUtils.isEmpty(image.description)) {
            String description = "";

            if (!TextUtils.isEmpty(image.title)) {
                description = "<b>" + image.title + "</b>";
            }

            if(!TextUtils.isEmpty(image.legend)) {
                if(!description.isEmpty()) {
                    description += "<br />";
                }
                description += "<i>" + image.legend + "</i>";
            }

            if(!TextUtils.isEmpty(image.copyright)) {
                if(!description.isEmpty()) {
                    description += "<br />";
                }
                description += image.copyright;
            }
            return description;
        }

        // An explicit description wins, with paragraph tags stripped so no extra paragraph spacing
        // is rendered.
        return image.description.replaceAll("<p>", "").replaceAll("</p>", "");
    }

    /**
     * Shows the slider tooltip above the media controller timeline.
     */
    protected void initSliderFadeTooltip() {
        // The tooltip only exists for the slider_fade transition.
        if (!isSliderFadeEnabled()) return;

        SliderFadeTooltipView tooltip = new SliderFadeTooltipView(mLayout.getContext());
        tooltip.setTooltipText(TranslationManager.getInstance()
                .getTranslationForDefaultLocale(getContext(), "fade_tooltip_description"));
        tooltip.setForegroundColor(ThemeManager.getInstance().getColor("theme_tooltip_text_color", Color.WHITE));
        tooltip.setBackgroundColor(ThemeManager.getInstance().getColor("theme_tooltip_background_color", Color.BLACK));

        RelativeLayout.LayoutParams tooltipParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tooltipParams.addRule(RelativeLayout.ABOVE, R.id.mediacontroller_timelineLayout);
        mLayout.addView(tooltip, tooltipParams);

        // The tooltip removes itself from the layout when it reports being destroyed.
        tooltip.setOnDestroyListener((view) -> mLayout.removeView(tooltip));
    }

    protected void initSliderFadeView() {
        // Layouts without a fade slider skip this; otherwise visibility follows the transition
        // type and the colors are applied either way.
        if (sliderFade == null)
            return;

        boolean isSliderFadeEnabled = isSliderFadeEnabled();
        sliderFade.setVisibility(isSliderFadeEnabled ? View.VISIBLE : View.GONE);

        int thumbColor = ThemeManager.getInstance().getColor("theme_slider_thumb_color", Color.BLACK);
        sliderFade.setThumbColor(thumbColor);

        int trackColor = ThemeManager.getInstance().getColor("theme_slider_inactive_color", Color.BLACK);
        sliderFade.setTrackColor(trackColor);

        // when the user touches the slider we pause the automatic image switch
        sliderFade.setOnTouchListener((v, event) -> {
            restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;

            // Returning false lets the slider handle the touch itself.
            return false;
        });
    }

    /**
     * Lookup order is the stop property gallery_transition, then theme_gallery_transition, then
     * standard; empty values fall through to the next source.
     */
    private String getTransitionType() {
        String transitionType = TourMLManager.getInstance().getProperty(mStop, "gallery_transition");
        if (!TextUtils.isEmpty(transitionType)) return transitionType;

        transitionType = ThemeManager.getInstance().getPropertyString("theme_gallery_transition");

        return !TextUtils.isEmpty(transitionType)
                ? transitionType
                : "standard";
    }

    private boolean isSliderFadeEnabled() {
        String transition = getTransitionType();
        // Only the exact value slider_fade enables the fade slider and its tooltip.
        return "slider_fade".equals(transition);
    }

}
