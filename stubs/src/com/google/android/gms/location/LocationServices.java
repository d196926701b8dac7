// Stand-in for Google Play services' location API (com.google.android.gms.location.LocationServices):
// the fused location provider lives in the Play services app, a host program this host lacks.
// Here FusedLocationApi serves the fixes of Android's own LocationManager: the newest last-known
// fix of its enabled providers, and updates from the providers that a request's priority calls
// for (high accuracy: GPS and network; otherwise network), on the main thread. SettingsApi checks
// that those providers are enabled and otherwise offers the system's location settings screen.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Android's providers that serve a request of this priority. */
    static List<String> providers(LocationRequest request) {
        List<String> out = new ArrayList<>();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) out.add(LocationManager.GPS_PROVIDER);
        out.add(LocationManager.NETWORK_PROVIDER);
        return out;
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

        FusedLocationProviderApi() {
        }

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = locationManager(client);
            Location newest = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
            }
            return newest;
        }

        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager lm = locationManager(client);
            android.location.LocationListener previous = registered.remove(listener);
            if (previous != null) lm.removeUpdates(previous);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            registered.put(listener, forward);
            List<String> present = lm.getAllProviders();
            for (String provider : providers(request)) {
                if (present.contains(provider)) {
                    lm.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
                }
            }
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = registered.remove(listener);
            if (forward != null) locationManager(client).removeUpdates(forward);
        }
    }

    public static final class SettingsApi {
        SettingsApi() {
        }

        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager lm = locationManager(client);
            boolean met = true;
            for (LocationRequest r : request.getLocationRequests()) {
                boolean any = false;
                for (String provider : providers(r)) any |= lm.isProviderEnabled(provider);
                met &= any;
            }
            Status status = met ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                    : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return new PendingResult<>(new LocationSettingsResult(status));
        }
    }
}
