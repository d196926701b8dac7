/*
 * The user's profile form: registration step G, a forced form update (both "FROM" Flash), and
 * Settings / links in forms ("FROM" Settings). It is IntroFormActivity (the FormView host with
 * its bridge and media chain) opened on the profile's form; a submitted form is kept as the
 * profile's FormData, which clears its needs-update flag and, in Flash mode, completes step G.
 */
package com.telbeto.veritak.activities;

import android.database.Cursor;
import android.os.Bundle;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LKStorage;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Contact2;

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
        String formHtml = "";
        Cursor form = new LocalDataStore(this).getFormCursor(profile.formId);
        if (form.moveToFirst())
            formHtml = form.getString(form.getColumnIndex("HtmlDataBody"));
        form.close();
        // IntroFormActivity loads the form named by these extras.
        getIntent().putExtra("introid", formHtml);
        getIntent().putExtra("formid", profile.formId);
        super.onCreate(savedInstanceState);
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
