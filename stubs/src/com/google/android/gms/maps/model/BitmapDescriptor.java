// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.BitmapDescriptor):
// names a marker image (here only the default marker with its hue); nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
