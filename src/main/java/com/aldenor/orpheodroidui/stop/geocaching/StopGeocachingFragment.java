/*
 * Shows the straight-line distance from the device to the next stop's geoposition, and opens that
 * stop once the device is within a radius of it. When the view is created, the target and radius
 * are read from TourML properties. onStart then runs a chain: runtime permission, then a device
 * location settings check, then continuous fused location updates. The permission and settings
 * steps can each end in a clickable message in the distance view. Every fix, including the cached
 * one fetched at start, goes through processLocation, which rewrites the distance text and
 * compares it with the radius. Updates are removed in onStop, so the chain runs again on each
 * onStart.
 */
package com.aldenor.orpheodroidui.stop.geocaching;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.next.StopNextFragment;

public class StopGeocachingFragment extends StopNextFragment {

    private static final String LOG_TAG = "StopGeocachingFragment";

    /**
     * Requested interval between location fixes, in milliseconds: about one fix per second.
     */
    private static final long INTERVAL = 1000L;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationProviderClient;

    /**
     * Stays null when there is no next stop or it lacks a latitude or longitude. The lifecycle and
     * location steps check it, so a null target turns the GPS flow off.
     */
    private Location targetLocation;
    /**
     * Radius in metres. A fix counts as arrival when its truncated distance is strictly below this
     * value.
     */
    private float targetRadius;

    private BrateriaTextView distanceView;

    /**
     * One shared instance, so that stopUpdates removes the same object that startUpdates
     * registered.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                Log.d(LOG_TAG, "onLocationResult()");
                // A result can batch several fixes; only the newest one is used.
                processLocation(locationResult.getLastLocation());
            }
        }
    };

    /* ----- FRAGMENT LIFECYCLE ----- */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_geocaching, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init location request
        locationRequest = new LocationRequest();
        locationRequest.setInterval(INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Get provider client
        locationProviderClient = LocationServices.getFusedLocationProviderClient(view.getContext());

        // Init distance view
        distanceView = view.findViewById(R.id.stop_geocaching_distance);
        distanceView.setTextSize(FontSize.H6);

        // Init target location
        initTargetLocation();

        // Without a target no distance can be computed. The distance text is hidden, the view with
        // id stop_next_next is shown instead, and onStart later skips all location work.
        if (targetLocation == null) {
            distanceView.setVisibility(View.GONE);
            view.findViewById(R.id.stop_next_next).setVisibility(View.VISIBLE);
        }

        // Apply colors
        Integer fgColor = TourMLManager.getInstance().getColorProperty(mStop, "poi_next_fg_color");
        // The color property is optional; when it is absent the layout's text color is kept.
        if (fgColor != null) {
            distanceView.setTextColor(fgColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (targetLocation != null) {
            // When permission is already granted, go straight to the settings check. Otherwise the
            // answer arrives in onRequestPermissionsResult, which continues the same chain.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkDeviceSettings();

            } else {
                Log.w(LOG_TAG, "Permission ACCESS_FINE_LOCATION not granted");
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
            }

            // Runs whichever permission branch was taken, so a distance can appear from the cached
            // fix before the first live update. The cached fix may be null, which processLocation
            // ignores.
            locationProviderClient.getLastLocation()
                    .addOnSuccessListener(this::processLocation);
        }
    }

    @Override
    public void onStop() {
        // Pairs with onStart, which starts the chain again on the next start.
        stopUpdates();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The current permission state is read again instead of using grantResults or the request
        // code. A grant leads to the settings check; anything else shows the denied message.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkDeviceSettings();

        } else {
            Log.w(LOG_TAG, "User did not grant permission");
            onGpsDenied();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK means the settings were accepted, so updates can start. Any other result code
        // shows the disabled message, which retries the check when tapped.
        if (resultCode == Activity.RESULT_OK) {
            startUpdates();

        } else {
            onGpsDisabled();
        }
    }

    /* ----- GPS HELPERS ----- */

    private void checkDeviceSettings() {

        Log.d(LOG_TAG, "Check device settings");

        // Create LocationSettingsRequest object using locationRequest
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(getContext());
        // The check uses the same locationRequest as the updates, so it tests the priority and
        // interval that will actually be requested.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Check whether location settings are satisfied
        task.addOnSuccessListener((res) ->
                startUpdates());

        task.addOnFailureListener((e) -> {
            Log.w(LOG_TAG, "Location settings are not okay");
            // Only a resolvable failure can be fixed by the user, through a system dialog started
            // from the host activity with request code 1. Other failures leave the distance view
            // as it was.
            if (e instanceof ResolvableApiException) {
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(getActivity(), 1);

                } catch (IntentSender.SendIntentException ex) {
                    // Ignore error
                }
            }
        });
    }

