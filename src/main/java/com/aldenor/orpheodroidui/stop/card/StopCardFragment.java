/*
 * Builds a scrollable stop card from the stop's TourML properties: an image gallery with an
 * optional video thumbnail page, a cartel of artwork fields, an HTML description, an audio
 * transcription and any number of stop lists. onCreateView inflates the layout, and onViewCreated
 * then moves the inherited gallery views into the card's media area and fills each section, hiding
 * any section whose property is absent. Gallery height is set after layout, in onResume and again
 * after each configuration change, by updateGalleryHeight. Clicks on gallery pages open video or
 * slideshow stops, and clicks on list items open the linked stop and pause this card's audio.
 */
package com.aldenor.orpheodroidui.stop.card;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.stop.audio.StopAudioComponent;
import com.aldenor.orpheodroidui.stop.audio.StopAudioFragment;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.quizz.code.ColorUtils;
import com.aldenor.orpheodroidui.utils.HTMLUtils;
import com.aldenor.orpheodroidui.utils.BrateriaWebClient;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter2;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Card screen that reuses the gallery views and audio component from StopAudioFragment but places
 * them in its own layout.
 */
public class StopCardFragment extends StopAudioFragment {

    /**
     * Inner root layout of the card; its height is the base for the gallery height, and its global
     * layout listeners trigger gallery resizing.
     */
    protected View rootView;
    protected ScrollView scrollView;
    protected ImageView imgGalleryBackground;
    /**
     * Container holding the gallery background and the moved gallery views; its height is what
     * updateGalleryHeight changes.
     */
    protected RelativeLayout stopAudioLayout;

    /**
     * Tour colour, or null when the tour has no "tour_color"; used for the separators and as the
     * last fallback for list backgrounds.
     */
    protected Integer tourColor;

    /**
     * Video asset of the stop; when non-null it adds one to the media count that decides whether
     * the gallery area is shown.
     */
    private Asset assetVideo;

    /**
     * True once the video thumbnail bitmap has been inserted as page 0, which shifts every image
     * page by one in the click handler.
     */
    private boolean videoThumbnailShown;

    /**
     * Kept so that a later configuration change can remove a listener that has not fired yet.
     */
    private ViewTreeObserver.OnGlobalLayoutListener configChangeLayoutListener;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// StopAudioFragment
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected StopAudioComponent makeAudioComponentInstance(IDataPersistence dataPersistence) {
        // Supplies the card-specific audio component that the superclass uses in place of its
        // default one.
        return new StopCardAudioComponent(dataPersistence);
    }

    @Override
    public int preferredScreenOrientation() {
        // Lets the screen rotate to any orientation the device sensor and user settings allow.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Fragment
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass is still called, but the view it returns is not used; the card's own
        // stop_card layout becomes the fragment view.
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.stop_card, container, false);
        // The field holds the inner root layout, not the inflated view returned below, so the
        // parameter named rootView in onViewCreated is a different view.
        rootView = root.findViewById(R.id.stop_card_root_layout);
        scrollView = root.findViewById(R.id.stop_card_scrollview);

        return root;
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        // Inside this method rootView is the parameter, so the lookups below search the whole
        // inflated view rather than the inner layout field.
        super.onViewCreated(rootView, savedInstanceState);

        tourColor = TourMLManager.getInstance().getColorProperty(mTour, "tour_color");

        scrollView.setScrollbarFadingEnabled(false);

        LinearLayout scrollLayout = rootView.findViewById(R.id.stop_card_scroll_layout);

        // An adapter that already exists is kept with its images; only when none exists is an
        // empty one created.
        if (imagePagerAdapter == null) {
            imagePagerAdapter = new ImagePagerAdapter2(new ArrayList<>());
        }

        // Gallery image scaling type
        String scalingType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");

        // The fullscreen flag forces crop scaling
        String deprecatedFullscreen = TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen");
        // The flag is compared ignoring case, so "TRUE" also forces crop and overrides any
        // gallery_image_scaling_type value.
        if (deprecatedFullscreen != null && deprecatedFullscreen.equalsIgnoreCase("true")) {
            scalingType = "crop";
        }

        // A null type leaves the adapter's current scaling type unchanged.
        if (scalingType != null) {
            imagePagerAdapter.setImageScalingType(scalingType);
        }

        // No single-fling listener on the gallery
        imagePagerAdapter.setOnSingleFlingListener(null);

