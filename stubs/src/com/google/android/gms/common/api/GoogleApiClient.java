// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): the real
// client binds to the Play services app, a host program this host lacks. This one has nothing to
// bind to: connect() reports onConnected to the callbacks on the main thread at the next turn, as
// the real client does once bound; disconnect() ends the connection. The APIs it is built with
// (LocationServices) work on the device's own services through getContext().
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Kept for the caller's sake: the stand-in never fails to connect. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context.getApplicationContext() != null ? context.getApplicationContext() : context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connecting, connected;

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    public Context getContext() {
        return context;
    }

    public synchronized void connect() {
        if (connected || connecting) return;
        connecting = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting) return;      // disconnected before it got here
                    connecting = false;
                    connected = true;
                }
                for (ConnectionCallbacks c : callbacks) c.onConnected(null);
            }
        });
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }
}
