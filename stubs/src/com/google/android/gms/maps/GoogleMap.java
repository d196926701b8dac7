// Stand-in for the Google Maps Android API (com.google.android.gms.maps.GoogleMap), which is not
// served in a support-library (pre-AndroidX) version. It keeps the markers, polylines, circles and
// camera it is given and draws nothing.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker, polyline and circle. */
    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        camera = new CameraPosition(update.target, zoom);
    }

    /** Nothing is drawn, so the animation ends at once at its target. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Like the library, needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION to enable. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }
}
