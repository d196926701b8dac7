/*
 * Shows a map and two buttons inside a Dialog built in onCreate, not in the activity's own content
 * view, and draws the session's stored location once the map is ready. Once a passive last-known
 * location exists, the set button connects a GoogleApiClient. Its onConnected stores the fused
 * provider's last location, redraws, sends a type-20 payload through sendAckRequest and closes the
 * activity three seconds later. A "FromPending" launch makes the dialog non-cancelable and hides
 * its cancel button.
 */
package com.telbeto.veritak.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapDialogActivity extends ReceiverBaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {
    /**
     * Holds the object LKApp.instance.session referred to when this activity was constructed; a
     * later replacement of that field is not seen here.
     */
    public DeviceRegistrationRequest settings = LKApp.instance.session;
    public GoogleApiClient apiClient;
    /**
     * Null until onMapReady; showLocation dereferences it, so onConnected checks it first.
     */
    GoogleMap map;
    public Dialog dialog;

    /**
     * Needs a non-null map. Draws only when both stored strings are non-null and non-empty,
     * replacing earlier markers. The camera jumps to the point, and with animate it then zooms to
     * level 12.
     */
    public void showLocation(boolean animate) {

        if (settings.locationLat != null && settings.locationLong != null && !settings.locationLat.isEmpty() && !settings.locationLong.isEmpty()) {
            LatLng currentLoc = new LatLng(Double.parseDouble(settings.locationLat), Double.parseDouble(settings.locationLong));
            map.clear();
            map.addMarker(new MarkerOptions().position(currentLoc).title("My Location"));

            map.moveCamera(CameraUpdateFactory.newLatLng(currentLoc));

            if (animate) {
                CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(settings.locationLat), Double.parseDouble(settings.locationLong)), 12);
                map.animateCamera(yourLocation);
            }
        }
    }

    public void initialize() {

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);

        setupButtons();

        // The client is built once and not connected here; connecting starts only from the set
        // button.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
    }


    public void setupButtons() {

        // The buttons belong to the dialog's layout, so they are looked up in the dialog, not in
        // the activity.
        Button set = (Button) dialog.findViewById(R.id.mapset);
        Button cancel = (Button) dialog.findViewById(R.id.mapcancel);

        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!new DeviceRegistrationRequest(MapDialogActivity.this).requestLocationIfDisabled()) {
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    Location loc;
                    // This passive last-known location only decides whether to go on; the location
                    // that gets saved comes from the fused provider in onConnected.
                    loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

                    if (loc == null) {
                        settings.showToast(getString(R.string.toast_gpsnoton), Toast.LENGTH_LONG);
                    } else {
                        // connect returns at once; onConnected runs later when the connection is
                        // made.
                        apiClient.connect();
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.activity_map_dialog);
        dialog.setTitle("Set Location");
        // With "FromPending" the dialog cannot be cancelled with back and shows no cancel button;
        // otherwise cancelling it finishes the activity.
        if(getIntent().getBooleanExtra("FromPending", false)){
            dialog.setCancelable(false);
            dialog.findViewById(R.id.mapcancel).setVisibility(View.GONE);
        }
        else {
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
        // In both modes a touch outside the dialog does not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.white);
        DeviceRegistrationRequest.applyStyle(dialog.findViewById(R.id.mapset), 3);
        DeviceRegistrationRequest.applyStyle(dialog.findViewById(R.id.mapcancel), 3);

        initialize();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The fused fix may be null, in which case nothing is saved and the client is
        // disconnected so a later tap can connect again.
        Location loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        if (loc != null) {

            new LocalDataStore(getApplicationContext()).saveLocation(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
            settings.loadSettingsFromDb();
            if (map != null) {
                showLocation(true);
            }

            // For device id "d1" at 12.5, 77.25 the payload is
            // "<lkkast><mtype>20</mtype><deviceid>d1</deviceid><lat>12.5</lat><lon>77.25</lon></lkkast>";
            // values are inserted without XML escaping.
            String payLoad = "<lkkast><mtype>" + 20 + "</mtype>"
                    + "<deviceid>" + settings.deviceId + "</deviceid><lat>" + String.valueOf(loc.getLatitude()) + "</lat><lon>" + String.valueOf(loc.getLongitude()) + "</lon></lkkast>";

            // The 20 passed here matches the mtype inside the payload.
            settings.sendAckRequest(payLoad, 20, "LOCATION", false, "");
            settings.showToast(getString(R.string.toast_locationdone), Toast.LENGTH_LONG);


            apiClient.disconnect();


            // The activity finishes 3000 ms later, so the toast and new marker stay on screen
            // meanwhile; onDestroy then dismisses the dialog.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 3000);

        } else {
            apiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is destroyed, so its window is not left
        // attached to a finished activity.
        dialog.dismiss();
        super.onDestroy();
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
    }

}
