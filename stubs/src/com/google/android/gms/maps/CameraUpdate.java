// Stand-in for the Google Maps Android API (com.google.android.gms.maps.CameraUpdate): a camera
// move to apply to a GoogleMap stand-in (target, and zoom or NaN to keep the current zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
