package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.content.Intent;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class ActivityUtils {

    /**
     * Starts the activity as the root of a new task, closing every screen of the current one.
     */
    public static void startActivityClearTask(Activity activity, Intent intent) {
        // CLEAR_TASK needs NEW_TASK. Together they empty the back stack, so Back cannot return to
        // a closed screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Hides the status and navigation bars; a swipe from the edge shows them for a moment.
     */
    public static void hideSystemBars(Activity activity) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // Set before hiding, so a swipe brings the bars back only briefly and they hide again.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }
}
