// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.Polyline): a line
// kept by the GoogleMap stand-in (its points are copied from the options, as the library does).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> owner;

    /** Made by GoogleMap.addPolyline, which passes the list it keeps its polylines in. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.points = new ArrayList<>(options.points);
        this.owner = owner;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        owner.remove(this);
    }
}
