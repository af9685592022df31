/*
 * Text helpers that pull an integer out of mixed text and format a second count as minutes and
 * seconds with unit strings from the caller. A third helper wraps an HTML fragment in a styled
 * page whose font, colors, margin and size come from the arguments and from the font chosen by
 * FontUtils.
 */
package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.text.TextUtils;

import com.aldenor.orpheodroidutils.ui.FontUtils;

import java.util.Locale;

public class StringFormat {
    public static int getNumberFromString(String content) {
        int number = -1;
        try {
            // Keeps only ASCII digits, so "a1b2" gives 12 and "-5" gives 5. No digits, null input
            // or a value beyond int range all end in the catch and return -1.
            number = Integer.parseInt(content.replaceAll("[^0-9]", ""));
        } catch(Exception e) {
            // no digits or not parseable: keep -1
        }

        return number;
    }

    public static String getDurationString(int duration, String secondString, String minuteString) {
        String durationStr;
        if (duration < 60) {
            durationStr = duration + secondString;
        }
        else {
            // Example: 125 gives 2 and 5, which format as "2" + minuteString + "05". For 120 the
            // seconds are left out entirely. Values below 60, negatives included, take the first
            // branch.
            int minutes = duration / 60;
            int seconds = duration % 60;
            String secondStr = "";
            if (seconds > 0) {
                secondStr = String.format(Locale.getDefault(), "%02d", seconds);
            }
            durationStr = minutes + minuteString + secondStr;
        }
        return durationStr;
    }

    public static String embedHTMLString (String html, int textSizePx, int marginPx, Context context, int textColor, int backgroundColor, int darkTextColor) {
        html = html != null ? html : "";
        // The cast comes after the division, so 48px at density 3.0 gives 16, and 50px gives 16
        // too.
        int textSizeDp = (int) (textSizePx / context.getResources().getDisplayMetrics().density);

        String assetPath = "";
        final String assetFont = FontUtils.getFontName(context);
        if(!TextUtils.isEmpty(assetFont)) {
            assetPath = "@font-face {font-family: defaultFont; src: url(\"file:///android_asset/fonts/" + assetFont + "\")}";
        }
        // Masking keeps only the RGB bits, so 0xFF336699 becomes "#336699" and alpha is dropped.
        // The background color is used only by the darkMode class.
        String backgroundColorStr = String.format("#%06X", (0xFFFFFF & backgroundColor));
        String darkModeCss = ".darkMode { color: " + String.format("#%06X", (0xFFFFFF & darkTextColor)) + "; background-color: " + backgroundColorStr + "; }";
        String bodyStyle = "body { color: " + String.format("#%06X", (0xFFFFFF & textColor)) + "; font-family: defaultFont; margin: " + marginPx + "px; font-size: " + textSizeDp + "px; word-wrap: break-word; overflow-wrap: break-word; } img { max-width: 100%; height: auto; } a { word-break: break-all; }";

        StringBuilder builder = new StringBuilder();
        builder.append("<html><head>")
                .append("<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=5.0'>")
                .append("<style type='text/css'>")
                .append(assetPath).append(" ")
                .append(bodyStyle).append(" ")
                .append(darkModeCss)
                .append("</style>")
                .append("<script type='text/javascript'>")
                .append("function toggleDarkMode() {")
                .append("document.body.classList.toggle('darkMode');")
                .append("}")
                .append("</script>")
                .append("</head>")
                .append("<body dir='auto'>")
                .append(html)
                .append("</body></html>");

        return builder.toString();
    }

}
