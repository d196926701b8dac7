// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService),
// whose pre-AndroidX versions are not served. Nothing is pushed from outside: a message reaches
// the service as the system would deliver it, an intent with action
// com.google.firebase.MESSAGING_EVENT (or com.google.android.c2dm.intent.RECEIVE) whose extras
// are the message; onStartCommand hands it to handleIntent on a worker thread, which turns the
// extras into a RemoteMessage and calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(intent);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    /** Delivers one message intent on the calling thread. */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.google.firebase.MESSAGING_EVENT".equals(action) || "com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            String type = intent.getStringExtra("message_type");
            if (type == null || "gcm".equals(type)) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
