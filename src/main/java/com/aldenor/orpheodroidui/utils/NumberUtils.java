package com.aldenor.orpheodroidui.utils;

import android.content.Context;
import android.text.format.Formatter;

public class NumberUtils {

    /**
     * A size for the reader, in the device's units and language, e.g. "12.34 MB".
     */
    public static String bytesToString(long bytes, Context context) {
        // The context gives the locale used for the number and the unit.
        return Formatter.formatFileSize(context, bytes);
    }
}
