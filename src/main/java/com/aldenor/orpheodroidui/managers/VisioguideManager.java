package com.aldenor.orpheodroidui.managers;

import android.content.Context;

import com.aldenor.orpheodroidui.R;

/**
 * A visioguide is a guide device lent by the site (kiosk use) rather than the visitor's phone.
 * The build says which device it targets through the bools neo, touch1, touch2 and touchemm.
 */
public class VisioguideManager {

    public static boolean isVisioguide(Context context) {
        // True as soon as one of the four device bools is true; with all four false the app runs
        // as a visitor's phone guide.
        return context.getResources().getBoolean(R.bool.neo)
                || context.getResources().getBoolean(R.bool.touch1)
                || context.getResources().getBoolean(R.bool.touch2)
                || context.getResources().getBoolean(R.bool.touchemm);
    }
}
