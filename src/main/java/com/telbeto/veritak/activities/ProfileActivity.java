/*
 * The user's profile form: registration step G, a forced form update (both "FROM" Flash), and
 * Settings / links in forms ("FROM" Settings). It is IntroFormActivity (the FormView host with
 * its bridge and media chain) opened on the profile's form; a submitted form is kept as the
 * profile's FormData, which clears its needs-update flag and, in Flash mode, completes step G.
 */
package com.telbeto.veritak.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LKStorage;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Contact2;
import com.telbeto.veritak.utils.FormDownloadTask;

public class ProfileActivity extends IntroFormActivity {

    /** Where the screen was opened from; only the name travels, in the "FROM" extra. */
    public enum LaunchSource { Flash, Settings }

    LaunchSource from = LaunchSource.Settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String source = getIntent().getStringExtra("FROM");
        if (LaunchSource.Flash.toString().equals(source))
            from = LaunchSource.Flash;

        Contact2 profile = LKApp.instance.session.contact;
        // IntroFormActivity reads these extras; loadProfileForm puts the form into its page.
        getIntent().putExtra("introid", "");
        getIntent().putExtra("formid", profile.formId);
        super.onCreate(savedInstanceState);
        registerReceiver(formReceiver, new IntentFilter("LKAPP.PROFILE.FORM.CHANGE"));
        loadProfileForm(true);
    }

    BroadcastReceiver formReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("formid", 0) == formId)
                loadProfileForm(true);
        }
    };

    /**
     * Loads the stored form into the page. As SubscribeFragment does for an intro form, a form not
     * stored yet is asked for (mtype 65, answered by its FORM_MASTER), and one whose parts are still
     * URLs is downloaded first.
     */
    void loadProfileForm(boolean download) {
        Cursor form = new LocalDataStore(this).getFormCursor(formId);
        if (!form.moveToFirst()) {
            LKApp.instance.session.sendAckRequest("<lkkast><mtype>65</mtype><deviceid>" + LKApp.instance.session.deviceId
                    + "</deviceid><formid>" + formId + "</formid></lkkast>", 65, "Form_" + formId, true, "");
        } else if (download && form.getInt(form.getColumnIndex("BodyDownloadStatus")) == 0) {
            new FormDownloadTask(FormDownloadTask.partsOf(form), new FormDownloadTask.FormDownloadListener() {
                @Override
                public void onFormDownloaded(long formID) {
                    loadProfileForm(false);
                }
            }, LKApp.instance);
        } else {
            formView.loadFormData(form.getString(form.getColumnIndex("HtmlDataBody")), false);
        }
        form.close();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(formReceiver);
        super.onDestroy();
    }

    /**
     * Runs on every exit; only a submitted form is saved.
     */
    @Override
    void setResultWithData() {
        super.setResultWithData();
        if (introData == null || introData.isEmpty())
            return;
        Contact2 profile = LKApp.instance.session.contact;
        profile.formData = introData;
        profile.needUpdate = false;
        profile.save();
        if (from == LaunchSource.Flash && !getIntent().getBooleanExtra("needFormUpdate", false))
            new LKStorage(this).completeStep("G");
        else if (from == LaunchSource.Flash)
            // The forced update of a registered device: the launcher is gone, so go on from here.
            new LKStorage(this).launchNextScreen();
    }
}
