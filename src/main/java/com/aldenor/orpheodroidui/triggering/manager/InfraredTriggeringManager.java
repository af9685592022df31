/*
 * Maps infrared keycodes to tour stops and passes matching stops to the TriggeringService. When
 * the neo_infrared flag is set, the constructor loads the native infrared library and starts its
 * reader thread, and onDestroy stops it. Codes arrive through onNewIRTrigger, onNewIRSynchro and
 * onNewIRStop. The first two match stops by keycodeIR and send them through checkTrigger, which
 * applies a timed pause and an optional rule that keycodes play in order; the third sends a stop
 * broadcast for the current stop.
 */
package com.aldenor.orpheodroidui.triggering.manager;

import android.content.Context;
import android.content.Intent;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.trigger.InfraredTrigger;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InfraredTriggeringManager implements IInfraredTriggeringManager {

    private WeakReference<Context> contextWeakReference;
    private final WeakReference<TriggeringService> triggeringServiceReference;
    /**
     * Filled by init; until then, incoming codes are ignored.
     */
    private List<InfraredTrigger> triggers;
    /**
     * Set by pauseInfraredTriggeringDuring and cleared from the Timer's thread when the pause
     * ends.
     */
    private boolean triggeringPaused;
    private Timer timerTriggeringPause;
    /**
     * Stays empty, so this manager asks for no runtime permission.
     */
    private final List<String> permissionsNeeded = new ArrayList<>();

    public InfraredTriggeringManager(Context context, TriggeringService service) {
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
        triggeringServiceReference = new WeakReference<>(service);

        if (context.getResources().getBoolean(R.bool.neo_infrared)) {
            // used only with Neo
            try {
                // If the library cannot be loaded, the UnsatisfiedLinkError is printed and the
                // manager still exists, but no reader thread runs.
                System.loadLibrary("infrared");
                startIRThread();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void init(Tour tour) {
        initTriggers(tour);
    }

    /**
     * A stop yields a trigger if its properties give a keycode or a keycode_ir, with -1 marking a
     * missing one. A value that fails to parse is printed and left at -1, so a stop with keycode
     * "12" and keycode_ir "x" becomes a trigger with keycode 12 and keycodeIR -1, which only an
     * incoming code of -1 would match.
     */
    private void initTriggers(Tour tour) {
        triggers = new ArrayList<>();

        if (tour != null && tour.getStopList() != null) {
            for (Stop stop : tour.getStopList()) {
                if (stop.getPropertySet() == null || stop.getPropertySet().getList() == null) continue;

                int triggered_keycode = -1;
                int triggered_keycode_stop = -1;

                for (Property property : stop.getPropertySet().getList()) {
                    try {
                        if (property.getName().equals("keycode"))
                            triggered_keycode = Integer.parseInt(property.getProperty());
                        if (property.getName().equals("keycode_ir"))
                            triggered_keycode_stop = Integer.parseInt(property.getProperty());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (triggered_keycode != -1 || triggered_keycode_stop != -1) {
                    InfraredTrigger trigger = new InfraredTrigger();
                    trigger.keycode = triggered_keycode;
                    trigger.keycodeIR = triggered_keycode_stop;
                    trigger.stop = stop;
                    triggers.add(trigger);
                }
            }
        }
    }

    @Override
    public List<String> getPermissionsNeeded() {
        return permissionsNeeded;
    }

    //region triggers management
    private void checkTrigger(InfraredTrigger gpsTrigger) {
        Context context = contextWeakReference.get();

        // The trigger is dropped without notice if the context or the service has been collected.
        if ( context == null || triggeringServiceReference.get() == null ) return;

        if (isInfraredTriggeringPaused()) {
            if (triggeringServiceReference.get().getTriggeringConfiguration().isDebugModeEnabled())
                BrateriaApplication.showToast(context, "Trigger " + gpsTrigger.keycode + " but triggering is paused");
        } else if (!TourMLManager.getInstance().isProperty(TourMLManager.getInstance().getCurrentTour(), "tour_infrared_chaining_triggering_by_keycode") &&
                !ThemeManager.getInstance().isProperty("theme_infrared_chaining_triggering_by_keycode")) {
            // When neither the current tour nor the theme sets the chaining property, every
            // unpaused trigger goes straight to the service.
            triggerInfrared(gpsTrigger);
        } else {
            // With chaining on, a stop that has no keycode is never triggered.
            if (gpsTrigger.keycode != -1) {
                int mLastKeycodePlayed = triggeringServiceReference.get().getLastTriggeredKeycode();
                // A keycode plays only as the first one (last keycode -1) or as the successor of
                // the last one played: after 4, keycode 5 plays and 7 is refused. The
                // pre-increment changes only the local copy.
                if (mLastKeycodePlayed == -1 || (gpsTrigger.keycode == ++mLastKeycodePlayed)) {
                    triggerInfrared(gpsTrigger);
                } else {
                    if (triggeringServiceReference.get().getTriggeringConfiguration().isDebugModeEnabled())
                        BrateriaApplication.showToast(context, "Trigger " + gpsTrigger.keycode + " but " + (gpsTrigger.keycode - 1) + " was not the last keycode played");
                }
            }
        }
    }

    @Override
    public void onPermissionsGranted() { }

    @Override
    public void onDestroy() {
        if (contextWeakReference.get().getResources().getBoolean(R.bool.neo_infrared)) {
            try {
                stopIRThread();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    public void onNewIRSynchro(int keycode, int sync) {
        if (triggers != null) {
            for (InfraredTrigger mTrig : triggers) {
                if (mTrig.keycodeIR == keycode) {
                    // The sync value and the current time are recorded under the stop's id before
                    // the trigger check, so they are stored even when the trigger is paused or
                    // refused.
                    SyncManager.getInstance().put(mTrig.stop.getId(), new SyncManager.SyncData(sync, System.currentTimeMillis()));
                    checkTrigger(mTrig);
                }
            }
        }
    }

    public void onNewIRTrigger(int keycode) {
        if (triggers != null) {
            for (InfraredTrigger mTrig : triggers) {
                if (mTrig.keycodeIR == keycode)
                    checkTrigger(mTrig);
            }
        }
    }

    public void onNewIRStop(int keycode) {
        triggerStop(keycode);
    }

    private void triggerStop(int keycode) {
        Stop stop = TourMLManager.getInstance().getCurrentStop();
        if (stop != null) {
            int mirToStop;

            try {
                // Integer.parseInt also throws NumberFormatException for a missing property, so a
                // current stop without keycode_ir ends here.
                mirToStop = Integer.parseInt(TourMLManager.getInstance().getProperty(stop, "keycode_ir"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }

            // 65535 stops whatever is currently playing
            if (mirToStop == keycode || keycode == 65535) {
                // The stop is requested by broadcast, with the finish extra set to true.
                Intent intent = new Intent("BROADCAST_ACTION_STOP");
                intent.putExtra("BROADCAST_ACTION_STOP_FINISH", true);
                contextWeakReference.get().sendBroadcast(intent);
            }
        }
    }

    private void triggerInfrared(InfraredTrigger gpsTrigger) {
        // Infrared triggers have no exit event; shouldTrigger alone decides whether a trigger is
        // played.
        if ( triggeringServiceReference.get().shouldTrigger(gpsTrigger) )
            triggeringServiceReference.get().trigger(gpsTrigger);
    }
    //endregion

    //region triggers pause management
    private boolean isInfraredTriggeringPaused() {
        return triggeringPaused;
    }

    @Override
    public void pauseInfraredTriggeringDuring(int duration) {
        // Each call cancels the running timer, so the last call sets the end: pausing for 5000 ms
        // and then for 2000 ms one second later resumes triggering after about three seconds.
        triggeringPaused = true;
        if (timerTriggeringPause != null) {
            timerTriggeringPause.cancel();
        }
        timerTriggeringPause = new Timer();
        timerTriggeringPause.schedule(new TimerTask() {
            @Override
            public void run() {
                triggeringPaused = false;
            }
        }, duration);
    }
    //endregion

    //region - native management
    public native void startIRThread();
    public native void stopIRThread();
    //endregion

}
