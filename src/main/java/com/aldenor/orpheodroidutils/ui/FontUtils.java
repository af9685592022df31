/*
 * Loads the default fonts from the assets and caches each by file name in a shared map. Failed
 * loads are cached as null, so a missing file is tried only once. Loading is synchronized, so
 * concurrent callers share one entry.
 */
package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.aldenor.orpheodroidutils.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's default fonts: file names from R.string.default_asset_font_name and
 * default_asset_font_bold_name, files under the assets folder fonts/.
 */
public class FontUtils {

    private static final String LOG_TAG = FontUtils.class.getSimpleName();
    /**
     * Read with containsKey rather than a null check, because a null value records a failed load.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static String getFontName(Context context) {
        return context.getString(R.string.default_asset_font_name);
    }

    public static String getBoldFontName(Context context) {
        return context.getString(R.string.default_asset_font_bold_name);
    }

    /**
     * Null when no default font is named or its file is missing.
     */
    public static Typeface getTypeface(Context context) {
        return loadTypeface(context, getFontName(context));
    }

    public static Typeface getBoldTypeface(Context context) {
        return loadTypeface(context, getBoldFontName(context));
    }

    private static synchronized Typeface loadTypeface(Context context, String name) {
        // A null or empty name returns null without touching the cache.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (!typefaces.containsKey(name)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            } catch (RuntimeException e) {
                Log.w(LOG_TAG, "No font 'fonts/" + name + "' in the assets");
            }
            // Stored even when null, so later calls return null without retrying the file.
            typefaces.put(name, typeface);
        }
        return typefaces.get(name);
    }
}
