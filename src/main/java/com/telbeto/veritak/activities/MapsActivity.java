/*
 * Shows the session's stored location on a full-screen map. When started with "requestFrom" set to
 * "ReceptRange", it adds a seek bar for a channel's range in kilometres, drawn as a circle around
 * that location. onCreate stores the intent and calls initialize, which asks for the map and
 * builds a location client. onMapReady draws and only then connects that client; onConnected saves
 * the fused provider's last location, reloads the session and redraws. Releasing the seek bar
 * saves the range locally, sends a type-21 payload and redraws the circle.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends ReceiverBaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    public DeviceRegistrationRequest settings = LKApp.instance.session;
    public GoogleApiClient apiClient;
    Intent intent;
    GoogleMap map;
    /**
     * Set to this in onCreate and used as the context for LocalDataStore inside the seek bar
     * listener.
     */
    public Activity hostActivity;

    /**
     * Needs a non-null map. Adds a marker without clearing; each caller runs drawRangeCircle right
     * after, which clears the map and redraws circle and marker.
     */
    public void showLocation(boolean animate) {

        if (settings.locationLat != null && settings.locationLong != null && !settings.locationLat.isEmpty() && !settings.locationLong.isEmpty()) {

            LatLng currentLoc = new LatLng(Double.parseDouble(settings.locationLat), Double.parseDouble(settings.locationLong));
            map.addMarker(new MarkerOptions().position(currentLoc).title("My Location"));

            map.moveCamera(CameraUpdateFactory.newLatLng(currentLoc));

            if (animate) {
                CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(settings.locationLat), Double.parseDouble(settings.locationLong)), 12);
                map.animateCamera(yourLocation);
            }
        }
    }

    /**
     * Reads intent, so onCreate must set it first; a missing "requestFrom" extra throws
     * NullPointerException.
     */
    public void initialize() {

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);

        if (intent.getStringExtra("requestFrom").equals("ReceptRange")) {
            setupRangeSeekBar();
        }
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
    }

    public void setupRangeSeekBar() {

        findViewById(R.id.seekbarlayout).setVisibility(View.VISIBLE);

        SeekBar sbar = (SeekBar) findViewById(R.id.loc_seekbar);
        // With max 100 the range runs from 1 to 100 km, progress 0 being shown and sent as 1.
        sbar.setMax(100);
        final TextView rangeText = (TextView) findViewById(R.id.loc_seektext);

        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The server channel id goes into the payload and the local channel id keys the
                // stored range; both default to 0 when absent.
                Long scid = intent.getLongExtra("serverchannelID", 0);
                Long cid = intent.getLongExtra("channelID", 0);

                int range = 0;
                // Progress 0 becomes range 1; progress 35 stays 35.
                if (seekBar.getProgress() == 0) {
                    range = 1;
                } else {
                    range = seekBar.getProgress();
                }

                rangeText.setText(range + " KM ");

                new LocalDataStore(hostActivity).saveChannelRange(cid, range);

                // With device id "d1", server channel 7 and range 35 the payload is
                // "<lkkast><mtype>21</mtype><deviceid>d1</deviceid><channelid>7</channelid><range>35</range></lkkast>".
                String payLoad = "<lkkast><mtype>" + 21 + "</mtype>"
                        + "<deviceid>" + settings.deviceId + "</deviceid><channelid>" + scid + "</channelid><range>" + range + "</range></lkkast>";

                settings.sendAckRequest(payLoad, 21, "MILE_RANGE", false, "");

                drawRangeCircle();

            }
        });

        // Only onStopTrackingTouch acts, so setting the starting progress here neither saves nor
        // sends anything; the bar caps values above 100.
        sbar.setProgress(intent.getIntExtra("currentRange", 0));
        rangeText.setText((sbar.getProgress() == 0 ? 1 : sbar.getProgress()) + " KM ");
    }

    /**
     * Needs a non-null map, and reads the seek bar even when setupRangeSeekBar has not run. Clears
     * the map, then draws the circle and the marker again from the stored location.
     */
    public void drawRangeCircle() {

        if (settings.locationLat != null && settings.locationLong != null
                && !settings.locationLat.isEmpty() && !settings.locationLong.isEmpty()) {

            LatLng currentLoc = new LatLng(Double.parseDouble(settings.locationLat), Double.parseDouble(settings.locationLong));
            SeekBar sbar = (SeekBar) findViewById(R.id.loc_seekbar);
            map.clear();

            // Integer division happens before the subtraction. Progress 0 counts as 1 and 1/10 =
            // 0, giving zoom 11.5; progress 35 gives 3, zoom 8.5. From progress 50 up the result
            // is 6.5 or less and is raised to 7.
            float zoomLevel = (float) (11.5 - (sbar.getProgress() == 0 ? 1 : sbar.getProgress()) / 10);

            if (zoomLevel < 7) {
                zoomLevel = 7;
            }

            CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(currentLoc, zoomLevel);
            map.animateCamera(yourLocation);

            // The radius is in metres: progress 35 gives 35000 m, matching the "35 KM" label, and
            // progress 0 gives 1000 m, matching "1 KM".
            map.addCircle(new CircleOptions()
                    .center(currentLoc)
                    .radius(sbar.getProgress() <= 0 ? 1000 : sbar.getProgress() * 1000)
                    .strokeColor(Color.parseColor("#ff52a9ff")));

            map.addMarker(new MarkerOptions()
                    .position(currentLoc)
                    .title("My Location"));
        }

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

    @Override
    public void onConnected(Bundle bundle) {

        Location loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        if (loc != null) {

            new LocalDataStore(getApplicationContext()).saveLocation(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
            settings.loadSettingsFromDb();
            showLocation(true);
            drawRangeCircle();
            settings.showToast(getString(R.string.toast_locationdone), Toast.LENGTH_LONG);
        }

        // Disconnects even when no fix was available.
        apiClient.disconnect();

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;
        showLocation(true);
        drawRangeCircle();
        // Connecting only after map is set means onConnected, which draws without a null check,
        // finds the map already assigned.
        apiClient.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // hostActivity and intent are set before initialize, because initialize and the seek bar
        // listener it installs read them.
        hostActivity = this;
        intent = getIntent();

        initialize();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_maps, menu);
        return true;
    }

}
