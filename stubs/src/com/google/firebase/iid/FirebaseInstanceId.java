// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), whose
// pre-AndroidX versions are not served. The token is a random value made on this device and kept
// in SharedPreferences; nothing is sent to Google. A newly made token is announced to the app's
// FirebaseInstanceIdService (action com.google.firebase.INSTANCE_ID_EVENT), as the library does.
package com.google.firebase.iid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

public class FirebaseInstanceId {
    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String PREFS = "com.google.android.gms.appid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        Context app = currentApplication();
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        // one instance per application (a new application, as in a new test, gets its own)
        if (instance == null || instance.context != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /** The stored token; a new one is made (and announced) when none is stored. */
    public String getToken() {
        String token;
        synchronized (this) {
            SharedPreferences prefs = prefs();
            token = prefs.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            token = newToken();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        announceRefresh();
        return token;
    }

    /** Drops the stored token; the next getToken makes a new one. */
    public void deleteInstanceId() throws IOException {
        synchronized (this) {
            prefs().edit().remove(KEY_TOKEN).commit();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String newToken() {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[8];
        byte[] rest = new byte[105];
        random.nextBytes(id);
        random.nextBytes(rest);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(id, flags).substring(0, 11) + ":APA91b" + Base64.encodeToString(rest, flags);
    }

    private void announceRefresh() {
        Intent intent = new Intent(ACTION_INSTANCE_ID_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null) {
            return;
        }
        for (ResolveInfo info : services) {
            Intent explicit = new Intent(intent)
                    .setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            try {
                context.startService(explicit);
            } catch (RuntimeException ignored) {
                // background start not allowed now; the app asks for the token again later
            }
        }
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app instanceof Application ? ((Application) app).getApplicationContext() : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
