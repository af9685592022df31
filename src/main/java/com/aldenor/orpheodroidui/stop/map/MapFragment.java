/*
 * Base for map stop screens: builds markers from the stop's asset refs and passes device locations
 * to the subclass's updateUserPosition. onViewCreated must run first, because it creates the
 * marker factory, the markers, the location client and a one-second high-accuracy request. onStart
 * sends the last known location, onResume requests periodic updates, and onStop removes them.
 * Updates arrive through a static callback that holds only a weak reference to the fragment. Stops
 * open through the menu activity when one is attached, or else through StopLauncher, and each
 * opening is logged to analytics.
 */
package com.aldenor.orpheodroidui.stop.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent fragment for all 2D maps.
 *
 */
public abstract class MapFragment extends StopFragment {

    /**
     * An instance logger that is always named after MapFragment, even in subclasses.
     */
    protected Logger LOG = LoggerFactory.getLogger(MapFragment.class);

    /**
     * Milliseconds, as LocationRequest.setInterval expects, so one update per second.
     */
    private static final long USER_LOCATION_UPDATE_INTERVAL = 1000;

    private FusedLocationProviderClient locationProviderClient;

    private LocationRequest locationRequest;
    /**
     * The same callback instance is registered and later removed, so the removal matches the
     * registration.
     */
    private final LocationCallback locationCallback = new MapLocationCallback(this);

    /**
     * This is the list that the fragment use to display the markers.
     */
    protected List<Marker> markers = new ArrayList<>();

    /**
     * Stays null when initMarkerFactory finds no context.
     */
    protected MarkerFactory markerFactory;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The factory must exist before getMarkers, which calls makeMarker for each asset ref.
        initMarkerFactory();
        markers = getMarkers(mTour, mStop);

        locationProviderClient = LocationServices.getFusedLocationProviderClient(view.getContext());
        locationRequest = new LocationRequest();
        locationRequest.setInterval(USER_LOCATION_UPDATE_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates are requested only if location permission is granted at resume time; otherwise
        // the map gets no position.
        startLocationUpdates();
        if (getActivity() != null) {
            String screenName = getResources().getString(R.string.analytics_screen_map);
            AnalyticsManager.sendScreenView(getActivity(), screenName, getClass().getSimpleName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isLocationPermissionsGranted()) {
            // getLastLocation can give null when no position is cached; the update is then
            // skipped.
            locationProviderClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    updateUserPosition(
                            location.getLongitude(),
                            location.getLatitude(),
                            location.getAltitude(),
                            location.getAccuracy());
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopLocationUpdates();
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    public void openStop(Stop stop, boolean closeScenario) {
        // A null stop or a detached fragment only logs an error; nothing opens and no analytics
        // event is sent.
        if (stop == null || getActivity() == null) {
            LOG.error("Unable to open null stop");
        } else {
            if (getMenuActivityCallback() != null) {
                // Open the stop in the menu activity.
                getMenuActivityCallback().openStop(mTour, stop, false, closeScenario);
            } else {
                // Open the stop through the stop launcher.
                StopLauncher.openStop(getActivity(), stop, mTour, false, closeScenario);
            }
            String screenName = getResources().getString(R.string.analytics_screen_map);
            AnalyticsManager.sendSelectPoi(getActivity(), mTour, stop, screenName);
        }
    }

    public void openStop(String stopId, boolean closeScenario) {
        // An unknown id gives a null stop, which the other overload logs and ignores.
        Stop stop = TourMLManager.getInstance().getStopById(mTour, stopId);
        openStop(stop, closeScenario);
    }

    /**
     * Called with the last known location from onStart and with each callback result; longitude
     * comes before latitude.
     */
    public abstract void updateUserPosition(double longitude, double latitude, double altitude,
            float accuracy);

    /**
     * Create markers from the stop asset list.
     */
    public List<Marker> getMarkers(Tour tour, Stop stop) {
        // Always returns a new list. It is empty for a null stop or missing refs, and refs for
        // which the factory returns null are skipped, so three refs with one null marker give two
        // markers.
        List<Marker> markerList = new ArrayList<>();
        if (stop == null || stop.getAssetRefList() == null) {
            return markerList;
        }

        for (AssetRef assetRef : stop.getAssetRefList()) {
            Marker marker = markerFactory.makeMarker(tour, assetRef);
            if (marker != null) {
                markerList.add(marker);
            }
        }

        return markerList;
    }

    protected void initMarkerFactory() {

        // Without a context (for example, when detached) the factory is left unchanged.
        if (getContext() == null) {
            return;
        }

        markerFactory = new MarkerFactory(dataPersistence, getContext());
    }

    // --------------------------------------------------------------------------------------------
    // Location.
    // --------------------------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // The lint check is suppressed because permission is tested just above.
        if (isLocationPermissionsGranted()) {
            locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    private void stopLocationUpdates() {
        locationProviderClient.removeLocationUpdates(locationCallback);
    }

    private boolean isLocationPermissionsGranted() {
        boolean grantedFineLocation = (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean grantedCoarseLocation = (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Either fine or coarse permission is enough for updates to be requested.
        return grantedFineLocation || grantedCoarseLocation;
    }

    /**
     * Static, with a weak reference, so the registered callback does not keep the fragment alive.
     */
    private static class MapLocationCallback extends LocationCallback {
        final WeakReference<MapFragment> weakMapFragment;

        MapLocationCallback(MapFragment fragment) {
            this.weakMapFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {

            MapFragment mapFragment = weakMapFragment.get();

            // Results are dropped when the fragment is gone, no longer added, or detached.
            if (locationResult == null || mapFragment == null || !mapFragment.isAdded() || mapFragment.isDetached()) {
                return;
            }

            // The most recent location in the result batch.
            Location location = locationResult.getLastLocation();
            mapFragment.updateUserPosition(location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getAccuracy());
        }
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // Only the fragment currently shown in the menu activity changes the action bar.
        if (getMenuActivityCallback() != null && getMenuActivityCallback().isCurrentFragment(this)) {
            IBrateriaActionBar actionBar = getMenuActivityCallback().getBrateriaActionBar();
            // The restart action appears only for chained tours that have already started;
            // otherwise it is explicitly hidden.
            if (ScenarioManager.hasChaining(mTour) && ScenarioManager
                    .isTourStarted(getContext(), mTour.getId())) {
                actionBar.setOnRestartListener(view -> {
                    ScenarioManager.confirmRestartTour(getContext(), mTour);
                });
                actionBar.displayRestart(true);
            } else {
                actionBar.displayRestart(false);
            }
        }
    }
}
