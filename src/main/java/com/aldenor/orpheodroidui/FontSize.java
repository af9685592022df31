package com.aldenor.orpheodroidui;

import android.content.Context;
import android.util.TypedValue;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;

import java.util.Locale;

/**
 * The typography scale of the app's texts. Each size is a pixel value, applied with
 * COMPLEX_UNIT_PX: read from the text* dimens at start ({@link #init}), then from the loaded
 * application's theme, where an integer property "theme_font_size_&lt;name&gt;" (in sp, e.g.
 * theme_font_size_body1) replaces the dimen ({@link #initWithTheme}).
 */
public enum FontSize {

    H1(R.dimen.textH1),
    H2(R.dimen.textH2),
    H3(R.dimen.textH3),
    H4(R.dimen.textH4),
    H5(R.dimen.textH5),
    H6(R.dimen.textH6),
    subtitle1(R.dimen.textSubtitle1),
    subtitle2(R.dimen.textSubtitle2),
    body1(R.dimen.textBody1),
    body2(R.dimen.textBody2),
    button(R.dimen.textBUTTON),
    caption(R.dimen.textCaption);

    private final int dimenId;
    /**
     * The size is 0 until init or initWithTheme has run.
     */
    private float size;

    FontSize(int dimenId) {
        this.dimenId = dimenId;
    }

    /**
     * @return the size in pixels
     */
    public float getSize() {
        return size;
    }

    /**
     * getDimension gives pixels, e.g. a 16sp dimen with a scaled density of 2 gives 32f.
     */
    public static void init(Context context) {
        for (FontSize fontSize : values()) {
            fontSize.size = context.getResources().getDimension(fontSize.dimenId);
        }
    }

    public static void initWithTheme(Context context) {
        // Sizes go back to the dimens first, so a property absent from the new theme does not keep
        // an earlier theme's size.
        init(context);
        for (FontSize fontSize : values()) {
            // Locale.ROOT keeps the key the same whatever the device language, e.g. H1 gives
            // theme_font_size_h1.
            Integer sizeSp = ThemeManager.getInstance().getProperty("theme_font_size_" + fontSize.name().toLowerCase(Locale.ROOT));
            if (sizeSp != null) {
                fontSize.size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, context.getResources().getDisplayMetrics());
            }
        }
    }
}
