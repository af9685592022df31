package com.aldenor.orpheodroidui.triggering.observers;

import android.content.Context;
import android.content.Intent;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.triggering.TriggerPopupActivity;

import java.lang.ref.WeakReference;

/**
 * An observer showing the trigger popup, which asks the visitor whether to play the triggered stop
 * (resource trigger_display_popup).
 */
public class PopupTriggeringObserver implements ITriggeringServiceObserver {

    private final WeakReference<Context> contextWeakReference;

    public PopupTriggeringObserver(Context context) {
        this.contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    public boolean triggerStop(Trigger trigger) {
        Context context = contextWeakReference.get();
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        // The popup needs the context, the current tour and the stop; without them false leaves
        // the trigger to the other observers.
        if (context == null || tour == null || trigger.stop == null) return false;

        Intent intent = TriggerPopupActivity.newInstance(context, tour, trigger.stop);
        // Required to start an activity from the application context, which has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // The notification and the vibration still tell the visitor, in case the popup cannot
        // come to the front.
        return false;
    }

    @Override
    public void exitTrigger(Trigger trigger) {
        // The popup observes the exits itself and closes when its stop is left.
    }
}
