// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.BitmapDescriptorFactory).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** hue in [0, 360), as the library requires. */
    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0f || hue >= 360f) {
            throw new IllegalArgumentException("hue must be in [0, 360)");
        }
        return new BitmapDescriptor(hue);
    }
}
