package com.aldenor.orpheodroidui.triggering.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.StopKeycodeComparator;
import com.aldenor.orpheodroidui.triggering.TriggeringConfiguration;
import com.aldenor.orpheodroidui.triggering.factory.ITriggeringServiceFactory;
import com.aldenor.orpheodroidui.triggering.manager.ITriggeringManager;
import com.aldenor.orpheodroidui.triggering.observers.ITriggeringServiceObserver;
import com.aldenor.orpheodroidui.triggering.observers.NotificationTriggeringObserver;
import com.aldenor.orpheodroidui.triggering.observers.PopupTriggeringObserver;
import com.aldenor.orpheodroidui.triggering.observers.VibrateTriggeringObserver;
import com.aldenor.orpheodroidui.triggering.strategy.IShouldTriggerStrategy;
import com.aldenor.orpheodroidutils.ClassUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service is responsible to trigger stops during the tour playing.
 */

public class TriggeringService extends Service {

    /**
     * Logger
     */
    private final Logger LOG = LoggerFactory.getLogger(TriggeringService.class);

    /**
     * Configuration of the triggering service.
     */
    private TriggeringConfiguration triggeringConfiguration;

    /**
     * List of triggered stops
     */
    private final TreeSet<Stop> triggeredStops = new TreeSet<>(new StopKeycodeComparator());

    /**
     * Strategy deciding whether a trigger should be triggered
     */
    private IShouldTriggerStrategy shouldTriggerStrategy;

    /**
     * The triggering binder.
     */
    private TriggeringBinder triggeringBinder;

    /**
     * Keys to managers
     */
    public final static String MANAGER_TYPE_BLE = "MANAGER_TYPE_BLE";
    /**
     * These keys identify managers in the map returned by the factory and are looked up through
     * getTriggeringManager.
     */
    public final static String MANAGER_TYPE_INFRARED = "MANAGER_TYPE_INFRARED";
    public final static String MANAGER_TYPE_GPS = "MANAGER_TYPE_GPS";
    public final static String MANAGER_TYPE_UART = "MANAGER_TYPE_UART";

    /**
     * List of triggering managers identifier and their instance.
     */
    private HashMap<String, ITriggeringManager> triggeringManagers = new HashMap<>();

    /**
     * Observer for the triggering service.
     */
    private final List<ITriggeringServiceObserver> triggeringObservers = new ArrayList<>();

    /**
     * The last trigger that has triggered a stop.
     */
    private Trigger lastTriggeredTrigger;

    /**
     * Extras names for starting the service.
     */
    private static final String EXTRA_STOP_SELF = "EXTRA_STOP_SELF";

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.debug("Service created");

