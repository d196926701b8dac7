/*
 * Shows a Google map of either the device's own stored location or a location passed in the
 * launching intent, chosen by the "activityFrom" extra ("Setting" or "Message"). onCreate asks for
 * the map asynchronously and draws at once, but the map field stays null until onMapReady, so the
 * drawing is done again there. In "Setting" mode a button posts the last passive-provider location
 * to the session's location-update URL on a background thread. On success it saves that location
 * through LocalDataStore, reloads the session and redraws; after a "FromPending" launch it also
 * completes step "E" and closes.
 */
package com.telbeto.veritak.activities;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends ReceiverBaseActivity {

    /**
     * Set only by the onMapReady callback; both drawing methods skip their work while it is still
     * null.
     */
    public GoogleMap map = null;

    private void initMap() {
        // The try covers only the fragment lookup and the callback registration. If no fragment
        // has that id, findFragmentById gives null, the NullPointerException is swallowed and map
        // stays null. Exceptions inside onMapReady happen later and are not caught here.
        try {
            if (map == null) {
                SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.a_map_mapView);

                supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {

                        map = googleMap;
                        map.setMyLocationEnabled(true);

                        if (map == null) {
                            LKApp.instance.session.showToast(getString(R.string.toast_errmapcreation), Toast.LENGTH_LONG);
                        }


                        // What onCreate drew is redrawn once the map is ready, because its call can
                        // run while map is still null: the stored location in "Setting" mode, which
                        // has no location extras, else the intent location.
                        if (getIntent().getStringExtra("activityFrom").equals("Setting")) {
                            showCurrentLocation();
                        } else {
                            showLocationFromIntent();
                        }

                    }
                });
            }
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * Clears the map first, so each call leaves a single marker, then zooms to level 15 on the
     * same point.
     */
    private void showCurrentLocation() {


        // Only draws when a map exists and a location has been stored (isLocationVerified == 1);
        // latitude and longitude are then parsed from strings, so a non-numeric value throws
        // NumberFormatException.
        if (map != null && LKApp.instance.session.isLocationVerified == 1) {

            map.clear();
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(LKApp.instance.session.locationLat), Double.parseDouble(LKApp.instance.session.locationLong)))
                    .title("Current Location")
                    .draggable(false));

            CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(LKApp.instance.session.locationLat), Double.parseDouble(LKApp.instance.session.locationLong)), 15);
            map.animateCamera(yourLocation);
        }

    }

    /**
     * Posts the location to the configured service and returns true only when the JSON reply holds
     * StatusValue == 1; any network, protocol or JSON failure gives false. The call blocks on the
     * calling thread, here a background thread started by the set-location click handler.
     */
    public boolean sendLocation(String lat, String lon) {

        // StrictMode thread policies apply only to the calling thread; this replaces that thread's
        // policy with one that permits network access and detects nothing else.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        String serviceURL;
        // Starts true and is cleared by a status other than 1 or by any caught exception.
        boolean result = true;
        final String delm = ":";
        String deviceid = LKApp.instance.session.deviceId;

        HttpClient client = new DefaultHttpClient();
        serviceURL = LKApp.instance.session.urlLocationUpdate;

        HttpPost post = new HttpPost(serviceURL);
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        //Content-type: application/x-www-form-urlencoded
        post.addHeader("Content-type", "application/x-www-form-urlencoded");
        post.addHeader("Content-type", "application/x-www-form-urlencoded");

        // Basic auth built from the session's web user and password joined by ":". For user "u"
        // and password "p", "u:p" encodes to "dTpw", giving "Basic dTpw". NO_WRAP keeps the header
        // on one line, and the bytes come from the platform's default charset.
        post.addHeader("Authorization", "Basic " + Base64.encodeToString((LKApp.instance.session.webUserId + delm + LKApp.instance.session.webPwd).getBytes(), Base64.NO_WRAP));

        nameValuePairs.add(new BasicNameValuePair("deviceid", deviceid));
        nameValuePairs.add(new BasicNameValuePair("lat", lat));
        // The longitude goes under the form key "log", next to "lat" and "deviceid".
        nameValuePairs.add(new BasicNameValuePair("log", lon));

        try {
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = client.execute(post);
            //Checking response
            InputStream istream = response.getEntity().getContent();
            InputStreamReader isr = new InputStreamReader(istream);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder jsn = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                jsn.append(line);
            }

            String str = jsn.toString();
            JSONObject jObject = new JSONObject(str);

            // getInt throws JSONException when the key is absent or not a number. So
            // {"StatusValue":1} gives true, {"StatusValue":0} gives false, and an empty or
            // non-JSON body ends in the catch and also gives false.
            int status = jObject.getInt("StatusValue");

            if (status != 1) {

                result = false;
            }

        } catch (ClientProtocolException ignored) {

            result = false;

        } catch (IOException | JSONException e) {

            result = false;
        }
        return result;
    }

    /**
     * Reads the position from the "locationLat" and "locationLong" extras and hides the
     * set-location button, so this mode only displays a place. While map is null nothing is drawn.
     * Once drawing, a null extra makes parseDouble throw NullPointerException and a non-numeric
     * one NumberFormatException.
     */
    public void showLocationFromIntent() {

        Intent receivedIntent = getIntent();

        String lat = receivedIntent.getStringExtra("locationLat");
        String lon = receivedIntent.getStringExtra("locationLong");
        Button setloc =  (Button) findViewById(R.id.a_map_setlocationbutton);

        setloc.setVisibility(View.INVISIBLE);

        if (map != null) {

            map.clear();
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)))
                    .title("Current Location")
                    .draggable(false));

            CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)), 15);
            map.animateCamera(yourLocation);

        }

    }

    /**
     * Draws the stored location, which does nothing before the map is ready, and relabels the
     * button as an update when a location is already verified.
     */
    public void setupSetLocationButton() {
        showCurrentLocation();

        if (LKApp.instance.session.isLocationVerified == 1) {
            ((Button)findViewById(R.id.a_map_setlocationbutton))
                    .setText(getString(R.string.title_btn_updatelocation));
        }

        ((Button)findViewById(R.id.a_map_setlocationbutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The rest of the handler runs only when requestLocationIfDisabled returns false.
                if (!new DeviceRegistrationRequest(MapActivity.this).requestLocationIfDisabled()) {

                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    Location loc;

                    // The passive provider returns the last location any provider recorded without
                    // starting a new request, so this is null when none has been recorded.
                    loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

                    if (loc == null) {
                        LKApp.instance.session.showToast(getString(R.string.toast_gpsnoton), Toast.LENGTH_LONG);
                    } else new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The upload blocks, so it runs on this background thread and its
                            // outcome is handled back on the UI thread.
                            final boolean sent = sendLocation(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
                            // Saving, redrawing, toasting and finishing touch the UI, so they are
                            // posted to the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (sent) {

                                        new LocalDataStore(getApplicationContext()).saveLocation(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
                                        // The session is reloaded after saving and before
                                        // showCurrentLocation, which reads the session's location
                                        // fields and isLocationVerified.
                                        LKApp.instance.session.loadSettingsFromDb();
                                        showCurrentLocation();
                                        if (getIntent().getBooleanExtra("FromPending", false)) {
                                            new com.telbeto.veritak.core.LKStorage(MapActivity.this).completeStep("E");
                                            finish();
                                        }

                                    } else {
                                        // On failure nothing is saved and the screen stays open.
                                        LKApp.instance.session.showToast(getString(R.string.toast_errlocupdate), Toast.LENGTH_LONG);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // The map is requested before the drawing calls below; those calls find map null and draw
        // nothing until onMapReady repeats them.
        initMap();

        Intent receivedIntent = getIntent();

        String activityFrom = receivedIntent.getStringExtra("activityFrom");

        // A missing "activityFrom" extra throws NullPointerException here; a value other than
        // "Setting" or "Message" sets up neither mode.
        if (activityFrom.equals("Setting")) {
            setupSetLocationButton();
        } else if (activityFrom.equals("Message")) {
            showLocationFromIntent();
        }

        LKApp.instance.session.setStatusBarColorBlack(this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
