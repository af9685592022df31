/*
 * Shows a tour's details in an older layout: a top image sized to a fraction of the drawer
 * layout's height, a colored banner with duration or distance, and up to ten gallery thumbnails in
 * two rows of five. initActivity fills the views once from the tour reference and the inherited
 * image list. onResume and onConfigurationChanged then re-apply gallery visibility for the current
 * orientation. They resize the top image only after the drawer layout has been laid out, because
 * its height is not known before that.
 */
package com.aldenor.orpheodroidui.tours.details;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldenor.orpheodroidcontroller.Image;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.StringFormat;

public class OldTourActivity extends BaseTourActivity {

    /**
     * Fraction of the drawer layout's height given to the top tour image; e.g. a 1600 px tall
     * drawer gives an 800 px image.
     */
    protected static float TOP_IMAGE_WEIGHT = 0.5f;

    private ImageView tourImage;
    private LinearLayout galleryLayoutRow1, galleryLayoutRow2;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_old_tour);
    }

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        super.initActivity(application, savedInstanceState);
        actionBar.setTitle(mTourRef.getTitle());
        tourImage = findViewById(R.id.tour_image);
        galleryLayoutRow1 = findViewById(R.id.tour_gallery_row1);
        galleryLayoutRow2 = findViewById(R.id.tour_gallery_row2);

        // Theme color for the state label and icon, falling back to the old_tour_state_text
        // resource; the same value tints both so they match.
        int stateTextColor = ThemeManager.getInstance().getColor("theme_tour_state_btn_fg_color", getResources().getColor(R.color.old_tour_state_text));
        txtState.setTextColor(stateTextColor);
        stateImage.setColorFilter(stateTextColor);

        String strDuration = TourMLManager.getInstance().getProperty(mTourRef, "tour_duration");
        if (strDuration != null && !strDuration.isEmpty()) {
            // A duration that is not a valid integer is swallowed and left at 0, so it is still
            // formatted and shown rather than falling back to distance.
            int duration = 0 ;
            try {
                duration = Integer.parseInt(strDuration);
            } catch (NumberFormatException e){}
            String strDurationTime = StringFormat.getDurationString(duration,
                    TranslationManager.getInstance().getTranslationForDefaultLocale(this, "unit_time_min"),
                    TranslationManager.getInstance().getTranslationForDefaultLocale(this, "unit_time_hour"));
            // The translated label is prefixed to the formatted time with no separator added here.
            String txtTime = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_duration") + strDurationTime;
            txtDuration.setText(txtTime);
        } else {
            // Distance is used only when no duration property is set; it is shown as given,
            // followed by km.
            String distance = TourMLManager.getInstance().getProperty(mTourRef, "tour_distance");
            if (distance != null && !distance.isEmpty()) {
                txtDuration.setText(String.format("%s km", distance));
            }
        }

        LinearLayout bandeau = findViewById(R.id.bandeau);
        // The banner is hidden while txtDuration is still empty, i.e. neither duration nor
        // distance produced text; otherwise it takes the tour color when one is defined, else
        // keeps its layout background.
        if (txtDuration.getText().length() == 0) {
            bandeau.setVisibility(View.GONE);
        } else {
            Integer color = TourMLManager.getInstance().getColorProperty(mTourRef, "tour_color");
            if (color != null) {
                bandeau.setBackgroundColor(color);
            }
        }

        new TourPresenter().updateTourImage(this, dataPersistence, mTourRef, tourImage);
        initGalleryView();

        txtState.setTextSize(FontSize.H6);
        txtDuration.setTextSize(FontSize.subtitle1);
    }

    @Override
    public void onResume(){
        super.onResume();
        //Update gallery layout visibility
        updateGalleryVisibility();
        // Height is only known after layout, so this one-shot listener removes itself on the first
        // pass and then sizes the image.
        mDrawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mDrawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateTourImageSize();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        //Update gallery layout visibility
        updateGalleryVisibility();
        // Sizes from before the configuration change are captured so the listener can tell when
        // the new layout has actually arrived.
        final int mDrawerLayoutHeight = mDrawerLayout.getHeight();
        final int mDrawerLayoutWidth = mDrawerLayout.getWidth();
        mDrawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener stays registered, and resizes on every layout, until either height
                // or width differs from the captured values, or the image already has its size.
                if (mDrawerLayout.getHeight() != mDrawerLayoutHeight || mDrawerLayout.getWidth() != mDrawerLayoutWidth
                        || tourImage.getLayoutParams().height == (int)(mDrawerLayout.getHeight() * TOP_IMAGE_WEIGHT)) {
                    mDrawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                updateTourImageSize();
            }
        });
    }

    protected void updateTourImageSize() {
        ViewGroup.LayoutParams params = tourImage.getLayoutParams();
        // Only the height is changed; the width stays as the layout defines it.
        params.height = (int)(mDrawerLayout.getHeight() * TOP_IMAGE_WEIGHT);
        tourImage.setLayoutParams(params);
    }

    protected void initGalleryView() {
        // Both rows are cleared first so calling this again does not append a second set of
        // thumbnails.
        this.galleryLayoutRow1.removeAllViews();
        this.galleryLayoutRow2.removeAllViews();
        if (!mImages.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            //Adapt the number of items
            int itemNumber = (mImages.size() <= 5) ? 5 : 10;
            int itemMargin = (int) getResources().getDimension(R.dimen.tour_gallery_item_margin);
            // Five or fewer images use one row of five slots, more use two rows of five; e.g. 3
            // images give 3 thumbnails plus 2 empty slots, 7 give 5 in row one, 2 in row two and 3
            // empty, and images past the tenth are not shown.
            for (int i = 0; i < itemNumber; i++) {
                LinearLayout parent = (i < 5) ? this.galleryLayoutRow1 : this.galleryLayoutRow2;
                View item = null;
                if (i >= mImages.size()) {
                    // Empty placeholder so the remaining slots keep the same width as the
                    // thumbnails.
                    item = new View(this);
                } else {
                    Image image = mImages.get(i);
                    ImageView img = (ImageView) inflater.inflate(R.layout.tour_image_item, parent, false);
                    String uri = image.uri;
                    if (uri != null) {
                        AssetPresenter.INSTANCE.loadBitmapInto(dataPersistence, uri, img);
                    }
                    item = img;
                }
                // Zero width with weight 1 splits each row into equal slots; half margins on each
                // side add up to a full margin between neighbors.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1f;
                params.setMargins(itemMargin / 2, itemMargin, itemMargin / 2, 0);
                parent.addView(item, params);
            }
        }
    }
   /**
    * Hides both gallery rows in landscape and shows them otherwise; called from onResume and
    * onConfigurationChanged so it follows rotation.
    */
   private void updateGalleryVisibility() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            galleryLayoutRow1.setVisibility(View.GONE);
            galleryLayoutRow2.setVisibility(View.GONE);
        } else {
            galleryLayoutRow1.setVisibility(View.VISIBLE);
            galleryLayoutRow2.setVisibility(View.VISIBLE);
        }
    }
}