        // The notification is null when no NotificationManager exists on Android O and later; the
        // service then runs without going foreground here.
        Notification notification = createServiceNotification();
        if (notification != null)
            ServiceCompat.startForeground(this, 666, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

        triggeringBinder = new TriggeringBinder();

        // Starts with a configuration for no tour until a bound client calls resetTour.
        initTriggeringConfiguration(null);

        /* Add your observers here */
        triggeringObservers.add(new VibrateTriggeringObserver(this));
        // Observers are notified from the last added to the first, so any observer added later is
        // asked before these.
        triggeringObservers.add(new NotificationTriggeringObserver(this));
        if (getResources().getBoolean(R.bool.trigger_display_popup)) {
            triggeringObservers.add(new PopupTriggeringObserver(this));
        }

        // The factory class is named in a resource and built by reflection; when it fails, the
        // manager map stays empty and the service stops itself below.
        ITriggeringServiceFactory triggeringServiceFactory = (ITriggeringServiceFactory) ClassUtils.newInstanceFromClassName(getResources().getString(R.string.trigger_service_factory_class));
        if (triggeringServiceFactory != null) {
            triggeringManagers = triggeringServiceFactory.createTriggeringManagers(getApplicationContext(), this);
            shouldTriggerStrategy = triggeringServiceFactory.createShouldTriggerStrategy(getApplicationContext(), this);
        } else LOG.error("Triggering manager factory cannot be created");

        if (triggeringManagers == null || triggeringManagers.isEmpty()) {
            LOG.debug("Service creation canceled because their is no triggering configured");
            // Leaves the foreground state entered above before stopping, because no manager exists
            // to do any work.
            stopForeground(true);
            stopSelf();
        } else {
            // The receiver is only registered when managers exist; onDestroy unregisters it either
            // way.
            LocalBroadcastManager.getInstance(this).registerReceiver(onStopOpenedReceiver, new IntentFilter("BROADCAST_ON_STOP_OPENED"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This extra is set by the "stop" action of the service notification.
        if (intent != null && intent.getBooleanExtra(EXTRA_STOP_SELF, false)) {
            LOG.debug("Command 'stop self' received");
            stopForeground(true);
            stopSelf();
        } else {
            LOG.debug("Service started");
            // Repeats the foreground start for every start command.
            startForeground(666, createServiceNotification());

            if (triggeringManagers == null || triggeringManagers.isEmpty()) {
                LOG.debug("Service creation canceled because their is no triggering configured");
                stopForeground(true);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOG.debug("Service bound");
        return triggeringBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LOG.debug("Service unbound");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.debug("Service destroyed");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onStopOpenedReceiver);

        // The factory may have returned no map, and triggeringManagers becomes null below, so
        // the loop is skipped when it is null.
        if (triggeringManagers != null) {
            for (ITriggeringManager triggeringManager : triggeringManagers.values()) {
                triggeringManager.onDestroy();
            }
        }
        this.triggeringManagers = null;
        this.triggeringBinder = null;
    }

    public TriggeringConfiguration getTriggeringConfiguration() {
        return triggeringConfiguration;
    }

    public TreeSet<Stop> getTriggeredStops() {
        return triggeredStops;
    }

    public int getLastTriggeredKeycode() {
        // -1 means no stop has been triggered since the last tour reset.
        if (lastTriggeredTrigger == null) return -1;
        return lastTriggeredTrigger.keycode;
    }

    private void initTriggeringConfiguration(Tour t) {
        // Clearing the triggered stops and the last trigger makes a new tour start with no
        // history.
        triggeredStops.clear();
        this.lastTriggeredTrigger = null;
        triggeringConfiguration = new TriggeringConfiguration(t);
        triggeringConfiguration.setDebugModeEnabled(getResources().getBoolean(R.bool.trigger_debug));
    }

    /**
     * Checks whether the given trigger should be triggered.
     *
     * @param trigger The trigger to check.
     * @return true if we should trigger the trigger, false else.
     */
    public boolean shouldTrigger(Trigger trigger) {
        if (TourMLManager.getInstance().getCurrentTour() == null || trigger == null)
            return false;

        LOG.debug("Should trigger stop " + trigger.keycode + " ?");

        // Callers must have a strategy from the factory; it stays null when the factory could not
        // be created.
        return shouldTriggerStrategy.shouldTrigger(trigger);
    }

    /**
     * Trigger keycode: adds the stop of the trigger to the triggered stops and notifies the observers. This method
     * does not check if the trigger can be triggered or not.
     *
     * @param trigger The trigger.
     */
    public void trigger(Trigger trigger) {
        LOG.debug("Triggering stop keycode " + trigger.keycode);
        // The set is ordered by stop keycode, so a stop already triggered is not added twice.
        triggeredStops.add(trigger.stop);
        this.lastTriggeredTrigger = trigger;

        // Goes backwards so observers registered later through the binder take precedence; the
        // first that returns true stops the rest from being notified.
        for (int i = triggeringObservers.size() - 1; i >= 0; --i) {
            ITriggeringServiceObserver observer = triggeringObservers.get(i);
            boolean stopObservers = observer.triggerStop(trigger);
            if (stopObservers)
                break;
        }
    }

    /**
     * Exit the given trigger by calling all the triggering observers.
     *
     * @param trigger The trigger to exit.
     */
    public void exitTrigger(Trigger trigger) {
        LOG.debug("Exiting trigger stop keycode " + trigger.keycode);
        // Every observer is told about the exit, whatever triggerStop returned for it.
        for (ITriggeringServiceObserver observer : triggeringObservers)
            observer.exitTrigger(trigger);
    }

    private Notification createServiceNotification() {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.app_name_title_bar);
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name_title_bar), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager == null) return null;
            manager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, channelId);
        } else builder = new NotificationCompat.Builder(this);
        Intent stopSelf = new Intent(this, TriggeringService.class);
        stopSelf.putExtra(EXTRA_STOP_SELF, true);
        PendingIntent pStopSelf;