    private void startUpdates() {
        Log.d(LOG_TAG, "Start listening for location updates");

        // OnGoing text
        distanceView.setText("...");
        // Shows a placeholder until the first fix. It also clears the retry or settings click
        // handler that onGpsDisabled or onGpsDenied may have set.
        distanceView.setOnClickListener(null);

        // Start updates
        locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void stopUpdates() {
        Log.d(LOG_TAG, "Stop listening for location updates");
        locationProviderClient.removeLocationUpdates(locationCallback);
    }

    private void processLocation(Location currentLocation) {

        if (targetLocation == null || currentLocation == null) {
            return;
        }

        Log.d(LOG_TAG, "processLocation: accuracy=" + currentLocation.getAccuracy() + ", provider=" + currentLocation.getProvider());

        // Calculate distance
        int distanceInt = Float.valueOf(currentLocation.distanceTo(targetLocation)).intValue();

        // Update distance view
        String distanceTemplate = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "geocaching_distance");
        // The distance is truncated toward zero (12.9 m becomes 12) and passed to String.format,
        // so the translated template needs one integer placeholder.
        distanceView.setText(String.format(distanceTemplate, distanceInt));

        // Go to next stop if we are at target
        if (distanceInt < targetRadius) {
            // With a radius of 15, 14.99 m truncates to 14 and opens the next stop, while 15.2 m
            // gives 15, which is not below 15. Updates keep arriving after openNext until onStop
            // removes them.
            Log.d(LOG_TAG, "processLocation: target in proximity => go to next stop");
            openNext();
        }
    }

    private void initTargetLocation() {

        // Check next stop
        if (nextStop == null) {
            // No next stop means no target; targetLocation stays null.
            return;
        }

        // Get target coordinates
        String lat = TourMLManager.getInstance().getProperty(nextStop, "geoposition_latitude");
        String lng = TourMLManager.getInstance().getProperty(nextStop, "geoposition_longitude");
        // Both coordinates are required. If either is missing, the fragment behaves as if there
        // were no target.
        if (lat == null || lng == null) {
            Log.w(LOG_TAG, "'" + nextStop.getTitle() + "' has no geoposition");
            return;
        }

        // Create location
        targetLocation = new Location("target");
        targetLocation.setLatitude(Double.parseDouble(lat));
        targetLocation.setLongitude(Double.parseDouble(lng));

        // Read target radius
        float defaultInnerRadius = getResources().getInteger(R.integer.gps_inner_radius);
        // Radius precedence: the app resource value, then the tour-wide property when it parses as
        // a float, then the stop's own property when it is non-empty. Example: resource 20, tour
        // "12.5" and no stop value gives 12.5.
        String defaultRadius = TourMLManager.getInstance().getProperty(mTour, "tour_gps_default_inner_radius");
        if (defaultRadius != null) {
            try {
                // An unparseable tour value keeps the resource default.
                defaultInnerRadius = Float.parseFloat(defaultRadius);
            } catch (NumberFormatException e) {
                // Ignore error
            }
        }

        String radius = TourMLManager.getInstance().getProperty(nextStop, "geoposition_inner_radius");
        // A null or empty stop property falls back to the default computed above.
        targetRadius = TextUtils.isEmpty(radius) ? defaultInnerRadius: Float.parseFloat(radius);
    }

    /* ----- POLICIES ----- */

    private void onGpsDisabled() {
        distanceView.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "ui_gps_disabled"));
        // Tapping the message runs the settings check again, which can show the resolution dialog
        // again.
        distanceView.setOnClickListener((view) -> checkDeviceSettings());
    }

    private void onGpsDenied() {
        distanceView.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "ui_gps_denied"));
        // After a denial the runtime request is not repeated here. Tapping opens this app's
        // details page in system settings, and the next onStart checks the permission again.
        distanceView.setOnClickListener((view) -> {

            // Open settings screen
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivity(i);
        });
    }
}
