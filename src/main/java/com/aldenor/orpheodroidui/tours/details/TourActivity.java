/*
 * Shows a tour's details: a swipeable image gallery with a per-image description, the title with
 * duration or distance, a state button tinted with the tour color, and a restart action. onCreate
 * can switch to an overlaid transparent action bar, then initActivity builds the views, prepends a
 * language-specific cover image and starts the gallery. Gallery images reach the adapter only
 * after the persistence layer resolves their URIs to local file paths. View sizes are set from the
 * root view's measured size once the first layout pass finishes. The tour_details_image_only
 * property cuts the gallery to one image filling the height and hides the text area.
 */
package com.aldenor.orpheodroidui.tours.details;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.aldenor.orpheodroidcontroller.Image;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidutils.ResourceUtils;
import com.aldenor.orpheodroidutils.StringFormat;
import com.aldenor.orpheodroidutils.ui.DispatchScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TourActivity extends BaseTourActivity {

    /**
     * Fractions of the root view: the gallery takes 60% of its height and the state text at most
     * 70% of its width (see onGlobalLayout).
     */
    protected static float GALLERY_HEIGHT_PERCENTAGE = 0.6f;
    protected static float BUTTON_STATE_MAX_WIDTH_PERCENTAGE = 0.7f;
    private static final String THEME_TRANSPARENT_NAVBAR = "theme_tour_transparent_navbar";
    private static final String THEME_TRANSPARENT_NAVBAR_FG_COLOR = "theme_tour_transparent_navbar_txt_color";
    protected TourGalleryAdapter galleryAdapter;
    protected ViewPager2 galleryViewPager;
    protected ViewGroup rootView;
    protected ViewGroup galleryOverlay;

    protected BrateriaTextView txtDescription;
    protected LinearLayout restartActionLayout;
    /**
     * Set from the tour's tour_details_image_only property in initActivity and read again later in
     * onGlobalLayout.
     */
    private boolean imageOnlyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean isTransparentNavBar = ThemeManager.getInstance().isProperty(THEME_TRANSPARENT_NAVBAR);
        // The window feature must be requested before calling super.onCreate
        if (isTransparentNavBar) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);

        if (isTransparentNavBar) {
            actionBar.setTransparentBackground();
            // Fallback chain for the action bar foreground: the transparent-navbar theme color,
            // else the general nav bar text color, else the title_text resource.
            Integer defaultColor = ThemeManager.getInstance().getProperty("theme_nav_bar_text_color");
            if (defaultColor == null) {
                defaultColor = getResources().getColor(R.color.title_text);
            }
            int fgColor = ThemeManager.getInstance().getColor(THEME_TRANSPARENT_NAVBAR_FG_COLOR, defaultColor);
            actionBar.setForegroundColor(fgColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_tour);
    }

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        super.initActivity(application, savedInstanceState);
        // Must be read before loadLanguageSpecificTourImage, which uses it to trim the image list.
        imageOnlyLayout = TourMLManager.getInstance().isProperty(mTourRef, "tour_details_image_only");
        //Add first image in gallery depending of current language
        loadLanguageSpecificTourImage(imageOnlyLayout, application);
        if (ThemeManager.getInstance().isProperty(THEME_TRANSPARENT_NAVBAR)) {
            // With the action bar overlaying the content, the navigation view is pushed down by
            // the bar's height so its items start below it.
            int navBarContainerHeight = getResources().getDimensionPixelSize(R.dimen.navBarHeight);
            navigationView.setPadding(0, navBarContainerHeight, 0, 0);
        }
        //Set tour title
        final String imagePath = ThemeManager.getInstance().getAssetUri("theme_actionbar_logo");
        // A theme logo replaces the text title: the title is cleared and the logo is loaded into
        // the action bar's image view.
        if (!TextUtils.isEmpty(imagePath)) {
            actionBar.setTitle("");
            AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, imagePath, actionBar.getTitleImageView());
        } else {
            actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "title_tour"));
        }
        //Disable circle progress bar
        enableCircleProgress = false;
        //Retrieve UI
        rootView = findViewById(R.id.tour_view_container);
        galleryViewPager = findViewById(R.id.tour_gallery_viewpager);
        galleryOverlay = findViewById(R.id.tour_layout_gallery_overlay);
        restartActionLayout = findViewById(R.id.tour_item_action_restart);
        txtDescription = findViewById(R.id.tour_txt_description);
        txtDescription.setTextSize(FontSize.caption);

        TextView restartActionTxt = findViewById(R.id.tour_item_action_restart_label);
        // Set restart button text
        restartActionTxt.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "restart_button"));
        // Add button listener
        restartActionLayout.setOnClickListener(v -> TourActivity.this.onRestartClicked());

        DispatchScrollView scrollView = findViewById(R.id.tour_scroll_view);
        // Hands the gallery pager to the scroll view as the view to dispatch touch events to.
        scrollView.setViewToDispatchTouchEvent(galleryViewPager);

        BrateriaTextView txtTitle = findViewById(R.id.tour_txt_title);
        txtTitle.setTextSize(FontSize.H6);
        txtTitle.setText(mTourRef.getTitle());
        CardView cardTitle = findViewById(R.id.tour_card_title);
        // The title card is hidden when the tour has no title.
        cardTitle.setVisibility(TextUtils.isEmpty(txtTitle.getText()) ? View.GONE : View.VISIBLE);

        //Set tour duration, or distance if no duration is given
        String strDuration = TourMLManager.getInstance().getProperty(mTourRef, "tour_duration");
        if (strDuration != null && !strDuration.isEmpty()) {
            int duration = 0 ;
            try {
                // An unparseable duration falls back to 0 and is still formatted, rather than
                // switching to distance.
                duration = Integer.parseInt(strDuration);
            } catch (NumberFormatException e){}
            String txtMin = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "unit_time_min");
            String txtHour = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "unit_time_hour");
            txtDuration.setText(StringFormat.getDurationString(duration, txtMin, txtHour));
        } else {
            String distance = TourMLManager.getInstance().getProperty(mTourRef, "tour_distance");
            if (distance != null && !distance.isEmpty()) {
                txtDuration.setText(String.format("%s km", distance));
            }
        }

        ((ViewGroup) txtTitle.getParent()).setContentDescription(txtTitle.getText() + " - "
                + txtDuration.getText());

        View separator = findViewById(R.id.tour_duration_separator);
        // The separator between title and duration is dropped when no duration or distance text
        // was set.
        if (txtDuration.getText().length() == 0) {
            separator.setVisibility(View.GONE);
        }

        //Set state rect color
        Integer colorAccent = TourMLManager.getInstance().getColorProperty(mTourRef, "tour_color");
        if (colorAccent == null) {
            colorAccent = getResources().getColor(R.color.tour_state_bg);
        }
        // The accent is applied only when the state background is a GradientDrawable, as a
        // selectable color state list built from it; any other background is left as it is.
        Drawable d = blocStateLayout.getBackground();
        if (d instanceof GradientDrawable) {
            ColorStateList csl = ResourceUtils.getSelectableColorStateList(colorAccent);
            ((GradientDrawable)d).setColor(csl);
        }

        // This local, bound to tour_description, is a different view from the txtDescription field
        // that onPageSelected updates.
        BrateriaTextView txtDescription = findViewById(R.id.tour_description);

        // Setup cardviews color
        int cardBackgroundColor = ThemeManager.getInstance().getColor("theme_tour_details_bg_color", getResources().getColor(R.color.tour_bg));
        rootView.setBackgroundColor(cardBackgroundColor);
        txtDescription.setBackgroundColor(cardBackgroundColor);
        cardTitle.setCardBackgroundColor(cardBackgroundColor);

        // Setup state button color
        int fgColor = ThemeManager.getInstance().getColor("theme_tour_state_btn_fg_color", getResources().getColor(R.color.tour_state_image_bg));
        txtState.setTextColor(fgColor);
        stateImage.setColorFilter(fgColor);
        // Circular progress bar color
        circleProgress.setTextColor(fgColor);
        // The same foreground color is kept in tourProgressColor and also tints the state text,
        // the icon and the circular progress text.
        tourProgressColor = fgColor;

        //Init the gallery view
        initGalleryView();
        //Update rootView children dimensions
        updateViewsSize();

        //Show the description of the first image
        onPageSelected(0);

        // Text color defaults to black when the theme sets none.
        int textColor = ThemeManager.getInstance().getColor("theme_tour_text_color", Color.BLACK);
        txtDuration.setTextColor(textColor);
        txtTitle.setTextColor(textColor);
        separator.setBackgroundColor(textColor);
        txtDescription.setTextColor(textColor);
        txtState.setTextSize(FontSize.body1);
        txtDuration.setTextSize(FontSize.H6);

        // Image-only mode centers the state bloc's content and stretches the actions, state and
        // restart blocks to full width, copying each right margin into the left for even spacing;
        // the text scroll view is hidden.
        if (imageOnlyLayout) {
            ((RelativeLayout) blocStateLayout).setGravity(Gravity.CENTER);

            ViewGroup layoutAction = findViewById(R.id.tour_item_actions);
            layoutAction.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutAction.requestLayout();

            LinearLayout.LayoutParams paramSate = (LinearLayout.LayoutParams) blocStateLayout.getLayoutParams();
            paramSate.width = ViewGroup.LayoutParams.MATCH_PARENT;
            paramSate.leftMargin = paramSate.rightMargin;
            blocStateLayout.requestLayout();

            LinearLayout.LayoutParams paramRestart = (LinearLayout.LayoutParams) restartActionLayout.getLayoutParams();
            paramRestart.width = ViewGroup.LayoutParams.MATCH_PARENT;
            paramRestart.leftMargin = paramRestart.rightMargin;
            restartActionLayout.requestLayout();

            scrollView.setVisibility(View.GONE);
        }

        // Pad the bottom of the contents by the system bars inset
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            // Bottom padding follows the system bars inset so content stays above the navigation
            // bar; the insets are returned unconsumed so children still receive them.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            return insets;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restart is offered only for chained tours that are already started; it is checked on
        // every start, so it updates when the user comes back.
        if (ScenarioManager.hasChaining(mTour) && ScenarioManager.isTourStarted(this, mTour.getId())) {
            restartActionLayout.setVisibility(View.VISIBLE);
        } else {
            restartActionLayout.setVisibility(View.GONE);
        }
    }

    protected void initGalleryView() {
        // With no images the adapter stays null and the pager is left empty.
        if (mImages != null && !mImages.isEmpty()) {
            // The adapter starts empty; images are handed over only in onGalleryDataLoaded, after
            // their URIs are resolved.
            galleryAdapter = new TourGalleryAdapter(new ArrayList<Image>());
            galleryViewPager.setAdapter(galleryAdapter);
            galleryViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    TourActivity.this.onPageSelected(position);
                }
            });

            // URIs are collected in list order so their stored sources can be queried in one call.
            String uris[] = new String[mImages.size()];
            for(int i = 0; i < mImages.size(); i++) {
                uris[i] = mImages.get(i).uri;
            }

            dataPersistence.getSourcesByUris(new PersistenceHandler(){
                @Override
                public void onSuccessLoadSources(List<SourceDB> sources){

                    for (SourceDB source : sources) {
                        for (Image image : mImages) {
                            // An image takes a source's local file path when its URI contains that
                            // source's file name anywhere; each image is checked against every
                            // source, so a later match overwrites an earlier one.
                            if (image.uri.lastIndexOf(source.getFileName())!=-1) {
                                image.uri = source.getFilePath();
                            }
                        }
                    }

                    onGalleryDataLoaded();
                }
            }, uris);
        }
    }

    /**
     * Runs from the persistence callback, once matching image URIs hold file paths.
     */
    protected void onGalleryDataLoaded() {
        galleryAdapter.setImages(mImages);
    }

    protected void updateViewsSize() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Sizes are zero before the first layout, so this one-shot listener waits for it,
                // removes itself and then sizes the views once.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                TourActivity.this.onGlobalLayout();
            }
        });
    }

    protected void onGlobalLayout() {
        //Update galleryViewPager size
        int heightGallery = (int)(rootView.getHeight() * GALLERY_HEIGHT_PERCENTAGE);
        if (imageOnlyLayout) {
            heightGallery = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        ViewGroup.LayoutParams galleryLayoutParams = galleryViewPager.getLayoutParams();
        galleryLayoutParams.height = heightGallery;
        galleryViewPager.requestLayout();

        //Update galleryLayout size
        ViewGroup.LayoutParams galleryOverlayLayoutParams = galleryOverlay.getLayoutParams();
        // The overlay gets the same height so it covers exactly the gallery.
        galleryOverlayLayoutParams.height = heightGallery;
        galleryOverlay.requestLayout();

        //Limit width of the state message
        int maxWidth = (int)(rootView.getWidth() * BUTTON_STATE_MAX_WIDTH_PERCENTAGE);
        // E.g. a 1080 px wide root caps the state text at 756 px.
        txtState.setMaxWidth(maxWidth);
    }

    private void loadLanguageSpecificTourImage(boolean imageOnlyLayout, Application application) {
        //Add first image in gallery depending of current language
        String tourImageType = "tour_vignette_" + Locale.getDefault().getLanguage();
        // The type is built from the device language, e.g. tour_vignette_fr for French; only the
        // first asset of that type is considered, and the loop stops there even if that asset has
        // no usable source.
        for (Asset asset : application.getAssetList()) {
            if (!tourImageType.equals(asset.getType())) {
                continue;
            }
            if (asset.getSourceList() != null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0) != null) {
                Image tourImage = new Image();
                tourImage.uri = asset.getSourceList().get(0).getUri();
                tourImage.asset = asset;
                // Inserted at index 0 so the cover image becomes the gallery's first page.
                mImages.add(0, tourImage);
            }
            break;
        }

        // Image-only mode keeps just the first image, which is the language cover when one was
        // found.
        if (imageOnlyLayout && !mImages.isEmpty()) {
            mImages = Collections.singletonList(mImages.get(0));
        }
    }

    //When the page changes, display the description of the image.
    public void onPageSelected(int position) {
        // Guards calls made past the end of the list, such as the onPageSelected(0) from
        // initActivity when there are no images.
        if (position >= mImages.size()) {
            return;
        }
        Image data = mImages.get(position);
        if (data.description == null || data.description.isEmpty()) {
            txtDescription.setVisibility(View.GONE);
        } else {
            // Paragraph tags become line breaks before HTML parsing, e.g. <p>A</p><p>B</p> turns
            // into A<br/>B<br/>; the result is written back to the image, so later selections find
            // no <p> left.
            data.description = data.description.replace("<p>", "");
            data.description = data.description.replace("</p>", "<br/>");
            txtDescription.setText(Html.fromHtml(data.description));
            txtDescription.setVisibility(View.VISIBLE);
        }
    }
}