        int flags;
        // FLAG_IMMUTABLE exists from Android M onwards; older versions only get
        // FLAG_CANCEL_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        // Request code 0 and FLAG_CANCEL_CURRENT replace the previous stop intent each time the
        // notification is built.
        pStopSelf = PendingIntent.getService(this, 0, stopSelf, flags);

        builder.addAction(0, getString(R.string.dialog_stop), pStopSelf);
        builder.setContentTitle(getString(R.string.trigger_notification_message, getString(R.string.app_name_under_icon)));
        builder.setOngoing(true);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ContextCompat.getColor(this, R.color.triggering_service_notification_color));
        return builder.build();
    }

    /**
     * This Binder gives bound clients access to some functions of the service.
     */
    public class TriggeringBinder extends Binder {

        /**
         * Get permissions used by the service
         *
         * @return the list of permission needed
         */
        public Set<String> getPermissionsNeeded() {
            Set<String> permissions = new HashSet<>();
            // Uses a set so a permission needed by several managers is listed once.
            for (ITriggeringManager manager : triggeringManagers.values()) {
                permissions.addAll(manager.getPermissionsNeeded());
            }
            return permissions;
        }

        public void onPermissionGranted() {
            for (ITriggeringManager manager : triggeringManagers.values()) {
                manager.onPermissionsGranted();
            }
        }

        /**
         * Get a triggering manager from its id
         *
         * @param identifier the id of the manager
         */
        public ITriggeringManager getTriggeringManager(String identifier) {
            return triggeringManagers.get(identifier);
        }

        /**
         * Register an observer to the triggering service.
         *
         * @param o The observer.
         */
        public void registerObserver(ITriggeringServiceObserver o) {
            if (o == null) return;
            triggeringObservers.add(o);
        }

        /**
         * Unregister an observer to the triggering service.
         *
         * @param o The observer to remove.
         */
        public void unRegisterObserver(ITriggeringServiceObserver o) {
            if (o == null) return;
            triggeringObservers.remove(o);
        }

        /**
         * Resets the current tour on the triggering service and initializes the triggering managers with it.
         *
         * @param hostTour The current tour.
         */
        public void resetTour(Tour hostTour) {
            // The tour id is only used for the log; a null tour is still passed on to the
            // managers.
            String tourId = hostTour == null ? "null" : hostTour.getId();
            LOG.debug("Service init managers with tour " + tourId);

            // Resets the triggered stops before the managers are given the new tour.
            initTriggeringConfiguration(hostTour);

            // init triggering managers
            for (ITriggeringManager manager : triggeringManagers.values()) {
                manager.init(hostTour);
            }
        }

        /**
         * @return the triggered stops.
         */
        public TreeSet<Stop> getTriggeredStops() {
            return TriggeringService.this.getTriggeredStops();
        }

        /**
         * Calls the trigger method from this service.
         *
         * @param trigger The trigger to trigger.
         */
        public void trigger(Trigger trigger) {
            TriggeringService.this.trigger(trigger);
        }
    }

    private final BroadcastReceiver onStopOpenedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops opened by a trigger are already recorded in trigger(); only stops opened
            // another way are added here.
            boolean isTriggered = intent.getBooleanExtra("EXTRA_IS_TRIGGERED", false);
            boolean addPlayedStopToTriggersStop = getResources().getBoolean(R.bool.trigger_add_played_stop_to_triggers_stop);

            if (addPlayedStopToTriggersStop && !isTriggered) {
                String stopId = intent.getStringExtra("EXTRA_STOP_ID");
                if (stopId != null) {
                    // The stop is looked up in the current tour; the lookup result is added to the
                    // set as is.
                    Stop stop = TourMLManager.getInstance().getStopById(TourMLManager.getInstance().getCurrentTour(), stopId);
                    triggeredStops.add(stop);
                }
            }
        }
    };
}
