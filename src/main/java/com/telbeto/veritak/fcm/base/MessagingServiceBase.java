/*
 * Handles incoming Firebase data messages. It first asks the session to start the background
 * service if none is running. It then passes any rawdata entry to ConnectionHolder, which parses
 * it into a Bundle and processes it with the flag true.
 */
package com.telbeto.veritak.fcm.base;

import android.os.Bundle;

import com.telbeto.veritak.core.ConnectionHolder;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public abstract class MessagingServiceBase extends FirebaseMessagingService {
    protected final String tag = "FCM";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (LimeKastService.instance == null) {
            LKApp.instance.session.startServiceIfStopped();
        }
        Map<String, String> data = remoteMessage.getData();
        handleRawData(data);
        super.onMessageReceived(remoteMessage);
    }

    void handleRawData(Map<String, String> obj) {
        if (obj.containsKey("rawdata")) {
            String rawData = obj.get("rawdata");
            Bundle offlineKast = ConnectionHolder.getInstance(LKApp.instance).parseBundle(rawData);
            // Payloads without rawdata, or whose parse yields null, are dropped silently.
            if (offlineKast != null) {
                ConnectionHolder.getInstance(LKApp.instance).processBundle(offlineKast, true);
            }
        }
    }
}
