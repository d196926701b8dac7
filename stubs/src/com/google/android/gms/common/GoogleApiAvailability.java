// Stand-in for Google Play services (com.google.android.gms.common.GoogleApiAvailability): the
// Play services app is a host program this host lacks. Its stand-in (GoogleApiClient,
// LocationServices) is part of the app's build, so it is always there and up to date.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
