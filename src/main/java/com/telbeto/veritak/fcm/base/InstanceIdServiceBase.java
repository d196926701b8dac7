/*
 * Reports a changed Firebase token to the server. When the refreshed token differs from the stored
 * one and the session has a device id, it sends an XML message with device id, token and
 * timestamp, then stores the token. Without a device id it deletes the instance id on a background
 * thread instead. The superclass handler is called at the end.
 */
package com.telbeto.veritak.fcm.base;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public abstract class InstanceIdServiceBase extends FirebaseInstanceIdService {
    protected final String tag = "FCM";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken != null) {
            LocalDataStore localDataStore = new LocalDataStore(LKApp.instance);
            // An unchanged token is skipped, so repeated refreshes send nothing.
            if (!refreshedToken.equals(localDataStore.getFcmToken())) {
                if (LKApp.instance.session.deviceId != null) {
                    String uid = "Token_" + refreshedToken;
                    // The uid is the token prefixed with Token_, so each distinct token gets its
                    // own uid.
                    LKApp.instance.session.sendAckRequest(buildTokenMessage(refreshedToken), 32, uid, true, "");
                    localDataStore.saveFcmToken(refreshedToken, 1);
                } else {
                    // No device registered: drop the instance id on a background thread
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // deleteInstanceId blocks on network I/O, so it runs off this
                                // thread; any failure is ignored.
                                FirebaseInstanceId.getInstance().deleteInstanceId();
                            }catch (Exception e){}
                        }
                    });
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                }
            }
        }
        super.onTokenRefresh();
    }

    String buildTokenMessage(String refreshedToken) {
        return "<lkkast><mtype>10</mtype>" + "<deviceid>" + LKApp.instance.session.deviceId +
                "</deviceid><notifkey>" + refreshedToken + "</notifkey><date>" + LKApp.instance.session.getCurrentTimestamp() + "</date></lkkast>";
    }
}
