// Stand-in for the Google Maps Android API (com.google.android.gms.maps.OnMapReadyCallback),
// which is not served in a support-library (pre-AndroidX) version. Draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
