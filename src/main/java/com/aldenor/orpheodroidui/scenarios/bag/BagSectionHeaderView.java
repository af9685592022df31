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
 * Title of one section of the bag (objects or indices), taken from the bag stop's
 * "bag_objects_label" or "bag_indices_label". A section the bag does not show keeps its header
 * hidden.
 */
public class BagSectionHeaderView extends FrameLayout {

    public enum Type {
        OBJECTS("bag_objects_label"),
        INDICES("bag_indices_label");

        private final String labelProperty;

        Type(String labelProperty) {
            this.labelProperty = labelProperty;
        }
    }

    private final BrateriaTextView text;

    public BagSectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bag_section, this, true);
        text = findViewById(R.id.bag_section_header_text);
        text.setTextSize(FontSize.H6);
        // Hidden until setStop finds a label, so a header that is never set up stays out of the
        // layout.
        setVisibility(GONE);
    }

    public void setStop(Stop stop, Type type) {
        // Each enum constant names its stop property, so a new section type needs only a new
        // constant.
        String label = TourMLManager.getInstance().getProperty(stop, type.labelProperty);
        text.setText(label);
        // A null or empty label hides the header.
        setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }
}
