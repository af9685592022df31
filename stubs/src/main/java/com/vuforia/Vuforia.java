/*
 * Stand-in for the Vuforia AR engine (com.vuforia), a native engine that cannot run here. Its
 * start-up keeps the engine's checks: the camera must be allowed and a licence key given; the
 * licence cannot be verified here, so every key is refused. No tracking runs.
 */
package com.vuforia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class Vuforia {

    public static final int INIT_SUCCESS = 100;

    private static Activity activity;
    private static String licenseKey;
    /**
     * Never set true here, so ImageTracker.create always throws.
     */
    static boolean initialized;

    private Vuforia() {
    }

    public static void setInitParameters(Activity activity, String licenseKey) {
        Vuforia.activity = activity;
        Vuforia.licenseKey = licenseKey;
    }

    /**
     * @return INIT_SUCCESS, or one of the InitError codes.
     */
    public static int init() {
        if (activity == null) {
            return InitError.INIT_LICENSE_ERROR_UNKNOWN_ERROR;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return InitError.INIT_ERROR_NO_CAMERA_ACCESS;
        }
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            return InitError.INIT_LICENSE_ERROR_MISSING_KEY;
        }
        // The licence server cannot be reached from here: the key is refused.
        return InitError.INIT_LICENSE_ERROR_INVALID_KEY;
    }

    public static void deinit() {
        initialized = false;
        activity = null;
    }
}
