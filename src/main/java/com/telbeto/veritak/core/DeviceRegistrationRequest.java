package com.telbeto.veritak.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.database.BaseRequest;

/**
 * Supplies the endpoint, log tag and API key used by BaseRequest for device registration.
 */
public class DeviceRegistrationRequest extends BaseRequest {

    // Set when the location step was finished from the start-up flow / when the user left the
    // mobile verification screen without verifying.
    public boolean launchedFromFlash = false;
    public boolean verificationCancelled = false;

    /**
     * After a successful SMS code check: the stored row is written by the caller, the session
     * reflects it at once.
     */
    public void onNumberVerified() {
        isMobileVerified = 1;
    }

    /**
     * The server's version rule as stored (VERSION_UPGRADE_INFO, MIN_VERSION_SUPPORTED; DEVICE_BLOCK stores the
     * block): the settings are loaded, and when this app's version code is below the current or the minimum
     * version, the person is told and led to urlAppUpgrade. An update of type 1, or a minimum whose expiry date
     * has passed, is forced: the upgrade page opens at once; otherwise a notification leads there.
     */
    public void checkAppVersion() {
        loadSettingsFromDb();
        final Context app = LKApp.instance;
        int own;
        try {
            own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (own >= Math.max(minAppVersion, currentAppVersion) || urlAppUpgrade == null || urlAppUpgrade.isEmpty())
            return;
        final boolean forced = appUpdateType == 1 || own < minAppVersion && (minAppVersionExpiryDate == null
                || minAppVersionExpiryDate.compareTo(getCurrentTimestamp()) <= 0);
        final String text = appUpdateInfo != null && !appUpdateInfo.isEmpty() ? appUpdateInfo
                : app.getString(R.string.app_upgrade_due, appName);
        final Intent upgrade = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAppUpgrade)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(text, Toast.LENGTH_LONG);
                if (forced) {
                    app.startActivity(upgrade);
                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(app.getString(R.string.update)).setContentText(text).setAutoCancel(true)
                            .setContentIntent(PendingIntent.getActivity(app, 0, upgrade, PendingIntent.FLAG_IMMUTABLE));
                    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(3, builder.build());
                }
            }
        });
    }

    /** Waiting (3) or restricted (6): what the device kept (channels, kasts, chats) goes; the registration stays. */
    public void resetStoredData() {
        new LocalDataStore(LKApp.instance).clearDeviceData();
    }

    /**
     * Until the server's decision loads the stored settings again, the device sends nothing and calls no web
     * service; it still receives, so the decision (DEVICE_REG_STATUS) reaches it.
     */
    public void disableDevice() {
        sendMessages = 0;
        accessWebservices = 0;
    }

    public DeviceRegistrationRequest(Context context){
        super(context);
    }

    @Override
    protected String getUrl(){
        // The system property "veritak.registration.url" points the app at another backend (e.g. the
        // stand-in on this machine); without it the given URL stays.
        return System.getProperty("veritak.registration.url",
                "https://www.sample-service.example/mobile/registration/lk_device_regisration");
    }

    @Override
    protected String getTag(){
        return "LKRegister";
    }

    @Override
    protected String getApiKey(){
        return "YOUR_API_KEY";
    }

}
