/*
 * Shows a stop's images in a swipeable pager, with an optional sliding description panel,
 * indicator bubbles, arrows and a skip/next button. Its settings come from stop properties in
 * TourMLManager, with theme values from ThemeManager as fallbacks. onViewCreated reads the button
 * and legend flags, loadData sets an empty adapter, and downloadStopSlideShowAssets then puts each
 * decoded bitmap into the inherited images list and reruns initSlideShow on the UI thread to
 * refill the pager. Each page change goes through onSlideChanged, which updates the description,
 * the arrow states and the button label, and onDestroy recycles the bitmaps.
 */
package com.aldenor.orpheodroidui.stop.slideshow;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager2.widget.ViewPager2;

import com.aldenor.orpheodroidcontroller.Image;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopGalleryFragment;
import com.aldenor.orpheodroidui.stop.audio.ViewPager2PageTransformer;
import com.aldenor.orpheodroidui.stop.quizz.code.ColorUtils;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter2;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as the panel listener in onViewCreated so it can flip the handle image and
 * reset the scroll when the legend panel opens or closes.
 */
public class StopSlideShowFragment extends StopGalleryFragment implements SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Argument key for a scaling type that, when present, wins over every stop property in
     * loadData.
     */
    public static final String EXTRA_OVERRIDE_IMAGE_SCALING_TYPE = "EXTRA_OVERRIDE_IMAGE_SCALING_TYPE";
    /**
     * Argument key for the page to open on; it defaults to 0 and is applied only the first time
     * the adapter is filled.
     */
    public static final String EXTRA_POSITION = "position";

    /**
     * When set, the skip button advances one slide instead of closing, until the last image is
     * reached.
     */
    private final static String PROPERTY_SKIP_GOES_NEXT = "gallery_skip_goes_next";
    private final static String PROPERTY_DISABLE_INSTRUCTION_IMAGE = "gallery_disable_slide_instruction_image";
    /**
     * Either this property or the next-button property turns the button on, since they are
     * combined with OR in onViewCreated.
     */
    private final static String PROPERTY_GALLERY_DISPLAY_SKIP_BUTTON = "gallery_display_skip_button";
    private final static String PROPERTY_GALLERY_DISPLAY_NEXT_BUTTON = "gallery_display_next_button";
    /**
     * When set, the legend stays collapsed at the description's height and taps on a slide no
     * longer toggle it.
     */
    private final static String PROPERTY_GALLERY_LOCK_LEGEND = "gallery_lock_legend";

    private final Logger LOG = LoggerFactory.getLogger(StopSlideShowFragment.class);

    /* Image scaling type */
    protected String overrideImageScalingType;

    /*views*/
    private ImageView mBackground;
    private ViewPager2 mViewPager;
    private CircleIndicator3 mIndicator;
    private ImageView arrowLeft;
    private ImageView arrowRight;
    private BrateriaTextView btnSkipNext;
    ImagePagerAdapter2 imagePagerAdapter;
    /**
     * The default of true is always overwritten in loadData by the theme property, which a stop
     * property can then only force back to true.
     */
    protected boolean displayBubbles = true;
    protected boolean displayArrows = false;
    protected boolean shouldLockLegend = false;
    /*Skip button*/
    protected boolean displayNextButton = false;
    protected boolean skipGoesNext = false;
    /*Instruction image*/
    private ImageView imgInstructionSlideWithin;

    /**
     * Read from the arguments in onCreate and used once, by initSlideShow on its first fill.
     */
    protected int startPosition = 0;

    /**
     * Listener for changes in the pager
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        /**
         * This method will be invoked when a new page becomes selected.
         *
         * @param position Position index of the new selected page.
         */
        @Override
        public void onPageSelected(int position) {
            LOG.debug("onPageSelected position " + position);
            // Routes every page selection through the same update path used for the initial page.
            onSlideChanged(position);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without arguments both fields keep their defaults, so the scaling falls back to stop
        // properties and the pager starts at 0.
        if (getArguments() != null) {
            overrideImageScalingType = getArguments().getString(EXTRA_OVERRIDE_IMAGE_SCALING_TYPE);
            // start position passed in the arguments
            startPosition = getArguments().getInt(EXTRA_POSITION,0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views here, including the inherited sliding-panel fields, which must be set
        // before loadData and the panel state updates use them.
        View v = inflater.inflate(R.layout.stop_slideshow, container, false);

        /* Initialize background */
        mBackground = (ImageView) v.findViewById(R.id.stop_slideshow_background_imageview);

        /* Initialize ViewPager */
        mViewPager = (ViewPager2) v.findViewById(R.id.stop_slideshow_viewpager);

        /* Initialize ViewPager Indicator */
        mIndicator = (CircleIndicator3) v.findViewById(R.id.stop_slideshow_indicator);

        slidingContentDescription = v.findViewById(R.id.stop_slideshow_sliding_content_textview);
        slidingContentDescription.setTextSize(FontSize.subtitle1);

        slidingUpPanelLayout = (SlidingUpPanelLayout) v.findViewById(R.id.stop_slideshow_sliding_panel);
        slidingContent = (RelativeLayout) v.findViewById(R.id.stop_slideshow_sliding_content);

        slidingContentImage = v.findViewById(R.id.stop_slideshow_sliding_content_image);
        slidingContentScrollView = v.findViewById(R.id.stop_slideshow_sliding_content_scroll_view);

        arrowLeft = v.findViewById(R.id.stop_slideshow_arrow_left);
        arrowRight = v.findViewById(R.id.stop_slideshow_arrow_right);
        btnSkipNext = v.findViewById(R.id.stop_slideshow_btn_skip);
        imgInstructionSlideWithin = v.findViewById(R.id.stop_slideshow_img_instruction_slide_within);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flags are read before loadData and initSkipNextButton because both of those, and
        // onSlideChanged, depend on them.
        boolean displaySkipButton = TourMLManager.getInstance().isProperty(mStop, PROPERTY_GALLERY_DISPLAY_SKIP_BUTTON);
        skipGoesNext = TourMLManager.getInstance().isProperty(mStop, PROPERTY_SKIP_GOES_NEXT);
        displayNextButton = displaySkipButton || TourMLManager.getInstance().isProperty(mStop, PROPERTY_GALLERY_DISPLAY_NEXT_BUTTON);
        shouldLockLegend = TourMLManager.getInstance().isProperty(mStop, PROPERTY_GALLERY_LOCK_LEGEND);

        // Needs the views bound in onCreateView and the flags above; it sets an empty adapter that
        // the downloads fill later.
        loadData();

        slidingUpPanelLayout.setOverlayed(true);
        slidingUpPanelLayout.setScrollableView(slidingContentScrollView);
        slidingUpPanelLayout.setScrollableViewHelper(new ScrollableViewHelper());
        slidingUpPanelLayout.addPanelSlideListener(this);

        // The arrows move one page either way, and onSlideChanged disables the left arrow on the
        // first page and the right arrow on the last.
        arrowLeft.setOnClickListener(view1 -> mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1));
        arrowRight.setOnClickListener(view12 -> mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1));
        mViewPager.registerOnPageChangeCallback(pageChangeCallback);

        // Called directly so the description, arrows and button label match page 0 before any
        // swipe happens.
        onSlideChanged(0);

        initSkipNextButton();
        // Started last so that every view and the adapter exist before a download callback can
        // call initSlideShow.
        downloadStopSlideShowAssets();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips the screen report when the fragment is detached, because getResources would need a
        // context.
        if (getContext() != null) {
            String screen_name = getResources().getString(R.string.analytics_screen_poi_slideshow);
            AnalyticsManager.sendScreenView(getContext(), screen_name, this.getClass().getSimpleName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycle bitmap in memory
        if (images != null) {
            // Recycles the bitmaps shared with the adapter, so nothing may draw them after this
            // point.
            for (Image img : images) {
                if (img.bitmap != null) {
                    img.bitmap.recycle();
                }
            }
        }
    }

    @Override
    protected void updateSlidingUpPanelState(SlidingUpPanelLayout.PanelState state, boolean animated) {
        // With a locked legend, the requested state and animation are ignored and the panel is
        // pinned collapsed at exactly the description's current height.
        if (shouldLockLegend) {
            slidingUpPanelLayout.setPanelHeight(slidingContentDescription.getHeight());
            super.updateSlidingUpPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED, false);
        } else {
            super.updateSlidingUpPanelState(state, animated);
        }
    }

    private String getTransitionType() {
        // A non-empty stop property wins; otherwise the theme transition is used.
        String transitionType = TourMLManager.getInstance().getProperty(mStop, "gallery_transition");
        if (!TextUtils.isEmpty(transitionType)) {
            return transitionType;
        } else {
            return ThemeManager.getInstance().getPropertyString("theme_gallery_transition");
        }
    }

    protected void loadData() {

        /* Load background image */
        String bgImageUri = ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image");
        // The slideshow-specific theme image comes first, then the general gallery image; with
        // neither, no background image is loaded.
        if (bgImageUri == null) {
            bgImageUri = ThemeManager.getInstance().getAssetUri("theme_gallery_bg_image");
        }

        if (bgImageUri != null) {
            AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, bgImageUri, mBackground);
        }

        /*update the color of the sliding panel*/
        Integer slidingPanelBgColor = ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color");
        if (slidingPanelBgColor != null) {
            slidingContent.setBackgroundColor(slidingPanelBgColor);
        }

        // Order of precedence is stop color, then theme color, then 0, which is fully transparent.
        Integer bgColor = TourMLManager.getInstance().getColorProperty(mStop, "gallery_bg_color");
        if (bgColor == null) {
            bgColor = ThemeManager.getInstance().getColor("theme_gallery_bg_color", 0);
        }
        mBackground.setBackgroundColor(bgColor);

        Integer textColor = ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color");
        if (textColor != null) {
            slidingContentDescription.setTextColor(textColor);
            slidingContentImage.setColorFilter(textColor);
        }

		/* Retrieve display indicator property */
        displayBubbles = ThemeManager.getInstance().isProperty("gallery_display_bubbles");
        // A stop property can only turn bubbles on; when the theme enables them, no stop property
        // turns them off.
        if (TourMLManager.getInstance().isProperty(mStop, "gallery_display_bubbles")) {
            displayBubbles = true;
        }

        displayArrows = ThemeManager.getInstance().isProperty("gallery_display_arrows");
        if (TourMLManager.getInstance().isProperty(mStop, "gallery_display_arrows")) {
            displayArrows = true;
        }

        /* Load images */
        images = TourMLManager.getInstance().getImages(mTour, mStop);

        // Starts with no bitmaps so the pager is empty until initSlideShow supplies them; a tap on
        // a slide toggles the legend.
        imagePagerAdapter = new ImagePagerAdapter2(new ArrayList<>(), view -> onSlideClicked());

        String imageScalingType = overrideImageScalingType;

        // Order of precedence: the argument override, then gallery_image_scaling_type, then "crop"
        // when gallery_display_image_fullscreen is true, else "fit". For example, with no
        // override, no scaling property and fullscreen set to true, the type is "crop".
        if (imageScalingType == null) {
            if (TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type") != null) {
                imageScalingType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");
            } else if (TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen") != null && TourMLManager.getInstance().isProperty(mStop, "gallery_display_image_fullscreen")) {
                imageScalingType = "crop";
            } else {
                imageScalingType = "fit";
            }
        }

        imagePagerAdapter.setImageScalingType(imageScalingType);

        Integer duration = ThemeManager.getInstance().getProperty("theme_gallery_transition_duration");
        if (duration == null) {
            duration = 500;
        }

        String transType = getTransitionType();
        ViewPager2PageTransformer pager2PageTransformer = new ViewPager2PageTransformer(transType);
        mViewPager.setPageTransformer(pager2PageTransformer);

        // The transformer is set before the adapter, so the first pages already use the chosen
        // transition.
        mViewPager.setAdapter(imagePagerAdapter);
    }

    protected void downloadStopSlideShowAssets() {
        DownloadManager.getInstance().downloadStopAssets(getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(final DownloadAsset downloadAsset) {
                // Only assets whose reference has the "image" usage are handled, and only their
                // first source is loaded.
                if (downloadAsset.getAssetRef() != null && "image".equals(downloadAsset.getAssetRef().getUsage())) {
                    if (downloadAsset.hasSources() && downloadAsset.getAsset().getSourceList().get(0) != null) {
                        dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB source) {
                                if (source != null) {
                                    // Decodes the file from the persisted source; if decoding
                                    // yields null, the slide keeps its empty slot.
                                    Bitmap bitmap = ImageFactory.createBitmapFromFilePath(getContext(), source.getFilePath());
                                    if (bitmap != null) {
                                        // Search image with this asset
                                        for (Image img : images) {
                                            // Matches by asset id against every image, so
                                            // duplicate ids all receive the same bitmap.
                                            if (downloadAsset.getAsset().getId().equals(img.id)) {
                                                img.bitmap = bitmap;
                                            }
                                        }

                                        // Update slide show
                                        if (getActivity() != null) {
                                            // Refills the whole pager after each decoded image, on
                                            // the UI thread because it changes views; if the
                                            // fragment is detached, the bitmap is stored but the
                                            // pager is not refilled.
                                            getActivity().runOnUiThread(StopSlideShowFragment.this::initSlideShow);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    protected void initSlideShow() {
        // Set images to slide show
        List<Bitmap> bitmaps = new ArrayList<>();
        // Captured before setBitmaps so that only the first refill moves the pager to
        // startPosition.
        boolean firstFill = imagePagerAdapter.getItemCount() == 0;
        for (Image img : images) {
            // Images that are not yet downloaded add null entries, which keeps the pager positions
            // aligned with the indices of images.
            bitmaps.add(img.bitmap);
        }
        imagePagerAdapter.setBitmaps(bitmaps);
        imagePagerAdapter.notifyDataSetChanged();

        // With zero or one image the indicator is hidden rather than bound to the pager.
        if (images.size() > 1 && displayBubbles) {
            mIndicator.setViewPager(mViewPager);
        } else {
            mIndicator.setVisibility(View.INVISIBLE);
        }

        if (images.size() > 1 && displayArrows) {
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.VISIBLE);
        } else {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        }

        // The start position is applied only when the adapter is first filled, so later downloaded
        // images keep the slide the user is on.
        if (firstFill) {
            mViewPager.setCurrentItem(startPosition);
        }

        // The instruction image is shown or hidden again on each refill.
        if (shouldDisplaySlideInstructionImage()) {
            this.imgInstructionSlideWithin.setVisibility(View.VISIBLE);
        } else {
            this.imgInstructionSlideWithin.setVisibility(View.GONE);
        }
    }

    protected void onSlideChanged(int position) {
        // updateDescription is inherited and shows the legend for this position.
        updateDescription(position);

        if (arrowLeft != null && arrowRight != null) {
            // For example, with 3 images on page 0 the left arrow is disabled and the right one
            // enabled, and on page 2 the right arrow is disabled.
            arrowLeft.setEnabled(position != 0);
            arrowRight.setEnabled(!isLastImage());
        }

        updateNextButtonTextIfNeeded();
    }

    /**
     * Toggle the display of the slide description
     */
    protected void onSlideClicked() {
        // A locked legend must stay visible, so taps are ignored.
        if (shouldLockLegend) return;

        if (slidingContent.getVisibility() == View.INVISIBLE) {
            slidingContent.setVisibility(View.VISIBLE);
        } else {
            slidingContent.setVisibility(View.INVISIBLE);
        }
    }

    protected boolean shouldDisplaySlideInstructionImage() {
        // Shown only with exactly one image, when the resource flag allows it and the stop has not
        // disabled it.
        boolean onlyOneItem = images.size() == 1;
        boolean displayWhenOneItem = getResources().getBoolean(R.bool.gallery_display_instruction_when_one_item);
        boolean disableProperty = TourMLManager.getInstance().isProperty(mStop, PROPERTY_DISABLE_INSTRUCTION_IMAGE);
        return onlyOneItem && displayWhenOneItem && !disableProperty;
    }

    protected void initSkipNextButton() {
        // When hidden, no colors, label or click listener are set, and
        // updateNextButtonTextIfNeeded also returns early.
        if (displayNextButton == false) {
            this.btnSkipNext.setVisibility(View.GONE);
            return;
        }
        updateNextButtonTextIfNeeded();
        // Stop colors win over the theme, and the grey defaults apply only when the theme has no
        // value either.
        Integer fgColor = TourMLManager.getInstance().getColorProperty(mStop, "gallery_next_button_foregroud_color");
        if (fgColor == null) {
            fgColor = ThemeManager.getInstance().getColor("theme_gallery_skip_btn_txt_color", Color.rgb(117, 117, 117));
        }

        Integer bgColor = TourMLManager.getInstance().getColorProperty(mStop, "gallery_next_button_backgroud_color");
        if (bgColor == null) {
            bgColor = ThemeManager.getInstance().getColor("theme_gallery_skip_btn_color", Color.rgb(250, 250, 250));
        }

        // Set background
        ColorUtils.setBackgroundColor(this.btnSkipNext, bgColor);
        // Set foreground
        this.btnSkipNext.setTextColor(fgColor);

        this.btnSkipNext.setOnClickListener(this::onSkipNextClicked);
    }

    protected void updateNextButtonTextIfNeeded() {
        if (displayNextButton == false) {
            return;
        }
        // On the last image the button shows the stop's skip label, or the translated close text
        // when that label is empty; on any other image it shows the translated next text.
        if (isLastImage()) {
            String skipButtonLabel = TourMLManager.getInstance().getProperty(mStop, "gallery_skip_button_text");
            if (TextUtils.isEmpty(skipButtonLabel)) {
                skipButtonLabel = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "poi_slideshow_close");
            }
            this.btnSkipNext.setText(skipButtonLabel);
        } else {
            this.btnSkipNext.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "poi_slideshow_next"));
        }
    }

    protected void onSkipNextClicked(View v) {
        // Advances by reusing the right arrow's click handler while a later image exists.
        if (skipGoesNext && isLastImage() == false) {
            arrowRight.callOnClick();
            return;
        }
        String openPoiOnClose = TourMLManager.getInstance().getProperty(mStop, "gallery_open_poi_on_close");
        // When the stop names another stop by id and it resolves, that stop is opened before this
        // one may be finished.
        Stop stop = TourMLManager.getInstance().getStopById(mTour, openPoiOnClose);
        if (stop != null) {
            if (getActivity() != null)
                startActivity(StopFactory.stopActivityIntent(getActivity(), stop));
        }
        boolean needToFinishActivityOnSkip = getResources().getBoolean(R.bool.gallery_skip_button_finish_activity);
        boolean disableClosePoiOnSkip = TourMLManager.getInstance().isProperty(mStop, "gallery_disable_close_poi_on_skip");
        // Finishes only when the resource flag asks for it and the stop does not disable it; both
        // checks apply even after another stop was opened.
        if (needToFinishActivityOnSkip && !disableClosePoiOnSkip) {
            finishActivity();
        }
    }

    private boolean isLastImage() {
        // With no images, size - 1 is -1, which never equals a current item of 0 or more, so this
        // returns false.
        return mViewPager.getCurrentItem() == images.size() - 1;
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        // Reads the layout's current state rather than newState, flipping the handle image when
        // expanded.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingContentImage.setRotation(180);
        } else if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingContentImage.setRotation(0);
            // Resets the description scroll so the next expand starts at the top.
            slidingContentScrollView.scrollTo(0, 0);
        }
    }

    @Override
    public void clear() {
        //not implemented
    }

    @Override
    public void refresh() {
        //not implemented
    }

    @Override
    public void resume() {
        //not implemented
    }

    @Override
    public void pause() {
        //not implemented
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // do nothing
    }
}
