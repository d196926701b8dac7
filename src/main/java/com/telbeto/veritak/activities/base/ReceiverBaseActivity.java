package com.telbeto.veritak.activities.base;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Makes plain registerReceiver calls go through LocalBroadcastManager, so subclasses get local
 * broadcasts by default.
 */
public abstract class ReceiverBaseActivity extends AppCompatActivity {

    /**
     * registers a broadcast receiver
     * @param receiver          Receiver
     * @param filter            Receiver intent filter
     * @param isLocal           register for local or global broadcasts
     * @return                  always null
     */
    public Intent registerScopedReceiver(BroadcastReceiver receiver, IntentFilter filter, boolean isLocal){
        // Local registration calls the overridden method below; global registration uses the
        // framework method through super.
        if(isLocal)
            registerReceiver(receiver,filter);
        else
            super.registerReceiver(receiver,filter);
        // Returns null even for global registration, so a sticky intent the framework returns is
        // dropped.
        return null;
    }

    /**
     * Unregisters a broadcast receiver
     * @param receiver          Receiver
     * @param isLocal           unregister a local or global receiver
     */
    public void unregisterScopedReceiver(BroadcastReceiver receiver, boolean isLocal){
        if(isLocal)
            unregisterReceiver(receiver);
        else
            super.unregisterReceiver(receiver);

    }

    /**
     * Overrides the broadcast call to local broadcast.
     * @param receiver          Receiver
     * @param filter            intent filter
     * @return                  always null
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Returns null because LocalBroadcastManager has no sticky intents to report.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,filter);
        return null;
    }

    /**
     * Unregisters a local broadcast receiver.
     * @param receiver          Receiver
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver){
        // Must pair with a local registration; a globally registered receiver needs
        // unregisterScopedReceiver with isLocal false.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

}
