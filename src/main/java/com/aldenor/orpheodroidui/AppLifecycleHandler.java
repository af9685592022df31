package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Follows the app's activities to tell whether one of them is on screen. Subclasses override
 * only the callbacks they need.
 */
public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Counts activities between onStart and onStop, and above zero means visible. The callbacks
     * run on the main thread, so there is no lock.
     */
    private int startedActivities = 0;

    public boolean isApplicationVisible() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Clamped at zero because onTrimMemory may already have reset the count while activities
        // were started. Without the clamp, a reset to 0 and then a stop would give -1, and the
        // next start would leave it at 0, so the app would be reported hidden.
        startedActivities = Math.max(0, startedActivities - 1);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onTrimMemory(int level) {
        // The UI is gone from the screen: no activity of the app is started any more.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            startedActivities = 0;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
