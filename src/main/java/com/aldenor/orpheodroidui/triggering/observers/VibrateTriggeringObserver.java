package com.aldenor.orpheodroidui.triggering.observers;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

import java.lang.ref.WeakReference;

/**
 * An observer making the device vibrate when a stop is triggered.
 */
public class VibrateTriggeringObserver implements ITriggeringServiceObserver {

    private static final long VIBRATION_DURATION_MS = 500;

    /**
     * Held weakly; once the context is gone, triggerStop returns false without vibrating.
     */
    private final WeakReference<Context> contextWeakReference;

    public VibrateTriggeringObserver(Context context) {
        // The application context, so the observer never keeps an activity alive.
        this.contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    public boolean triggerStop(Trigger trigger) {
        Context context = contextWeakReference.get();
        if (context == null) return false;

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return false;

        // VibrationEffect exists only from API 26 (O); older devices take the duration alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATION_DURATION_MS);
        }
        // The other observers are always told as well.
        return false;
    }

    @Override
    public void exitTrigger(Trigger trigger) {
        // Nothing to do when a trigger is left
    }
}
