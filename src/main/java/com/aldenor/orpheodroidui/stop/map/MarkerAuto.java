package com.aldenor.orpheodroidui.stop.map;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;
import com.qozix.tileview.markers.MarkerLayout;

/**
 * Classical marker with automatic sizing from text.
 */
public class MarkerAuto extends Marker {

    /**
     * Theme text sizes below MIN_TEXT_SIZE (sp) are ignored in favor of DEFAULT_TEXT_SIZE.
     */
    public static final Integer MIN_TEXT_SIZE = 10;
    public static final Integer DEFAULT_TEXT_SIZE = 16;
    private static final float selectedColorFactor = 0.7f;
    private static final float selectedAlphaFactor = 0.7f;
    private String title = "";
    private int backgroundColor, backgroundVisitedColor;
    private final int textNormalColor, textVisitedColor, borderColor, borderVisitedColor;

    /**
     * Constructor
     *
     * @param context Context of the current activity.
     */
    public MarkerAuto(Context context) {
        super(context);
        setTransformationMethod(null);
        setEllipsize(null);
        setHorizontallyScrolling(false);
        setGravity(Gravity.CENTER);

        // Set text size
        int textSize = DEFAULT_TEXT_SIZE;
        Integer sizeInt = ThemeManager.getInstance().getProperty("theme_map_marker_text_size");
        if (sizeInt != null && sizeInt >= MIN_TEXT_SIZE) {
            textSize = sizeInt;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // Set the horizontal padding
        int border = (int) Math.ceil(textSize * .4);
        setPadding(border, 0, border, 0);

        // Sets the min size (the size when the title is an empty string).
        int minSize = (int) (getTextSize() * 2);
        setMinHeight(minSize);
        setMinWidth(minSize);

        // Colors
        setTextColor(android.graphics.Color.WHITE);
        // Must come before setVisitedBgColor, whose fallback is derived from backgroundColor.
        setDefaultBgColor(null);
        borderColor = ThemeManager.getInstance().getColor("theme_map_marker_border_color", 0);
        textNormalColor = ThemeManager.getInstance().getColor("theme_map_marker_text_color", android.graphics.Color.WHITE);
        setVisitedBgColor(null);
        textVisitedColor = ThemeManager.getInstance().getColor("theme_map_marker_visited_text_color", android.graphics.Color.WHITE);

        int color = ContextCompat.getColor(context, R.color.map_marker_visited_border);
        // A resource value of 0 (fully transparent) is treated as unset. The visited border is
        // then derived from borderColor, altered by the 0.7 color factor and then the 0.7 alpha
        // factor.
        borderVisitedColor = color != 0 ? color :  Color
                .alterAlpha(Color.alterColor(borderColor, selectedColorFactor),
                        selectedAlphaFactor);

        // Must be set before setStateNormal, because setBackgroundColor expects this selector as
        // the background.
        setBackgroundResource(R.drawable.map_rect_poi_selector);

        setStateNormal();
    }

    public void setTitle(String title) {
        this.title = title;
        setText(title);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Recolors the selector's current shape instead of replacing the whole background
        // drawable. mutate() keeps the change from spreading to other markers that share the same
        // drawable state. The background must be a StateListDrawable whose current state is a
        // GradientDrawable, or the casts throw ClassCastException.
        StateListDrawable stateListDrawable = (StateListDrawable) getBackground().mutate();
        GradientDrawable shape = (GradientDrawable) stateListDrawable.getCurrent();
        shape.setColor(color);
        if (getBackground().getCurrent() instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) getBackground().getCurrent();
            gd.setStroke((int) getResources().getDimension(R.dimen.map_marker_stroke_width), borderColor);
            gd.invalidateSelf();
        }
    }

    public void setStateNormal() {
        setTextColor(textNormalColor);
        // setBackgroundColor already applies borderColor; the stroke is set again here for the
        // normal state.
        setBackgroundColor(backgroundColor);

        if (getBackground().getCurrent() instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) getBackground().getCurrent();
            gd.setStroke((int) getResources().getDimension(R.dimen.map_marker_stroke_width), borderColor);
            gd.invalidateSelf();
        }
    }

    public void setStateAlreadyVisited() {
        setTextColor(textVisitedColor);
        setBackgroundColor(backgroundVisitedColor);

        if (getBackground().getCurrent() instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) getBackground().getCurrent();
            // The visited state overrides the stroke that setBackgroundColor just set with the
            // visited border color.
            gd.setStroke((int) getResources().getDimension(R.dimen.map_marker_stroke_width), borderVisitedColor);
            gd.invalidateSelf();
        }
    }

    /**
     * Set default markers color programmatically.<br/>
     * When the param color is NULL, the {@link ThemeManager} color property with the key
     * {@code theme_map_marker_bg_color} is used.
     *
     * @param backgroundColor The color to use (from xml {@code R.color.[...]} for example) or NULL (to define the color from the theme)
     */
    public void setDefaultBgColor(Integer backgroundColor) {
        // Only changes the stored color; call setStateNormal to apply it to the view.
        if (backgroundColor == null) {
            this.backgroundColor = ThemeManager.getInstance().getColor("theme_map_marker_bg_color", getResources().getColor(R.color.map_poi_bg));
        } else {
            this.backgroundColor = backgroundColor;
        }
    }

    /**
     * Set visited markers color programmatically.<br/>
     * When the param color is NULL, the {@link ThemeManager} color property with the
     * key {@code theme_map_marker_visited_color} is used.
     *
     * @param backgroundVisitedColor The color to use (from xml {@code R.color.[...]} for example) or NULL (to define the color from the theme)
     */
    public void setVisitedBgColor(Integer backgroundVisitedColor) {
        // Only changes the stored color; it is shown on the next call to setStateAlreadyVisited.
        // The fallback depends on the current backgroundColor, so set the default color first.
        if (backgroundVisitedColor == null) {
            this.backgroundVisitedColor = ThemeManager.getInstance().getColor("theme_map_marker_visited_color", Color.alterAlpha(Color.alterColor(backgroundColor, selectedColorFactor), selectedAlphaFactor));
        } else {
            this.backgroundVisitedColor = backgroundVisitedColor;
        }
    }

    @Override
    public void updateSize(float scale) {
        super.updateSize(scale);
        MarkerLayout.LayoutParams lp = (MarkerLayout.LayoutParams) getLayoutParams();
        if (lp != null) {
            // Re-applies wrap-content so the layout measures the marker again after a scale
            // change.
            lp.width = MarkerLayout.LayoutParams.WRAP_CONTENT;
            lp.height = MarkerLayout.LayoutParams.WRAP_CONTENT;
            setLayoutParams(lp);
        }
    }
}
