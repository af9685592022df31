/*
 * Turns raw device tilt readings into two callbacks, one for upright portrait and one for
 * upside-down portrait, and ignores every other angle. The readings arrive through
 * onOrientationChanged. The last reported state is kept so that each callback fires only when the
 * state actually switches. Calling enable also reports the display's current rotation straight
 * away, so subclasses get a callback before the device has to move.
 */
package com.aldenor.orpheodroidui.navigation;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public abstract class PortraitOrientationListener extends OrientationEventListener {

    /**
     * Half-width of each band in degrees. Portrait covers 315..359 and 0..45, and reverse portrait
     * covers 135..225.
     */
    private static final int OFFSET = 45;

    private static final int PORTRAIT = 0;
    private static final int PORTRAIT_END = OFFSET;
    private static final int PORTRAIT_START = 360 - OFFSET;

    private static final int REVERSE_PORTRAIT = 180;
    private static final int REVERSE_PORTRAIT_START = 180 - OFFSET;
    private static final int REVERSE_PORTRAIT_END = 180 + OFFSET;

    private static final int UNKNOWN = ORIENTATION_UNKNOWN;

    enum CurrentOrientation {
        PORTRAIT, REVERSE_PORTRAIT
    }

    /**
     * Held weakly so the listener does not keep the context alive; if the context has already been
     * collected, enable skips the initial report.
     */
    private final WeakReference<Context> weakContext;
    /**
     * Starts null, so the first reading inside either band always fires a callback.
     */
    private CurrentOrientation mCurrentOrientation;

    public PortraitOrientationListener(Context context) {
        super(context);
        weakContext = new WeakReference<>(context);
    }

    @Override
    public void enable() {
        super.enable();
        Context context = weakContext.get();
        if (context == null) return;
        // Runs after super.enable() and synchronously calls onOrientationChanged, so a subclass
        // callback can fire inside enable().
        checkInitialRotation(context);
    }

    private void checkInitialRotation(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int rotation = display.getRotation();
        // ROTATION_180 becomes 180 and any other rotation, 90 and 270 included, becomes 0, so the
        // initial report is always one of the two portrait callbacks.
        if (rotation == Surface.ROTATION_180) onOrientationChanged(REVERSE_PORTRAIT);
        else onOrientationChanged(PORTRAIT);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == UNKNOWN) {
            return;
        }

        // device is outside the portrait range
        try {
            // Example: 200 is below 315 and above 45, and lies in 135..225, so it gives reverse
            // portrait; 90 lies in neither band and returns with the state unchanged.
            if (orientation < PORTRAIT_START && orientation > PORTRAIT_END) {
                if (orientation >= REVERSE_PORTRAIT_START && orientation <= REVERSE_PORTRAIT_END) {
                    if (mCurrentOrientation != CurrentOrientation.REVERSE_PORTRAIT) {
                        mCurrentOrientation = CurrentOrientation.REVERSE_PORTRAIT;
                        onReversePortrait();
                    }
                }
                return;
            }

            // Reached for 0..45 and 315..359; repeated readings in this band do nothing once the
            // state is PORTRAIT.
            if (mCurrentOrientation != CurrentOrientation.PORTRAIT) {
                mCurrentOrientation = CurrentOrientation.PORTRAIT;
                onPortrait();
            }

        } catch (IllegalStateException e) {
            // ignored
        }
    }

    // covers REVERSE_PORTRAIT orientation (i.e. portrait upside-down)
    abstract void onReversePortrait();

    // covers PORTRAIT orientation
    abstract void onPortrait();
}
