// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.Marker): a marker
// kept by the GoogleMap stand-in until removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> owner;

    /** Made by GoogleMap.addMarker, which passes the list it keeps its markers in. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = options.position;
        this.title = options.title;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        owner.remove(this);
    }
}
