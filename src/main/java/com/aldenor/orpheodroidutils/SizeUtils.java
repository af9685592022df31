package com.aldenor.orpheodroidutils;

import android.graphics.Point;

public class SizeUtils {

    /**
     * The largest size with the aspect ratio of size that fits in container, scaled up or down.
     * Example: 400x300 in a 200x200 container gives 200x150.
     */
    public static Point fitSizeInContainer(Point size, Point container) {
        // Both sides of size must be above zero. The smaller ratio makes the limiting side fill
        // the container exactly.
        float scale = Math.min((float) container.x / size.x, (float) container.y / size.y);
        return new Point(Math.round(size.x * scale), Math.round(size.y * scale));
    }
}
