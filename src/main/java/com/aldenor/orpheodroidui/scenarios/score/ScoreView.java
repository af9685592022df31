/*
 * Renders a stop's score page from the stop_score layout. The constructor finds the child views,
 * sizes the label and score text and reads the optional button colors, then calls refresh. refresh
 * re-reads the description, label, score value, image and bag button from the stop's properties
 * and ScenarioManager. ScoreActivity and ScoreMenuFragment call refresh again on resume, and the
 * bag button opens BagActivity on the tour's bag stop.
 */
package com.aldenor.orpheodroidui.scenarios.score;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.widget.TextViewCompat;

import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.scenarios.bag.BagActivity;
import com.aldenor.orpheodroidui.utils.HTMLUtils;

public class ScoreView extends FrameLayout {

    protected final TourMLManager tourMLManager;

    protected final Tour tour;
    protected final Stop stop;

    protected final WebView descriptionView;
    protected final BrateriaTextView scoreLabel;
    protected final BrateriaTextView scoreView;
    protected final ImageView imageView;
    protected final Button bagButton;

    /**
     * Both colors are read once in the constructor, so a later change to these properties shows
     * only in a newly built view; null means no override.
     */
    protected final Integer btnTextColor;
    protected final Integer btnBgColor;

    public ScoreView(Context context, Tour tour, Stop stop) {
        super(context);
        tourMLManager = TourMLManager.getInstance();

        this.tour = tour;
        this.stop = stop;

        LayoutInflater.from(context).inflate(R.layout.stop_score, this, true);

        descriptionView = (WebView) this.findViewById(R.id.score_description);

        scoreLabel = (BrateriaTextView) this.findViewById(R.id.score_label);
        scoreLabel.setTextSize(FontSize.H6);

        scoreView = (BrateriaTextView) this.findViewById(R.id.score_unit);
        scoreView.setTextSize(FontSize.H6);

        imageView = (ImageView) this.findViewById(R.id.score_image);

        bagButton = (Button) this.findViewById(R.id.score_bag);

        btnTextColor = tourMLManager.getColorProperty(stop, "score_btn_text_color");
        btnBgColor = tourMLManager.getColorProperty(stop, "score_btn_bg_color");

        refresh();
    }

    /**
     * Each step reads current data and is protected, so a subclass can replace one step without
     * rewriting the rest.
     */
    public void refresh() {
        Log.d(this.getClass().getSimpleName(), "refresh()");

        populateDescription();
        populateLabel();
        populateValue();
        populateImage();
        populateBag();
    }

    protected void populateDescription() {
        String description = tourMLManager.getProperty(stop, "score_description");

        // With no description property, the WebView is left as it was, neither cleared nor hidden.
        if (description != null) {
            String htmlData = HTMLUtils.embedHTML(getContext(), description);
            descriptionView.getSettings().setBuiltInZoomControls(false);
            descriptionView.setBackgroundColor(Color.TRANSPARENT);
            // The base URL points at the app's data directory, so relative references in the HTML
            // resolve to files stored there.
            descriptionView.loadDataWithBaseURL("file://" + ApplicationIntentFeatures.instance.getDataDir(), htmlData, "text/html", "utf-8", null);
        }
    }

    protected void populateLabel() {
        String label = tourMLManager.getProperty(stop, "score_label");

        scoreLabel.setText(label);
        // A null or empty label removes the view from the layout instead of leaving blank space.
        scoreLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    protected void populateValue() {
        if (getContext() == null) return;

        int score = ScenarioManager.getScore(getContext(), tour.getId());

        // The stored number is kept per tour id, and formatScore turns it into display text
        // according to the stop.
        scoreView.setText(ScenarioManager.formatScore(stop, score));
    }

    protected void populateImage() {
        if (getContext() == null) return;

        Asset image = tourMLManager.getAsset(tour, stop, "score_image");
        // When the asset is missing, hiding the view keeps an image loaded by an earlier refresh
        // from staying visible.
        imageView.setVisibility(image != null ? VISIBLE : GONE);

        if (image != null)
            AssetPresenter.INSTANCE.loadBitmapInto(getContext(), new DataFilesPersistence(getContext()), image, imageView);
    }

    protected void populateBag() {
        Stop bagStop = ScenarioManager.findBagStop(tour);
        String bagLabel = tourMLManager.getProperty(stop, "score_bag");

        // The button needs both a bag stop in the tour and a non-empty score_bag label; if either
        // is missing, it is hidden.
        if (bagStop == null || TextUtils.isEmpty(bagLabel)) {
            bagButton.setVisibility(GONE);
        } else {
            bagButton.setVisibility(VISIBLE);
            bagButton.setText(bagLabel);
            // The click passes the bag stop's id, which BagActivity reads back from its intent to
            // look the stop up again.
            bagButton.setOnClickListener((v) -> BagActivity.startActivity(getContext(), bagStop.getId()));

            styleButton(bagButton);
        }
    }

    protected void styleButton(Button button) {
        // The shared chaining style is applied first, so the overrides below take precedence over
        // its colors.
        ScenarioManager.styleChainingButton(getContext(), tour, stop, button, null, null);

        // optional text color override
        if (btnTextColor != null) {
            button.setTextColor(btnTextColor);
            // The same color also tints the button's compound drawables, so icons match the text.
            TextViewCompat.setCompoundDrawableTintList(button, ColorStateList.valueOf(btnTextColor));
        }

        // optional background color override
        if (btnBgColor != null)
            button.setBackgroundTintList(ColorStateList.valueOf(btnBgColor));
    }
}
