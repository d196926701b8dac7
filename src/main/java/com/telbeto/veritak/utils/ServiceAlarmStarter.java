/*
 * Starts LimeKastService when ActivityManager's running-service list does not include it, and
 * otherwise does nothing.
 */
package com.telbeto.veritak.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telbeto.veritak.core.LimeKastService;

public class ServiceAlarmStarter extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // The whole list is scanned; a match on the fully qualified class name sets isRunning.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ((LimeKastService.class.getName()).equals(service.service.getClassName())) {
                isRunning = true;
            }
        }
        if (!isRunning) {
            Intent restartService = new Intent(getApplicationContext(), LimeKastService.class);
            getApplicationContext().startService(restartService);
        }
        // START_NOT_STICKY tells Android not to recreate this starter after killing it.
        return Service.START_NOT_STICKY;
    }
}
