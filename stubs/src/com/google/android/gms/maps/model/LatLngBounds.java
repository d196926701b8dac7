// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.LatLngBounds): only
// the Builder the app uses, which widens a south-west/north-east box around the points included.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    private LatLngBounds() {
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!contains(lng)) {
                // widen towards the side that needs the smaller step, as the library does
                if (((west - lng + 360.0) % 360.0) < ((lng - east + 360.0) % 360.0)) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        private boolean contains(double lng) {
            return west <= east ? (west <= lng && lng <= east) : (west <= lng || lng <= east);
        }
    }
}
