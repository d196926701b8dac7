/*
 * Makes sure the background service runs after any broadcast it receives: when the session has a
 * device id and no service instance exists, it asks the session to start it.
 */
package com.telbeto.veritak.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;

public class LKBootReceiver extends BroadcastReceiver{
    DeviceRegistrationRequest settings;
    @Override
    public void onReceive(Context context, Intent intent) {
        settings = ((LKApp) context.getApplicationContext()).session;
        if (settings.deviceId != null && LimeKastService.instance == null) {
            settings.startServiceIfStopped();
        }
    }
}