        // Background image view
        imgGalleryBackground = new ImageView(rootView.getContext());
        imgGalleryBackground.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        imgGalleryBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);

        int defaultBgColor = Color.TRANSPARENT;
        // Theme background colour, transparent by default, shows behind the gallery wherever no
        // background image has been loaded.
        int bgColor = ThemeManager.getInstance().getColor("theme_gallery_bg_color", defaultBgColor);
        imgGalleryBackground.setBackgroundColor(bgColor);

        // The player slideshow background image takes priority; the gallery background image is
        // used only when it is missing.
        String bgUri = ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image");
        if (bgUri == null) {
            bgUri = ThemeManager.getInstance().getAssetUri("theme_gallery_bg_image");
        }

        if (bgUri != null) {
            // The source is looked up asynchronously; a null source leaves only the background
            // colour in place.
            dataPersistence.getSourceByUri(bgUri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source == null) {
                        return;
                    }
                    Picasso
                            .get()
                            .load(new File(source.getFilePath()))
                            .into(imgGalleryBackground);
                }
            });
        }

        stopAudioLayout = rootView.findViewById(R.id.stop_card_stop_audio_layout);

        // Move mViewPager, mIndicator, arrowsContainer and sliderFadeContainer from mLayout to
        // stopAudioLayout so they are drawn over imgGalleryBackground
        mLayout.removeView(mViewPager);
        mLayout.removeView(mIndicator);
        mLayout.removeView(arrowsContainer);
        mLayout.removeView(sliderFadeContainer);

        // Children are drawn in the order they are added, so the background goes first to sit
        // under the pager, indicator, arrows and fade overlay.
        stopAudioLayout.addView(imgGalleryBackground);
        stopAudioLayout.addView(mViewPager);
        stopAudioLayout.addView(mIndicator);
        stopAudioLayout.addView(arrowsContainer);
        stopAudioLayout.addView(sliderFadeContainer);

        switchImageRunning = true;

        // Video
        assetVideo = TourMLManager.getInstance().getAsset(mTour, mStop, "video_media");
        // With no video asset, the thumbnail is never looked up and videoThumbnailShown stays
        // false.
        if (assetVideo != null) {
            Asset assetVideoThumbnail = TourMLManager.getInstance().getAsset(mTour, mStop, "video_thumbnail");
            if (assetVideoThumbnail != null) {
                // The thumbnail loads asynchronously; a null bitmap leaves the gallery as it was,
                // with no video page.
                AssetPresenter.INSTANCE.loadBitmap(dataPersistence, rootView.getContext(), assetVideoThumbnail, bitmap -> {
                    if (bitmap == null){
                        return;
                    }

                    List<Bitmap> bitmaps = imagePagerAdapter.getBitmaps();
                    // Inserted at index 0 so the video becomes the first page; for example, two
                    // images plus the thumbnail make three pages, with the video on page 0.
                    bitmaps.add(0, bitmap);
                    videoThumbnailShown = true;
                    imagePagerAdapter.setBitmaps(bitmaps);
                    imagePagerAdapter.notifyDataSetChanged();

                    // The adapter is set on the pager again so that it and the indicator rebuild
                    // their pages with the inserted bitmap.
                    mViewPager.setAdapter(imagePagerAdapter);

                    mIndicator.setViewPager(mViewPager);

                    updateArrowsAndBubblesVisibility();
                });
            }
        }

        RelativeLayout mediaControllerLayout = rootView.findViewById(R.id.stop_card_mediacontroller);

        MediaController mMediaController = stopAudioComponent.getMediaController();
        // With a controller, it is anchored in the card and kept visible permanently; without one,
        // its placeholder layout is hidden.
        if (mMediaController != null) {
            mMediaController.setAnchorView(mediaControllerLayout);
            mMediaController.forceKeepDisplaying();
        } else {
            mediaControllerLayout.setVisibility(View.GONE);
        }

        // The video counts as media even before its thumbnail loads; for example, 0 images and a
        // video give 1, so the area stays visible.
        int media = images.size() + (assetVideo == null ? 0 : 1);
        int mediaVisibility = media > 0 ? View.VISIBLE : View.GONE;
        stopAudioLayout.setVisibility(mediaVisibility);

        // One listener serves every page; the current pager item decides whether the video or the
        // slideshow opens.
        imagePagerAdapter.setOnClickListener(view -> {
            int currentItem = mViewPager.getCurrentItem();

            // Video
            if (videoThumbnailShown && currentItem == 0) {
                Intent intent = StopFactory.stopActivityIntent(getActivity(), mStop, "Poi VIDEO");
                intent.putExtra("EXTRA_DISABLE_CHAINING", true);
                startActivity(intent);
            } else {
                // The slideshow gets the opposite scaling: "fit" here becomes "crop" there, and
                // any other value, including null, becomes "fit".
                String imageScaling = "fit".equalsIgnoreCase(imagePagerAdapter.getImageScalingType()) ? "crop" : "fit";

                Intent intent = StopFactory.stopActivityIntent(getActivity(), mStop, "Poi SLIDESHOW");
                // The video page is removed from the index; for example, page 2 with the thumbnail
                // shown opens slideshow position 1.
                intent.putExtra("position", videoThumbnailShown ? currentItem - 1 : currentItem);
                intent.putExtra("EXTRA_OVERRIDE_IMAGE_SCALING_TYPE", imageScaling);
                intent.putExtra("stack", true);
                intent.putExtra("EXTRA_STOP_PAUSE_AUDIO", false);
                intent.putExtra("EXTRA_NOT_VISITED", true);
                intent.putExtra("EXTRA_DISABLE_CHAINING", true);
                startActivity(intent);
            }
        });

        if (mIndicator != null) {
            mIndicator.setBackgroundColor(Color.TRANSPARENT);
        }

        // Cartel
        Integer cartelTextColor = TourMLManager.getInstance().getColorProperty(mStop, "cartel_text_color");
        // Cartel text defaults to black when the stop defines no colour.
        if (cartelTextColor == null) {
            cartelTextColor = Color.BLACK;
        }

        LinearLayout cartelLayout = rootView.findViewById(R.id.stop_card_cartel);

        BrateriaTextView titleTextView = rootView.findViewById(R.id.stop_card_cartel_title);
        BrateriaTextView authorTextView = rootView.findViewById(R.id.stop_card_cartel_author);
        BrateriaTextView authorInfosTextView = rootView.findViewById(R.id.stop_card_cartel_author_infos);
        BrateriaTextView dateTextView = rootView.findViewById(R.id.stop_card_cartel_date);
        BrateriaTextView techniquesTextView = rootView.findViewById(R.id.stop_card_cartel_techniques);
        BrateriaTextView dimensionsTextView = rootView.findViewById(R.id.stop_card_cartel_dimensions);
        BrateriaTextView copyrightTextView = rootView.findViewById(R.id.stop_card_cartel_copyright);

        titleTextView.setTextColor(cartelTextColor);
        authorTextView.setTextColor(cartelTextColor);
        authorInfosTextView.setTextColor(cartelTextColor);
        dateTextView.setTextColor(cartelTextColor);
        techniquesTextView.setTextColor(cartelTextColor);
        dimensionsTextView.setTextColor(cartelTextColor);
        copyrightTextView.setTextColor(cartelTextColor);

        titleTextView.setTextSize(FontSize.H6);
        authorTextView.setTextSize(FontSize.H6);
        authorInfosTextView.setTextSize(FontSize.H6);
        dateTextView.setTextSize(FontSize.H6);
        techniquesTextView.setTextSize(FontSize.subtitle1);
        dimensionsTextView.setTextSize(FontSize.subtitle2);
        copyrightTextView.setTextSize(FontSize.caption);

        RelativeLayout separator1 = rootView.findViewById(R.id.stop_card_cartel_separator);
        RelativeLayout separator2 = rootView.findViewById(R.id.stop_card_description_separator);
        RelativeLayout separator3 = rootView.findViewById(R.id.stop_card_audio_transcription_separator);

        // Separator view
        if (tourColor != null) {
            separator1.setBackgroundColor(tourColor);
            separator2.setBackgroundColor(tourColor);
            separator3.setBackgroundColor(tourColor);
        }

        // Each field is shown only if its property exists, and its value is parsed as HTML; see
        // updateTextViewProperty.
        updateTextViewProperty(titleTextView, "cartel_title");
        updateTextViewProperty(authorTextView, "cartel_author");
        updateTextViewProperty(authorInfosTextView, "cartel_author_infos");
        updateTextViewProperty(dateTextView, "cartel_date");
        updateTextViewProperty(techniquesTextView, "cartel_techniques");
        updateTextViewProperty(dimensionsTextView, "cartel_dimensions");
        updateTextViewProperty(copyrightTextView, "cartel_copyright");

        // Background color
        Integer bg_color = TourMLManager.getInstance().getColorProperty(mStop, "poi_bg_color");
        // With no colour, the scroll view keeps the background colour from the layout.
        if (bg_color != null) {
            scrollView.setBackgroundColor(bg_color);
        }

        // Description
        WebView descriptionWebView = rootView.findViewById(R.id.stop_card_description);
        String description = TourMLManager.getInstance().getProperty(mStop, "html");
        // A stop with no "html" property hides the description view.
        if (description == null) {
            descriptionWebView.setVisibility(View.GONE);
        } else {
            description = HTMLUtils.embedHTML(rootView.getContext(), description);
            if (BrateriaApplication.isDebugFontEnabled) {
                description = FontSize.body1.toString();
            }
            descriptionWebView.setWebViewClient(new BrateriaWebClient(true, false));
            descriptionWebView.getSettings().setBuiltInZoomControls(false);
            descriptionWebView.setBackgroundColor(Color.TRANSPARENT);

            // The asset base URL makes relative references in the HTML resolve against the app's
            // bundled assets.
            descriptionWebView.loadDataWithBaseURL("file:///android_asset/", ColorUtils.colorizeHtml(description), "text/html", "utf-8", null);
        }

        // Audio transcription
        WebView transcriptionWebView = rootView.findViewById(R.id.stop_card_audio_transcription);
        String audioDesc = this.stopAudioComponent.getDescription();
        // The transcription is hidden when the theme puts its button in the media controller, or
        // when the audio description is null or empty.
        if (ThemeManager.getInstance().isProperty("theme_card_display_audiotranscription_button_in_mediacontroller") ||
                TextUtils.isEmpty(audioDesc)) {
            transcriptionWebView.setVisibility(View.GONE);
        } else {
            transcriptionWebView.getSettings().setBuiltInZoomControls(false);
            transcriptionWebView.setBackgroundColor(Color.TRANSPARENT);
            audioDesc = ColorUtils.colorizeHtml(audioDesc);
            transcriptionWebView.loadDataWithBaseURL("file:///android_asset/", audioDesc, "text/html", "utf-8", null);
        }


        // List
        List<Asset> listAssets = TourMLManager.getInstance().getAssets(mTour, mStop, "list");
        // One list block is created per "list" asset, and its index selects the per-list
        // card_listN_* properties.
        for (int index = 0; index < listAssets.size(); index++) {
            scrollLayout.addView(createList(listAssets.get(index), index));
        }

        // The lookup uses the same seven cartel keys that were applied above; a null result hides
        // the whole cartel block.
        String cartelProperty = TourMLManager.getInstance().getProperty(mStop, Arrays.asList(
                "cartel_title",
                "cartel_author",
                "cartel_author_infos",
                "cartel_date",
                "cartel_techniques",
                "cartel_dimensions",
                "cartel_copyright"));
        if (cartelProperty == null) {
            cartelLayout.setVisibility(View.GONE);
        }

        // The description separator is hidden in every case.
        separator2.setVisibility(View.GONE);

        // The cartel separator stays only when a cartel exists and at least one of the description
        // or transcription views is shown.
        if (cartelProperty == null
                || (descriptionWebView.getVisibility() == View.GONE && transcriptionWebView.getVisibility() == View.GONE)) {
            separator1.setVisibility(View.GONE);
        }
        // The transcription separator stays only when both the description and the transcription
        // are shown.
        if (transcriptionWebView.getVisibility() == View.GONE || descriptionWebView.getVisibility() == View.GONE) {
            separator3.setVisibility(View.GONE);
        }

        // The action bar menu is set up only when a listener and its action bar are both
        // available.
        if (stopActivityListener != null && stopActivityListener.getBrateriaActionBar() != null) {
            stopActivityListener.getBrateriaActionBar().initMenuPlus(TourMLManager.getInstance().getCurrentApplication(), mTour, mStop);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener removes itself on its first call, so the gallery is resized once per
        // resume, after layout has given rootView its real size.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateGalleryHeight();
            }

        });

        // Analytics
        String screenName = getResources().getString(R.string.analytics_screen_poi_card);
        AnalyticsManager.sendScreenView(rootView.getContext(), screenName, getClass().getSimpleName());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Read before the new configuration is laid out, so these are the sizes from before the
        // change.
        final int oldHeight = rootView.getHeight();
        final int oldWidth = rootView.getWidth();

        // A listener still waiting from an earlier change is replaced, so they do not pile up.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(configChangeLayoutListener);
        configChangeLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits until height or width differs from the pre-change values, then resizes
                // the gallery once and removes itself.
                if (rootView.getHeight() != oldHeight || rootView.getWidth() != oldWidth) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateGalleryHeight();
                }
            }

        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(configChangeLayoutListener);

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /// Private methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateTextViewProperty(TextView view, String property) {
        // A missing property hides the view; a present one is shown again, so a reused view never
        // stays hidden wrongly.
        String text = TourMLManager.getInstance().getProperty(mStop, property);
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(Html.fromHtml(text));
            view.setVisibility(View.VISIBLE);
        }
    }

    protected LinearLayout createList(Asset asset, int index) {
        // List numbering in property keys starts at 1; for example, index 0 reads
        // "card_list1_text_color".
        int listId = index + 1;

        List<Stop> stops = new ArrayList<>();
        String listTitle = null;

        // If several list_title entries exist, the last one is used; poi_ref ids keep their order
        // and duplicates, and ids that resolve to no stop are skipped.
        for (Property prop : asset.getPropertySet().getList()) {
            if (prop.getName().equalsIgnoreCase("list_title")) {
                listTitle = prop.getProperty();
                continue;
            }
            if (prop.getName().equalsIgnoreCase("poi_ref")) {
                Stop stop = TourMLManager.getInstance().getStopById(mTour, prop.getProperty());
                if (stop != null) {
                    stops.add(stop);
                }
            }
        }

        Integer listTextColor;
        // Text colour order: the stop's per-list colour, then the two theme list item keys in
        // turn, then white.
        Integer _listTextColor = TourMLManager.getInstance().getColorProperty(mStop, "card_list" + listId + "_text_color");
        if (_listTextColor != null) {
            listTextColor = _listTextColor;
        } else if (ThemeManager.getInstance().getProperty("theme_list_item_text_color") != null) {
            listTextColor = ThemeManager.getInstance().getProperty("theme_list_item_text_color");
        } else if (ThemeManager.getInstance().getProperty("theme_listitem_text_color") != null) {
            listTextColor = ThemeManager.getInstance().getProperty("theme_listitem_text_color");
        } else {
            listTextColor = Color.WHITE;
        }

        Integer listBgColor;
        // Background colour uses the same order, but ends with the tour colour, or transparent
        // when there is none.
        Integer _listBgColor = TourMLManager.getInstance().getColorProperty(mStop, "card_list" + listId + "_bg_color");
        if (_listBgColor != null) {
            listBgColor = _listBgColor;
        } else if (ThemeManager.getInstance().getProperty("theme_list_item_bg_color") != null) {
            listBgColor = ThemeManager.getInstance().getProperty("theme_list_item_bg_color");
        } else if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) {
            listBgColor = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
        } else {
            listBgColor = tourColor != null ? tourColor : Color.TRANSPARENT;
        }

        String alignmentStr = TourMLManager.getInstance().getProperty(mStop, "card_list" + listId + "_text_alignment");
        int alignment = View.TEXT_ALIGNMENT_TEXT_START;

        // Only the exact lowercase values "right" and "center" change the alignment; any other
        // value, including null, keeps text-start.
        if ("right".equals(alignmentStr))
            alignment = View.TEXT_ALIGNMENT_TEXT_END;
        else if ("center".equals(alignmentStr))
            alignment = View.TEXT_ALIGNMENT_CENTER;

        Integer titleBgColor = TourMLManager.getInstance().getColorProperty(mStop, "card_list" + listId + "_title_bg_color");
        if (titleBgColor == null) {
            titleBgColor = Color.TRANSPARENT;
        }

        ListThumbnailFormat thumbnailType = null;

        // Enum.valueOf throws IllegalArgumentException for a name that matches no
        // ListThumbnailFormat constant; null here leaves the type null.
        if (null != ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type")) {
            thumbnailType = ListThumbnailFormat.valueOf(ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type"));
        }

        String _nThumbnailType = TourMLManager.getInstance().getProperty(mStop, "card_list" + listId + "_thumbnail_type");
        // A per-list stop setting overrides the theme thumbnail type.
        if (_nThumbnailType != null)
            thumbnailType = ListThumbnailFormat.valueOf(_nThumbnailType);

        // Inflated without a parent; the caller adds the returned layout to the scroll layout.
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.stop_card_list, null, false);
        LinearLayout listLayout = linearLayout.findViewById(R.id.stop_card_list_layout);

        BrateriaTextView listTitleTextView = linearLayout.findViewById(R.id.stop_card_list_title);
        listTitleTextView.setTextSize(FontSize.H6);
        listTitleTextView.setTextColor(listTextColor);

        // A null or empty title hides the title view, so no empty coloured strip is shown.
        if (listTitle != null && !listTitle.isEmpty()) {
            listTitleTextView.setText(listTitle);
            listTitleTextView.setBackgroundColor(titleBgColor);
        } else {
            listTitleTextView.setVisibility(View.GONE);
        }

        // A list with no resolved stops is still returned, but hidden, so the caller adds it
        // regardless.
        if (stops.isEmpty()) {
            linearLayout.setVisibility(View.GONE);
            return linearLayout;
        }

        for (int i = 0; i < stops.size(); i++) {
            Stop stop = stops.get(i);
            View view = getListItemView(stop, listLayout, thumbnailType, listBgColor, listTextColor, alignment);
            if (view != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Every item except the last gets a bottom margin of the divider height to act as
                // a gap between items.
                if (i < stops.size() - 1) {
                    params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.list_item_divider_height));
                }
                listLayout.addView(view, params);
            }
        }

        return linearLayout;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /// Protected methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected void updateGalleryHeight() {
        // Whether a single-item gallery sizes itself to its image is a boolean resource, so it can
        // differ between resource configurations.
        updateGalleryHeight(getResources().getBoolean(R.bool.card_adjust_gallery_height_if_one_item));
    }

    protected void updateGalleryHeight(boolean adjust_gallery_height_if_one_item) {
        float height;

        // The item count comes from the adapter, so a video thumbnail page counts toward it like
        // an image.
        boolean one_item = imagePagerAdapter.getItemCount() == 1;
        String imageScalingType = imagePagerAdapter.getImageScalingType();
        if (imageScalingType == null) {
            imageScalingType = "";
        }

        // Matching ignores case, and a null scaling type becomes "" so this comparison cannot fail
        // on null.
        if (one_item && adjust_gallery_height_if_one_item && imageScalingType.equalsIgnoreCase("fit")) {
            float mediaHeight = imagePagerAdapter.getBitmaps().get(0).getHeight();
            float mediaWidth = imagePagerAdapter.getBitmaps().get(0).getWidth();
            // Aspect-ratio height; for example, an 800-wide, 600-high bitmap in a 1080-pixel-wide
            // area gives 0.75 × 1080 = 810 pixels.
            float ratio = mediaHeight / mediaWidth;
            ViewGroup.LayoutParams params = stopAudioLayout.getLayoutParams();
            params.height = (int) (ratio * stopAudioLayout.getWidth());
            stopAudioLayout.setLayoutParams(params);
        } else {
            // The integer resource is a percentage of the root height; for example, 40 with a
            // 2000-pixel root gives 0.4 × 2000 = 800 pixels.
            height = (float)getResources().getInteger(R.integer.poi_card_gallery_height_ratio);
            height /= 100;
            ViewGroup.LayoutParams params = stopAudioLayout.getLayoutParams();
            params.height = (int) (height * rootView.getHeight());
            stopAudioLayout.setLayoutParams(params);
       }

        // Returns to the top so the resized gallery is in view after the height change.
        scrollView.scrollTo(0,0);
    }

    protected View getListItemView(Stop stop, LinearLayout parent, ListThumbnailFormat thumbnailType, int bg_color, int mTextColor, int alignment) {
        BaseItemViewHolder holderView;

        // Only LeftAlign selects the left-aligned holder; any other type, including null, gets the
        // full-thumbnail holder.
        if (thumbnailType == ListThumbnailFormat.LeftAlign) {
            holderView = CardLeftAlignThumbnailViewHolder.Companion.instance(parent);
        } else {
            holderView = CardFullThumbnailViewHolder.Companion.instance(parent);
        }
        holderView.initWith(false, false, bg_color, mTextColor, thumbnailType, alignment, 3.43);
        // Binding happens after initWith, so the colours, thumbnail type and alignment are in
        // place when the stop's data is filled in.
        holderView.updateUi(stop, dataPersistence);
        // Each item click goes to onListItemClicked with the stop bound to that item.
        holderView.setOnClickListener(this::onListItemClicked);

        return holderView.itemView;
    }

    protected void onListItemClicked(Stop stop) {
        // The audio is paused only when the fragment is still attached and StopLauncher reports
        // that the stop opened.
        if (getActivity() == null || !StopLauncher.openStop(getActivity(), stop)) {
            return;
        }

        stopAudioComponent.pause();
    }
}
