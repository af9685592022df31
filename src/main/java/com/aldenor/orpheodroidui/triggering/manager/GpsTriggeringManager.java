/*
 * Turns GPS fixes into enter and exit events for tour stops and hands them to the
 * TriggeringService. init builds circular zones from the tour's stops, onLocationChanged measures
 * each fix against them, and triggerGPS reports every exit and the entries that the service
 * allows. Location updates start only once the fine location permission is granted and the GPS
 * provider is enabled, and a receiver watching provider changes restarts them when GPS comes back
 * on. Each fix is also stored on the application object and broadcast with its coordinates, and a
 * configured position can replace the real coordinates.
 */
package com.aldenor.orpheodroidui.triggering.manager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.GPS;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsTriggeringManager implements LocationListener, IGpsTriggeringManager {
    //region fields
    private final Logger LOG = LoggerFactory.getLogger(GpsTriggeringManager.class);

    //endregion

    public static final String BROADCAST_ACTION_LOCATION            = "location_service";
    public static final String BROADCAST_ACTION_LOCATION_LATITUDE   = "location_service_latitude";
    public static final String BROADCAST_ACTION_LOCATION_ALTITUDE   = "location_service_altitude";
    public static final String BROADCAST_ACTION_LOCATION_LONGITUDE  = "location_service_longitude";
    public static final String BROADCAST_ACTION_LOCATION_ACCURACY   = "location_service_accuracy";
    private static final String BROADCAST_ACTION_LOCATION_PROVIDER  = "location_service_provider";

    //region fields

    private WeakReference<Context> contextWeakReference;
    /**
     * Held weakly, so the manager does not keep the service alive; calls made through it assume
     * the service still exists.
     */
    private final WeakReference<TriggeringService> triggeringServiceReference;

    /**
     * Null until init runs; until then getTriggers(Location) returns an empty list.
     */
    private List<GPSTrigger> triggers;
    /**
     * Last provider state the receiver acted on. Because it starts at false, the first broadcast
     * that finds GPS enabled starts location updates.
     */
    private boolean previousGPSStatus = false;
    private final List<String> permissionsNeeded;

    // Location
    private LocationManager locationManager;
    /**
     * Set only when gps_force_location is on; while present, every fix takes its latitude and
     * longitude.
     */
    private Location forceLocation;
    /**
     * Created lazily; it posts a one-shot synthetic fix 3000 ms after updates start, and
     * onLocationChanged fills that fix with the forced coordinates.
     */
    private Handler handlerForceLocation;

    //endregion

    //region Constructor
    public GpsTriggeringManager(Context context, TriggeringService service) {
        // Only the application context is stored, so the weak reference never points at a
        // shorter-lived context.
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
        triggeringServiceReference = new WeakReference<>(service);
        permissionsNeeded = new ArrayList<>();
        permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // GPS
        if (context.getResources().getBoolean(R.bool.gps)) {

            // Watch for gps status change
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

            // Registered only under the gps flag, which is why onDestroy unregisters under the
            // same flag. startGPS returns early if the permission is missing, and
            // onPermissionsGranted retries it.
            ContextCompat.registerReceiver(context, receiverGPSStatus, filter, ContextCompat.RECEIVER_EXPORTED);
            // Start GPS
            startGPS();
        }

        // The forced position is parsed from string resources, so a non-numeric value throws
        // NumberFormatException in the constructor.
        if (context.getResources().getBoolean(R.bool.gps_force_location)) {
            double forceLatitude = Double.parseDouble(context.getResources().getString(R.string.gps_force_latitude));
            double forceLongitude = Double.parseDouble(context.getResources().getString(R.string.gps_force_longitude));
            double forceAltitude = Double.parseDouble(context.getResources().getString(R.string.gps_force_altitude));
            forceLocation = new Location("gps_force_location");
            forceLocation.setLatitude(forceLatitude);
            forceLocation.setLongitude(forceLongitude);
            forceLocation.setAltitude(forceAltitude);
        }
    }

    //endregion

    @Override
    public void init(Tour tour) {
        initTriggers(tour);
    }

    /**
     * Rebuilds triggers on each call, so any earlier isAlreadyTriggered state is dropped. Radii
     * come from integer resources unless the tour sets tour_gps_default_outer_radius or
     * tour_gps_default_inner_radius to a parseable number; for example a tour value of "25.5"
     * replaces the resource inner radius, while "abc" keeps it.
     */
    private void initTriggers(Tour tour) {

        triggers = new ArrayList<>();

        if (tour != null && tour.getStopList() != null) {
            double default_inner_radius = contextWeakReference.get().getResources().getInteger(R.integer.gps_inner_radius);
            double default_outer_radius = contextWeakReference.get().getResources().getInteger(R.integer.gps_outer_radius);

            String tempOuterRadius = TourMLManager.getInstance().getProperty(tour, "tour_gps_default_outer_radius");
            String tempInnerRadius = TourMLManager.getInstance().getProperty(tour, "tour_gps_default_inner_radius");

            if (tempOuterRadius != null) {
                try {
                    default_outer_radius = Double.parseDouble(tempOuterRadius);
                } catch (NumberFormatException e) {
                    // keep the default radius
                }
            }
            if (tempInnerRadius != null) {
                try {
                    default_inner_radius = Double.parseDouble(tempInnerRadius);
                } catch (NumberFormatException e) {
                    // keep the default radius
                }
            }


            // Stops are turned into zones that use the chosen default radii.
            triggers = TriggerUtils.INSTANCE.stopsToGpsTrigger(tour.getStopList(), default_inner_radius, default_outer_radius);
        }
    }

    @Override
    public List<String> getPermissionsNeeded() {
        return permissionsNeeded;
    }

    // Return a list of the triggers that are triggered (inner or exit)
    private List<GPSTrigger> getTriggers(Location pLocation) {
        List<GPSTrigger> triggersList = new ArrayList<>();

        if (triggers == null) return triggersList;

        double distance;
        // The two radii form a band: a zone is entered at or inside innerRadius and left only at
        // or beyond outerRadius. With inner 20 and outer 40, fixes at 15, 30 and 45 give an entry,
        // nothing, then an exit. An exit resets isAlreadyTriggered here, but an entry leaves it
        // false until triggerGPS confirms the trigger, so a refused entry is offered again on the
        // next fix inside the zone.
        for (GPSTrigger trigger : triggers) {
            // Compute the distance between the current position and the trigger
            distance = GPS.gps2m(trigger.position.getLatitude(), trigger.position.getLongitude(),
                    pLocation.getLatitude(), pLocation.getLongitude());

            if (trigger.isAlreadyTriggered && distance >= trigger.outerRadius) {
                // ZONE OUT
                trigger.isAlreadyTriggered = false;
                trigger.isEntering = false;
                triggersList.add(trigger);
            } else if (!trigger.isAlreadyTriggered) {
                // ZONE IN
                if (distance <= trigger.innerRadius) {
                    trigger.isEntering = true;
                    triggersList.add(trigger);
                }
            }
        }
        return triggersList;
    }

    @Override
    public void onDestroy() {
        // Pending synthetic fixes are removed first, so none fires after teardown.
        if (handlerForceLocation != null) {
            handlerForceLocation.removeCallbacksAndMessages(null);
        }
        Context context = contextWeakReference.get();
        // Stop GPS if set in the settings
        if ( context != null && context.getResources().getBoolean(R.bool.gps)) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is ignored here.
            try {
                // Clear recevier for GPS status
                context.unregisterReceiver(receiverGPSStatus);

            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
            stopLocation();
        }
    }

    @Override
    public void onPermissionsGranted() {
        startGPS();
    }

    /**
     * Checks each entry of permissionsNeeded; a single permission not granted makes the result
     * false.
     */
    private boolean isPermissionsGranted(){
        for (String permission : permissionsNeeded) {
            if (ContextCompat.checkSelfPermission(contextWeakReference.get(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void startGPS() {
        Context context = contextWeakReference.get();

        if (context != null && context.getResources().getBoolean(R.bool.gps)) {
            // Without the permission nothing starts and locationManager stays null;
            // onPermissionsGranted calls startGPS again once the permission is granted.
            if ( !isPermissionsGranted() ) {
                return;
            }

            // The manager is fetched only here, so until this runs isGPSEnabled returns false and
            // both start methods do nothing.
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (isGPSEnabled()) {
                startLocationHighAccuracy();

                if ( context.getResources().getBoolean(R.bool.gps_force_location) ) {
                    if (handlerForceLocation == null) handlerForceLocation = new Handler();
                    // The synthetic fix has an empty provider. onLocationChanged overwrites its
                    // coordinates with forceLocation, so the forced position is applied 3000 ms
                    // after updates start, whether or not a real fix has arrived.
                    Runnable runnableForceLocation = () -> onLocationChanged(new Location(""));
                    handlerForceLocation.postDelayed(runnableForceLocation, 3000);
                }
            }
        }
    }

    @Override
    public void startLocationHighAccuracy(){
        if ( isGPSEnabled() && locationManager != null && contextWeakReference.get() != null ) {
            try {
                Context context = contextWeakReference.get();
                // Requesting updates again for the same listener replaces its earlier request, so
                // a later call to the low accuracy method swaps in its own min time and distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        context.getResources().getInteger(R.integer.gps_min_time_high_accuracy),
                        context.getResources().getInteger(R.integer.gps_min_distance_high_accuracy), this);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startLocationLowAccuracy() {
        if ( isGPSEnabled() && locationManager != null && contextWeakReference.get() != null ) {
            try {
                Context context = contextWeakReference.get();
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        context.getResources().getInteger(R.integer.gps_min_time_low_accuracy),
                        context.getResources().getInteger(R.integer.gps_min_distance_low_accuracy), this);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    // Stop using GPS listener
    private void stopLocation() {
        if (locationManager == null) return;
        locationManager.removeUpdates(this);
    }

    //region triggers management
    @Override
    public List<GPSTrigger> getTriggers() {
        // Returns the live list, not a copy, so callers see the zones' current trigger flags.
        return triggers;
    }

    /**
     * Every exit goes to the service. An entry goes through shouldTrigger first, and only an entry
     * that is played sets isAlreadyTriggered, which arms the exit check in getTriggers.
     */
    private void triggerGPS(GPSTrigger gpsTrigger) {
        // EXIT TRIGGER
        if (!gpsTrigger.isEntering) {
            LOG.debug("Exiting trigger " + gpsTrigger.keycode);
            triggeringServiceReference.get().exitTrigger(gpsTrigger);
            return;
        } else if (!triggeringServiceReference.get().shouldTrigger(gpsTrigger)) {
            // Enter trigger not allowed to be played (for several reasons)
            return;
        }

        triggeringServiceReference.get().trigger(gpsTrigger);
        gpsTrigger.isAlreadyTriggered = true;

    }
    //endregion

    //region get location information
    // Return true is GPS is enabled
    private boolean isGPSEnabled() {
        if (locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    //endregion

    //region LocationListener fonctions
    @Override
    public void onLocationChanged(Location location) {
        // Only latitude and longitude come from forceLocation; altitude is set to 0.0, and
        // accuracy and provider stay those of the incoming fix.
        if ( forceLocation != null ) {
            location.setLatitude(forceLocation.getLatitude());
            location.setLongitude(forceLocation.getLongitude());
            location.setAltitude(0.0);
        }


        // Check if trigger in
        ((BrateriaApplication) contextWeakReference.get().getApplicationContext()).setLocation(location);
        // Zones are checked against the fix that was just stored on the application, forced
        // coordinates included.
        List<GPSTrigger> listZones = getTriggers(location);
        for (GPSTrigger gpsTrigger : listZones) {
            triggerGPS(gpsTrigger);
        }

        Context context = contextWeakReference.get();
        // Add to android intent
        if (context != null) {
            // Other components receive each fix through this broadcast. The provider extra uses a
            // key that is private to this class.
            Intent intent = new Intent(BROADCAST_ACTION_LOCATION);
            intent.putExtra(BROADCAST_ACTION_LOCATION_LATITUDE, location.getLatitude());
            intent.putExtra(BROADCAST_ACTION_LOCATION_ALTITUDE, location.getAltitude());
            intent.putExtra(BROADCAST_ACTION_LOCATION_LONGITUDE, location.getLongitude());
            intent.putExtra(BROADCAST_ACTION_LOCATION_ACCURACY, location.getAccuracy());
            intent.putExtra(BROADCAST_ACTION_LOCATION_PROVIDER, location.getProvider());
            context.sendBroadcast(intent);
            // In debug mode every fix also shows a long toast with its coordinates.
            if (triggeringServiceReference.get().getTriggeringConfiguration().isDebugModeEnabled()) {
                Toast.makeText(context,
                        "OnLocationChanged lat: " + location.getLatitude() + " / long: " + location.getLongitude(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    //endregion

    //region Receivers

    // BroadcastReceiver for GPS status change
    private final BroadcastReceiver receiverGPSStatus = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Provider-change broadcasts can repeat, so comparing with previousGPSStatus lets only
            // real on/off transitions act. When GPS is disabled, the new state is only recorded
            // and logged; location updates are not removed here.
            boolean isGPSEnabled = isGPSEnabled();
            if (previousGPSStatus != isGPSEnabled) {

                previousGPSStatus = isGPSEnabled;

                LOG.debug("Gps status changed to: " + (isGPSEnabled ? "enabled" : "disabled"));
                if (contextWeakReference.get().getResources().getBoolean(R.bool.gps) && isGPSEnabled) {
                    // GPS enabled, set location
                    LOG.debug("GPS is set, request location");
                    startLocationHighAccuracy();

                    // As in startGPS, a new synthetic forced fix is scheduled each time GPS comes
                    // back on.
                    if ( contextWeakReference.get().getResources().getBoolean(R.bool.gps_force_location) ) {
                        if (handlerForceLocation == null) handlerForceLocation = new Handler();
                        Runnable runnableForceLocation = () -> onLocationChanged(new Location(""));
                        handlerForceLocation.postDelayed(runnableForceLocation, 3000);
                    }
                }
            }
        }
    };

    //endregion

}
