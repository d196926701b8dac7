// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.Circle): a circle
// kept by the GoogleMap stand-in until removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final List<Circle> owner;

    /** Made by GoogleMap.addCircle, which passes the list it keeps its circles in. */
    public Circle(CircleOptions options, List<Circle> owner) {
        if (options.center == null) {
            throw new NullPointerException("center must not be null.");
        }
        if (options.radius < 0) {
            throw new IllegalArgumentException("radius must be non-negative");
        }
        this.center = options.center;
        this.radius = options.radius;
        this.owner = owner;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
