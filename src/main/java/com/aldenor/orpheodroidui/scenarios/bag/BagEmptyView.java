/*
 * Placeholder for an empty bag section: it inflates bag_empty into itself and, when given a stop,
 * shows that stop's "bag_empty_label" text.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.R;

/**
 * Shown in a bag section that holds nothing yet: the bag stop's "bag_empty_label" text.
 */
public class BagEmptyView extends FrameLayout {

    private final BrateriaTextView text;

    public BagEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the layout's views its children, which is why findViewById
        // on this finds the text.
        LayoutInflater.from(context).inflate(R.layout.bag_empty, this, true);
        text = findViewById(R.id.bag_empty_text);
        text.setTextSize(FontSize.body2);
    }

    /**
     * Only the text changes here; this view never changes its own visibility.
     */
    public void setStop(Stop stop) {
        text.setText(TourMLManager.getInstance().getProperty(stop, "bag_empty_label"));
    }
}
