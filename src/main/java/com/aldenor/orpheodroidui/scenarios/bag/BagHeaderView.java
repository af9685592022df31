/*
 * Bag header that inflates bag_header into itself and shows the stop's "bag_description" property,
 * collapsing the whole view when that text is missing.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.R;

/**
 * Top of the bag: the bag stop's "bag_description" text, hidden when the stop has none.
 */
public class BagHeaderView extends FrameLayout {

    private final BrateriaTextView text;

    public BagHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bag_header, this, true);
        text = findViewById(R.id.bag_header_text);
        text.setTextSize(FontSize.body1);
    }

    public void setStop(Stop stop) {
        String description = TourMLManager.getInstance().getProperty(stop, "bag_description");
        text.setText(description);
        // The whole view is hidden, not just the text, so a null or empty description leaves no
        // blank band. For example, "" gives GONE and any non-empty text gives VISIBLE.
        setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);
    }
}
