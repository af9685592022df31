/*
 * Helpers for packed ARGB int colors built on android.graphics.Color. They scale brightness or
 * alpha, choose black or white text by HSV value, and force full opacity.
 */
package com.aldenor.orpheodroidutils;

public class Color {

    public static int alterColor(int color, float multiple) {
        int a, r, g, b;
        a = (color & 0xFF000000) >> 24;
        r = (color & 0x00FF0000) >> 16;
        g = (color & 0x0000FF00) >> 8;
        b = (color & 0x000000FF);
        // Each channel is scaled and capped at 255: r=200 with multiple 1.5 gives 300, which
        // becomes 255; r=100 with 0.5 gives 50.
        r = Math.min(255, (int) ((float) r * multiple));
        g = Math.min(255, (int) ((float) g * multiple));
        b = Math.min(255, (int) ((float) b * multiple));
        return android.graphics.Color.argb(a, r, g, b);
    }

    public static int alterAlpha(int color, float multiple) {
        int a, r, g, b;
        // The alpha is rounded rather than truncated: 255 × 0.5 = 127.5 becomes 128.
        a = Math.round(android.graphics.Color.alpha(color) * multiple);
        r = android.graphics.Color.red(color);
        g = android.graphics.Color.green(color);
        b = android.graphics.Color.blue(color);
        return android.graphics.Color.argb(a, r, g, b);
    }

    public static int getTextColorForBackground(int backgroundColor) {
        if (isDarkColor(backgroundColor)) {
            return android.graphics.Color.WHITE;
        } else
            return android.graphics.Color.BLACK;
    }

    public static boolean isDarkColor(int backgroundColor) {
        float[] hsv = new float[] {0, 0, 0};
        android.graphics.Color.colorToHSV(backgroundColor, hsv);
        // Only the HSV value counts. Pure blue has value 1.0, so it is treated as light and gets
        // black text.
        return hsv[2] <= 0.50;
    }

    public static int makeOpaque(int color) {
        // Setting all alpha bits to one keeps the RGB bits unchanged.
        return color | 0xff000000;
    }

}
