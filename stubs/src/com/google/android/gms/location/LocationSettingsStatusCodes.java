// Stand-in for Google Play services (com.google.android.gms.location.LocationSettingsStatusCodes):
// the status codes of a LocationSettingsResult, with the library's values.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
