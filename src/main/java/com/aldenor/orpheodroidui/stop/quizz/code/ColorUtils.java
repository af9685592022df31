/*
 * Static helpers that apply an optional color to a view, where null leaves the view unchanged,
 * plus one that prefixes HTML with a style block carrying the theme's text color.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;

public class ColorUtils {
    public static void setBackgroundColor(@NonNull View view, @Nullable Integer color) {
        if (color != null) {
            // Tints the existing background rather than replacing it, so its shape is kept.
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
        }
    }

    public static void setTextColor(@NonNull TextView textView, @Nullable Integer color) {
        if (color != null) {
            textView.setTextColor(color);
        }
    }

    public static String colorizeHtml(String input) {
        // The mask drops the alpha byte so the CSS gets six hex digits, e.g. 0xFF336699 becomes
        // "#336699"; black is the fallback when the theme has no such color.
        String html = "<style> body { color: " + String.format("#%06X", 0xFFFFFF & ThemeManager.getInstance()
                .getColor("theme_default_html_txt_color", Color.BLACK)) + " } </style>";
        return html + input;
    }
}
