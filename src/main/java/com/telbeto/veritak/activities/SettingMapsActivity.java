/*
 * Shows the device's stored location on a map and captures a new fix through the Google Play
 * services location API, then saves it, sends it to the server and updates the buttons. onCreate
 * prepares the buttons and map, and the map arrives asynchronously in onMapReady, which draws the
 * stored point. A button tap runs requestLocation, which connects apiClient; onConnected then
 * reads the fused last location, stores it, redraws, sends it and disconnects. The shared
 * registration object in request holds the coordinate strings and isLocationVerified that
 * showLocation and the button logic read.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.LKStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class SettingMapsActivity extends ReceiverBaseActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {
    /**
     * Built once in setupMap, connected only by requestLocation and disconnected at the end of
     * onConnected, so each tap produces one connect-read-disconnect cycle.
     */
    public GoogleApiClient apiClient;
    /**
     * Only one pin is kept: showLocation removes the previous marker before adding a new one.
     */
    Marker marker;
    public Activity activity;
    Typeface iconTypeface;
    /**
     * Taken from LKApp.instance.session when the activity is constructed; it is the same
     * object, so values that loadSettingsFromDb reloads are visible here.
     */
    public DeviceRegistrationRequest request = LKApp.instance.session;

    /**
     * Draws only when both coordinate strings are non-null and non-empty; they are parsed with
     * Double.parseDouble, so a non-numeric value throws NumberFormatException. Example: latitude
     * "12.5" and longitude "77.1" place the pin at (12.5, 77.1), jump the camera there, and with
     * withAnim animate to zoom 15.
     */
    public void showLocation(boolean withAnim) {
        if (request.locationLat != null && request.locationLong != null && !request.locationLat.isEmpty() && !request.locationLong.isEmpty()) {
            LatLng la = new LatLng(Double.parseDouble(request.locationLat), Double.parseDouble(request.locationLong));
            if (marker != null) {
                marker.remove();
            }
            marker = map.addMarker(new MarkerOptions()
                    .position(la)
                    .title("My Location"));
            map.moveCamera(CameraUpdateFactory.newLatLng(la));
            if (withAnim) {
                CameraUpdate center =
                        CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(request.locationLat),
                                Double.parseDouble(request.locationLong)), 15);
                map.animateCamera(center);
            }
        }
    }

    public void setupMap() {
        // getMapAsync delivers the map later through onMapReady on the main thread, so map stays
        // null until then.
        SupportMapFragment map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        map.getMapAsync(this);
        // The null check keeps a second setupMap call from replacing a client that may be
        // connected.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    public void requestLocation() {
        // With location off the tap asks the person to turn it on and shows no message.
        if (!new DeviceRegistrationRequest(this).requestLocationIfDisabled()) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location lastKnown = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            // A missing passive last-known fix is treated as GPS not on: a long toast is shown and
            // the client is never connected.
            if (lastKnown == null) {
                request.showToast(getString(R.string.toast_gpsnoton), Toast.LENGTH_LONG);
                return;
            }
            // connect returns at once; the outcome arrives in onConnected or onConnectionFailed.
            apiClient.connect();
        }
    }

    public void setupButtons() {
        ((Button) findViewById(R.id.a_setting_map_setloc)).setTypeface(iconTypeface);
        ((Button) findViewById(R.id.a_setting_map_resetloc)).setTypeface(iconTypeface);
        // isLocationVerified 1 shows only the reset button, any other value only the set button;
        // both buttons run the same requestLocation, so only which one is visible differs.
        if (request.isLocationVerified == 1) {
            findViewById(R.id.a_setting_map_setloc).setVisibility(View.GONE);
            findViewById(R.id.a_setting_map_resetloc).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.a_setting_map_setloc).setVisibility(View.VISIBLE);
            findViewById(R.id.a_setting_map_resetloc).setVisibility(View.GONE);
        }
        findViewById(R.id.a_setting_map_setloc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLocation();
            }
        });
        findViewById(R.id.a_setting_map_resetloc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLocation();
            }
        });
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // When this returns null nothing is saved or sent, but the client is still disconnected
        // and the Flash check below still runs.
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (location != null) {
            //save to db as current location
            new LocalDataStore(activity).saveLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            //reload the stored location
            request.loadSettingsFromDb();
            // Order matters: the fix is saved first, loadSettingsFromDb reloads request's
            // coordinates, and only then does showLocation read them, otherwise the old point
            // would be drawn.
            if (map != null) {
                showLocation(true);
            }
            //upload to server
            String msg = "<lkkast><mtype>20</mtype><deviceid>" + request.deviceId + "</deviceid><lat>" + String.valueOf(location.getLatitude()) + "</lat><lon>" + String.valueOf(location.getLongitude()) + "</lon></lkkast>";
            // The message is built by string concatenation with the device id and both coordinates
            // as decimal strings.
            request.sendAckRequest(msg, 20, "LOCATION", true, "");
            request.showToast(getString(R.string.toast_locationdone), Toast.LENGTH_LONG);
            // isLocationVerified is read after the save and send calls and picks which button
            // stays visible, just as setupButtons does.
            if (request.isLocationVerified == 1) {
                findViewById(R.id.a_setting_map_setloc).setVisibility(View.GONE);
                findViewById(R.id.a_setting_map_resetloc).setVisibility(View.VISIBLE);
                //upload to server not for limekast
                if (!getString(R.string.config_appcode).equals("LIMEKAST")) new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The extra upload runs on a new background thread, and is skipped when
                        // config_appcode equals one particular app code.
                        new LocalDataStore(activity).uploadLocation();
                    }
                }).start();
            } else {
                findViewById(R.id.a_setting_map_setloc).setVisibility(View.VISIBLE);
                findViewById(R.id.a_setting_map_resetloc).setVisibility(View.GONE);
            }
        }

        // Disconnecting every time lets the next tap call connect again and get a fresh
        // onConnected.
        apiClient.disconnect();

        // Only a launch with activityFrom "Flash" sets launchedFromFlash, saves state "E",
        // persists the registration and closes the screen; this happens even when no fix was
        // obtained.
        if (getIntent().hasExtra("activityFrom") && getIntent().getStringExtra("activityFrom").equalsIgnoreCase("Flash")) {
            LKApp.instance.session.launchedFromFlash = true;
            LKStorage storage = new LKStorage(this);
            storage.completeStep("E");
            LKApp.instance.session.loadSettingsFromDb();
            // finish activity if from flash
            finish();
        }
    }
    GoogleMap map;
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        showLocation(true);
    }
    @Override
    public void onConnectionSuspended(int i) {

    }
    /**
     * Failures are ignored, so a tap whose connection fails shows nothing.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_maps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_setting_map_toolbar);
        setSupportActionBar(toolbar);
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_setting_map_setloc), 3);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_setting_map_resetloc), 3);
        DeviceRegistrationRequest.applyBoldSecondaryText(findViewById(R.id.a_setting_map_toolbar_title));
        // Home-button setup and toolbar styling apply only when the map is opened from the
        // settings list.
        if (getIntent().hasExtra("activityFrom") && getIntent().getStringExtra("activityFrom").equalsIgnoreCase("Setting")) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setElevation(0);
            }
            DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        }

        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.a_setting_map_toolbar_title)).setText(getString(R.string.title_activity_setting_map));

        activity = this;
        // The icon font must be loaded before setupButtons, which applies it to both buttons.
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        setupButtons();
        setupMap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
