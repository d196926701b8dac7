/*
 * Starts or stops the app's sync manager when location providers change. With both GPS and network
 * providers off it stops the manager; otherwise it starts it if local tracking is enabled or the
 * app is marked as in background.
 */
package com.telbeto.veritak.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;

public class LocationProviderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager locationManager = (LocationManager) LKApp.instance.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps_enabled && !network_enabled) {
            LKApp.instance.stopSyncManager();
        } else {
            LocalDataStore settings = new LocalDataStore(context);
            // With a provider on, tracking off and the app in foreground, nothing is called.
            if (settings.isTrackingEnabled() || LKApp.instance.isBackground) {
                LKApp.instance.startSyncManager();
            }
        }
    }
}
