/*
 * Touch-feedback helpers: one resolves a theme's selectable background to a resource id, the other
 * builds a color list from one color.
 */
package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;

public class ResourceUtils {

    public static int getSelectableBackgroundId(Context context, boolean withBorder) {
        int attr;
        if (withBorder) {
            attr = android.R.attr.selectableItemBackgroundBorderless;
        }
        else {
            attr = android.R.attr.selectableItemBackground;
        }

        TypedValue selectedItemBackgound = new TypedValue();
        // With resolveRefs set to true, references are followed so resourceId gets filled in. If
        // the theme lacks the attribute, it stays 0.
        context.getTheme().resolveAttribute(attr, selectedItemBackgound, true);
        int backgroundResourceId = selectedItemBackgound.resourceId;

        return backgroundResourceId;
    }

    public static ColorStateList getSelectableColorStateList(int color) {
        final int colorWithTranslucency = Color.alterAlpha(color, 0.6f);
        final int[] colors = {colorWithTranslucency, colorWithTranslucency, color};
        // ColorStateList takes the first set that matches, so the empty set has to stay last as
        // the default.
        final int[][] states = {
                {android.R.attr.state_pressed},
                {-android.R.attr.state_enabled},
                {}
        };
        return new ColorStateList(states, colors);
    }
}
