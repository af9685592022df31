/*
 * Shows a stop screen that offers a jump to another stop of the same tour. onViewCreated finds the
 * views, resolves the referenced stop from the current stop's properties, then configures the
 * action bar, description, button and image from further properties. The button and, unless the
 * tour has chaining, the image both go through openNext, which starts the activity for the
 * resolved stop. loadStop must run before setupDescriptionAndNext, because the button's label and
 * visibility depend on nextStop. The refresh, clear, resume and pause hooks are empty.
 */
package com.aldenor.orpheodroidui.stop.next;

import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;

/**
 * This fragment can trigger another poi event
 */
public class StopNextFragment extends StopFragment {

    /**
     * Stop named by the poi_ref property of the current stop; it stays null when that property is
     * absent, and every use checks for null.
     */
    protected Stop nextStop;
    protected BrateriaTextView descriptionView;
    protected ImageView image;


    /**
     * Keys looked up on the current stop through TourMLManager: the four colors with
     * getColorProperty, the back-button flag with isProperty, the rest as strings or assets.
     */
    protected static final String PROP_TEXT_COLOR = "poi_next_fg_color";
    protected static final String PROP_BG_COLOR = "poi_next_bg_color";
    protected static final String PROP_BTN_TXT_COLOR = "poi_next_button_text_color";
    protected static final String PROP_BTN_BG_COLOR = "poi_next_button_bg_color";
    protected static final String PROP_SCALING_TYPE = "poi_next_scaling_type";
    protected static final String PROP_REF = "poi_ref";
    protected static final String PROP_HIDE_BACK_BUTTON = "poi_next_hide_back_button";
    protected static final String PROP_IMAGE = "poi_next_image";
    protected static final String PROP_TEXT = "poi_next_text";

    @Override
    public int preferredScreenOrientation() {
        // FULL_USER allows any of the four orientations, subject to the user's rotation lock.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void refresh() {
        // Do nothing
    }

    @Override
    public void clear() {
        // Do nothing
    }

    @Override
    public void resume() {
        // Do nothing
    }

    @Override
    public void pause() {
        // Do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_next, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both views are found before the setup calls because setupDescriptionAndNext and
        // setupImage dereference them.
        descriptionView = view.findViewById(R.id.stop_next_text);
        image = view.findViewById(R.id.stop_next_image);

        // loadStop comes first so nextStop is known when the button is labelled or hidden.
        loadStop();
        setupActionBar();
        setupDescriptionAndNext();
        setupImage();
    }

    /**
     * Does nothing when there is no next stop or the fragment is not attached to an activity;
     * StopFactory builds the intent for the next stop's screen.
     */
    protected void openNext() {
        // open next activity
        if (nextStop != null && getActivity() != null)
            startActivity(StopFactory.stopActivityIntent(getActivity(), nextStop));
    }

    protected void loadStop() {
        // fetch next id and retrieve stop
        String nextId = TourMLManager.getInstance().getProperty(mStop, PROP_REF);
        // A missing reference leaves nextStop as it was, which is null on a fresh fragment.
        if (nextId != null)
            nextStop = TourMLManager.getInstance().getStopById(mTour, nextId);
    }

    protected void setupImage() {
        // With chaining the image is not clickable, and only the button opens the next stop.
        if (!ScenarioManager.hasChaining(mTour))
            image.setOnClickListener(v -> StopNextFragment.this.openNext());

        // update scaling
        String scalingType = TourMLManager.getInstance().getProperty(mStop, PROP_SCALING_TYPE);
        // Only the value "crop", in any letter case, gives CENTER_CROP; an absent or other value
        // falls back to FIT_CENTER.
        if (scalingType != null && scalingType.equalsIgnoreCase("crop"))
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        else
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // hide the image if none set
        Asset imgAsset = TourMLManager.getInstance().getAsset(mTour, mStop, PROP_IMAGE);
        // The image is shown only when both the asset and dataPersistence exist; otherwise it is
        // removed and the description gets weight 1 so it fills the freed space, which requires
        // its parent to be a LinearLayout.
        if (imgAsset != null && dataPersistence != null) {
            AssetPresenter.INSTANCE.loadBitmapInto(image.getContext(), dataPersistence, imgAsset, image);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
            if (descriptionView != null)
                ((LinearLayout.LayoutParams) descriptionView.getLayoutParams()).weight = 1f;
        }
    }

    protected void setupActionBar() {
        // The back button is hidden only when the flag property is set and a listener is attached.
        if (stopActivityListener != null && TourMLManager.getInstance().isProperty(mStop, PROP_HIDE_BACK_BUTTON)) {
            stopActivityListener.getBrateriaActionBar().displayBack(false);
        }
    }

    protected void setupDescriptionAndNext() {
        // set description
        descriptionView.setTextSize(FontSize.body1);
        String descriptionText = TourMLManager.getInstance().getProperty(mStop, PROP_TEXT);
        // The text is parsed as HTML; with no text property the description view is removed
        // entirely.
        if (descriptionText != null)
            descriptionView.setText(Html.fromHtml(descriptionText));
        else
            descriptionView.setVisibility(View.GONE);

        // set button and action
        TextView button = getView().findViewById(R.id.stop_next_next);
        // The button size is given in raw pixels from FontSize.button, while the description uses
        // the FontSize overload of setTextSize.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize.button.getSize());
        button.setOnClickListener(v -> StopNextFragment.this.openNext());

        // apply customizations
        Integer bgColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_BG_COLOR);
        if (bgColor != null)
            ((ViewGroup) getView().findViewById(R.id.stop_next_root_layout)).setBackgroundColor(bgColor);

        // The button tint falls back to the page background color: page red and no button color
        // gives a red button, a blue button color gives blue, and with neither the default tint
        // stays.
        Integer btnBgColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_BTN_BG_COLOR);
        if (btnBgColor != null)
            bgColor = btnBgColor;

        if (bgColor != null) {
            ViewCompat.setBackgroundTintList(
                    button,
                    ColorStateList.valueOf(bgColor)
            );
        }

        Integer txtColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_TEXT_COLOR);
        if (txtColor != null)
            descriptionView.setTextColor(txtColor);

        Integer btnTxtColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_BTN_TXT_COLOR);
        if (btnTxtColor != null)
            button.setTextColor(btnTxtColor);


        // The label comes from getNextStopLabel and falls back to the next stop's title when that
        // label is null or empty; without a next stop the button is removed.
        if (nextStop != null) {
            String nextStopLabel = getNextStopLabel();
            button.setText(TextUtils.isEmpty(nextStopLabel) ? nextStop.getTitle() : nextStopLabel);
        } else {
            // Remove button !!
            button.setVisibility(View.GONE);
        }
    }
}
