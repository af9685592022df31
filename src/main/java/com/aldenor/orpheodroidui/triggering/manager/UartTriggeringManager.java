/*
 * Connects a UART receiver to the triggering service. init turns each stop with an integer
 * "keycode" property into a Trigger. onPlay and onSync look up every trigger whose keycode equals
 * the track number and hand each one to the service, which decides whether it fires. onSync first
 * records the time code in SyncManager. onStop broadcasts a finish request only when the current
 * stop's keycode matches the stopped track. The group argument is ignored throughout.
 */
package com.aldenor.orpheodroidui.triggering.manager;

import android.content.Context;
import android.content.Intent;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import fr.brateria.uartreceiver.UartReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the commands of the guide's UART receiver and turns them into stop triggers: a PLAY or
 * a time code of a track triggers the stop whose "keycode" is the track number, a STOP of the track
 * of the current stop finishes it. Commands of every group are taken.
 */
public class UartTriggeringManager extends UartReceiver.DefaultUartCallback implements ITriggeringManager {

    private static final Logger LOG = LoggerFactory.getLogger(UartTriggeringManager.class);

    /**
     * Weak references let the manager be dropped without holding the context or the service alive;
     * callbacks that find them gone do nothing.
     */
    private final WeakReference<Context> contextWeakReference;
    private final WeakReference<TriggeringService> triggeringServiceReference;
    private final UartReceiver uartReceiver;
    private final List<String> permissionsNeeded = new ArrayList<>();
    private List<Trigger> triggers;

    public UartTriggeringManager(Context context, TriggeringService service) {
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
        triggeringServiceReference = new WeakReference<>(service);

        // The receiver starts in the constructor, so commands can arrive before init; getTriggers
        // then finds a null list and returns nothing.
        uartReceiver = new UartReceiver(context.getApplicationContext(), this, context.getResources().getBoolean(R.bool.uart_bind_service));
        uartReceiver.start();
    }

    @Override
    public void init(Tour tour) {
        // The list is reset before the null checks, so a null tour or stop list leaves no triggers
        // from the previous tour.
        triggers = new ArrayList<>();

        if (tour == null || tour.getStopList() == null) return;

        for (Stop stop : tour.getStopList()) {
            // Stops without an integer keycode get no trigger. Two stops with the same keycode
            // both match one track.
            Integer keycode = TourMLManager.getInstance().getIntProperty(stop, "keycode");
            if (keycode != null) {
                Trigger trigger = new Trigger();
                trigger.keycode = keycode;
                trigger.stop = stop;
                triggers.add(trigger);
            }
        }
    }

    @Override
    public List<String> getPermissionsNeeded() {
        return permissionsNeeded;
    }

    @Override
    public void onPermissionsGranted() { }

    @Override
    public void onDestroy() {
        uartReceiver.stop();
    }

    @Override
    public void onPlay(int group, int trackNumber) {
        LOG.debug("UART play track " + trackNumber + " (group " + group + ")");
        for (Trigger trigger : getTriggers(trackNumber)) {
            checkTrigger(trigger);
        }
    }

    @Override
    public void onSync(int group, int trackNumber, long timeCode, long timestamp) {
        for (Trigger trigger : getTriggers(trackNumber)) {
            // The position is kept even when the trigger is refused, like the infrared synchro.
            SyncManager.getInstance().put(trigger.stop.getId(), new SyncManager.SyncData((int) timeCode, timestamp));
            checkTrigger(trigger);
        }
    }

    @Override
    public void onStop(int group, int trackNumber) {
        Stop stop = TourMLManager.getInstance().getCurrentStop();
        // The keycode is unboxed for the comparison only after the null check, so a current stop
        // with no keycode never finishes.
        Integer keycode = TourMLManager.getInstance().getIntProperty(stop, "keycode");
        Context context = contextWeakReference.get();
        if (context != null && keycode != null && keycode == trackNumber) {
            Intent intent = new Intent("BROADCAST_ACTION_STOP");
            intent.putExtra("BROADCAST_ACTION_STOP_FINISH", true);
            context.sendBroadcast(intent);
        }
    }

    /**
     * A fresh list is built for each command, so an empty result simply means no stop uses that
     * track.
     */
    private List<Trigger> getTriggers(int trackNumber) {
        List<Trigger> matching = new ArrayList<>();
        if (triggers != null) {
            for (Trigger trigger : triggers) {
                if (trigger.keycode == trackNumber) matching.add(trigger);
            }
        }
        return matching;
    }

    private void checkTrigger(Trigger trigger) {
        TriggeringService triggeringService = triggeringServiceReference.get();
        // The service's shouldTrigger decides, for example through the chaining rules; a refused
        // trigger is dropped without further notice.
        if (triggeringService != null && triggeringService.shouldTrigger(trigger)) {
            triggeringService.trigger(trigger);
        }
    }
}
