/*
 * Row for one stop in the bag or timeline lists. setStop fills the title, loads the stop's "image"
 * asset through AssetPresenter, and sets a tap that starts the stop's activity. Calling setStop
 * again replaces the text, image and click target, so a row can be reused for another stop.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopFactory;

/**
 * One collected object or index of the bag: its "image" asset and its title. A tap opens its stop
 * on top of the bag.
 */
public class BagItemView extends LinearLayout {

    private final ImageView image;
    private final BrateriaTextView text;

    public BagItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bag_item, this, true);
        image = findViewById(R.id.bag_item_image);
        text = findViewById(R.id.bag_item_text);
        text.setTextSize(FontSize.body1);
    }

    public void setStop(Tour tour, Stop stop) {
        text.setText(stop.getTitle());

        Asset asset = TourMLManager.getInstance().getAsset(tour, stop, "image");
        // With no "image" asset the image view is hidden and no load starts, so only the title
        // shows.
        image.setVisibility(asset != null ? VISIBLE : GONE);
        if (asset != null) {
            // AssetPresenter shows the saved copy, or downloads the asset first when its sources
            // are not saved yet, so the image can appear some time after this call.
            AssetPresenter.INSTANCE.loadBitmapInto(getContext(), new DataFilesPersistence(getContext()), asset, image);
        }

        setOnClickListener(v -> {
            // The view's context must be an Activity, because it is cast when the row is tapped.
            Intent intent = StopFactory.stopActivityIntent((Activity) getContext(), stop);
            // the item opens on top of the bag, as from its bubble
            intent.putExtra(ScenarioManager.EXTRA_STACK, true);
            getContext().startActivity(intent);
        });
    }
}
