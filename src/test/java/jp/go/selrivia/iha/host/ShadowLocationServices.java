/*
 * Stands in for the static LocationServices factories under Robolectric, so that each client the
 * app gets is a dynamic proxy built by client() around a Calls object that answers by method name
 * and parameter types. A null answer means the call is not supported, and the proxy then throws
 * UnsupportedOperationException. The fused client turns each LocationCallback into a
 * LocationManager listener on the GPS provider, and the settings check reads whether that provider
 * is enabled. Each fused client keeps its own callback map, so updates must be removed through the
 * client object that requested them.
 */
package jp.go.selrivia.iha.host;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Google Play services location, which the host has no app for (the Play services
 * library from Maven only talks to that app): LocationServices hands out a fused location client
 * and a settings client that serve the fixes of the device's GPS, i.e. Robolectric's
 * LocationManager that the host feeds ("location=lat,lng"). Only the calls the app makes are
 * answered; any other call throws.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        // A new FusedClient and map on every call, so a second client returned here cannot remove
        // callbacks registered through the first.
        return client(FusedLocationProviderClient.class, new FusedClient(context));
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        LocationManager manager = locationManager(context);
        // Only checkLocationSettings is answered: it succeeds with a null result while GPS is
        // enabled, and otherwise fails with an ApiException carrying SETTINGS_CHANGE_UNAVAILABLE.
        return client(SettingsClient.class, (method, args) -> {
            if (!method.getName().equals("checkLocationSettings")) return null;
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return Tasks.forResult(null);
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        });
    }

    /**
     * Because null means "unsupported", a real void or null result must be wrapped, as in
     * Tasks.forResult(null).
     */
    private interface Calls {
        /** The answer to the call, or null when the app never makes it. */
        Object answer(Method method, Object[] args);
    }

    private static <T> T client(Class<T> type, Calls calls) {
        // Every method on the proxy reaches this handler, including toString, hashCode and equals,
        // so those throw too unless the Calls object answers them.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object answer = calls.answer(method, args);
            // For example, calling getLastLocation with any argument yields the message
            // "FusedLocationProviderClient.getLastLocation".
            if (answer == null) throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            return answer;
        }));
    }

    private static LocationManager locationManager(Context context) {
        // Going through the application context gives the same LocationManager whatever context
        // the app passes.
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Last fix and updates of the GPS provider, delivered to each callback on its looper. */
    private static class FusedClient implements Calls {
        private final LocationManager manager;
        /**
         * Keyed by callback, so a repeated request can replace its listener and a removal can find
         * it.
         */
        private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

        FusedClient(Context context) {
            manager = locationManager(context);
        }

        @SuppressLint("MissingPermission")
        @Override
        public Object answer(Method method, Object[] args) {
            Class<?>[] types = method.getParameterTypes();
            switch (method.getName()) {
                case "getLastLocation":
                    // Only the no-argument overload is answered.
                    if (types.length != 0) return null;
                    // The task's result is null while the provider has no fix yet.
                    return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                case "requestLocationUpdates":
                    // Only the overload taking a request, a LocationCallback and a Looper is
                    // answered.
                    if (types.length != 3 || types[1] != LocationCallback.class) return null;
                    LocationRequest request = (LocationRequest) args[0];
                    LocationCallback callback = (LocationCallback) args[1];
                    // A null looper falls back to the calling thread's looper.
                    Looper looper = args[2] != null ? (Looper) args[2] : Looper.myLooper();
                    LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    // Requesting again with the same callback drops the old listener, so fixes are
                    // not delivered twice.
                    LocationListener previous = listeners.put(callback, listener);
                    if (previous != null) manager.removeUpdates(previous);
                    // Minimum distance 0, so every fix passes, at the request's interval.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, listener, looper);
                    return Tasks.forResult(null);
                case "removeLocationUpdates":
                    if (types.length != 1 || types[0] != LocationCallback.class) return null;
                    // An unknown callback is a no-op that still succeeds.
                    LocationListener removed = listeners.remove(args[0]);
                    if (removed != null) manager.removeUpdates(removed);
                    return Tasks.forResult(null);
                default:
                    return null;
            }
        }
    }
}
