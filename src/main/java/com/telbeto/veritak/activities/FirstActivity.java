/*
 * The launcher, which is registration step A, and also step C (mobile number without company
 * fields) when started with "FromPending". As launcher it takes the notification extras and the
 * deep-link handle, registers the device when no registration is stored, builds the step sequence,
 * completes step A and hands on to LKStorage.launchNextScreen. Each step screen finishes on top of
 * it, so onRestart routes again; once registration is complete, or the user backed out of the
 * mobile verification (session.verificationCancelled), the launcher closes.
 */
package com.telbeto.veritak.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.callbacks.ToggleListener;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LKStorage;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.database.BaseRequest;
import com.telbeto.veritak.views.VerificationView;

public class FirstActivity extends ReceiverBaseActivity implements BaseRequest.StatusListener, ToggleListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Step C: the same mobile verification the subscription dialog shows.
        if (getIntent().getBooleanExtra("FromPending", false)) {
            View root = getLayoutInflater().inflate(R.layout.mobile_verification, null);
            setContentView(root);
            new VerificationView(this, root, this).setupViews();
            return;
        }

        takeLaunchExtras(getIntent());
        LocalDataStore local = new LocalDataStore(this);
        if (local.isRegistrationPending()) {
            LKApp.instance.session.registerDevice(this);
        } else if (local.getRegistrationSequence().isEmpty()) {
            // Registered, but the sequence was never built (an empty one would count as done).
            onSuccess();
        } else {
            launchNextScreen();
        }
    }

    /**
     * A tapped notification carries the chat keys as strings; BaseStorage reads "ctt" as an int.
     * A VIEW intent on config_deeplinkurl leaves the channel handle for ChannelSearchHandler.
     */
    void takeLaunchExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        // Each launch says afresh whether a notification opened the app.
        LKApp.instance.openedFromNotification = false;
        if (extras != null && extras.get("msgtype") != null) {
            Bundle notification = new Bundle();
            notification.putString("msgtype", String.valueOf(extras.get("msgtype")));
            try {
                notification.putInt("ctt", Integer.parseInt(String.valueOf(extras.get("ctt")).trim()));
            } catch (NumberFormatException e) {
                notification.putInt("ctt", 0);
            }
            if (extras.get("cmdid") != null) notification.putString("cmdid", String.valueOf(extras.get("cmdid")));
            if (extras.get("ctid") != null) notification.putString("ctid", String.valueOf(extras.get("ctid")));
            LKApp.instance.notificationExtras = notification;
            LKApp.instance.openedFromNotification = true;
        }

        Uri link = intent.getData();
        String prefix = getString(R.string.config_deeplinkurl);
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && link != null && link.toString().startsWith(prefix)) {
            LKApp.instance.deviceKey = link.toString().substring(prefix.length());
        }
    }

    void launchNextScreen() {
        LKStorage storage = new LKStorage(this);
        storage.launchNextScreen();
        if (storage.isDeviceRegCompleted())
            finish();
    }

    /**
     * Step A: the device is registered; the session takes the stored registration (device id,
     * URLs, what must be verified) and the sequence is built from it.
     */
    @Override
    public void onSuccess() {
        LKApp.instance.session.loadSettingsFromDb();
        LKStorage storage = new LKStorage(this);
        storage.updateRegistrationSequence();
        storage.completeStep("A");
        launchNextScreen();
    }

    @Override
    public void showError(String message) {
        LKApp.instance.session.showToast(message, Toast.LENGTH_LONG);
        finish();
    }

    /**
     * Back from a step screen: the launcher is started again under it, so the route goes on,
     * unless the user left the mobile verification without verifying.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (getIntent().getBooleanExtra("FromPending", false) || new LocalDataStore(this).isRegistrationPending())
            return;
        if (LKApp.instance.session.verificationCancelled) {
            LKApp.instance.session.verificationCancelled = false;
            finish();
        } else {
            launchNextScreen();
        }
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("FromPending", false))
            LKApp.instance.session.verificationCancelled = true;
        super.onBackPressed();
    }

    /**
     * Step C done: SmsVerificationHelper has saved the number and reloaded the settings.
     */
    @Override
    public void onToggle(boolean verified) {
        if (verified) {
            new LKStorage(this).completeStep("C");
            finish();
        }
    }
}
