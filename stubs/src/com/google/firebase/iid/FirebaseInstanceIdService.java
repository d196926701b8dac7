// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceIdService), whose
// pre-AndroidX versions are not served. The service calls onTokenRefresh when it is started with
// action com.google.firebase.INSTANCE_ID_EVENT (FirebaseInstanceId's stand-in sends it when it
// makes a new token).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && FirebaseInstanceId.ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
