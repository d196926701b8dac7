/*
 * Shows an about screen with a styled toolbar and a version line built from a fixed number, the
 * session's appVersion and an optional build string. String flags show a powered-by view and a
 * share button. The button sends text with a link made from the configured app name.
 */
package com.telbeto.veritak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;

public class SettingAboutActivity extends ReceiverBaseActivity {

    /**
     * Installs the toolbar as the action bar with an up arrow and an empty built-in title. The
     * separate title view gets bold secondary styling and the about title text.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_setting_about_toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setElevation(0);
        this.getSupportActionBar().setTitle("");
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);

        DeviceRegistrationRequest.applyBoldSecondaryText(this.findViewById(R.id.a_setting_about_toolbar_title));
        DeviceRegistrationRequest.applyStyle(this.findViewById(R.id.app_share_button), 4);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        ((TextView) this.findViewById(R.id.a_setting_about_toolbar_title)).setText(this.getString(R.string.title_activity_setting_about));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_about);

        setupToolbar();

        // A showbuildVertion of 0 gives a short "number:appVersion" line. Any other integer
        // prefixes the version label and adds a second line with the build string. A value that
        // isn't an integer makes parseInt throw.
        if (Integer.parseInt(getString(R.string.showbuildVertion)) == 0) {
            String version = "3.57";
            version += ":" + LKApp.instance.session.appVersion;
            ((TextView) findViewById(R.id.sa_version)).setText(version);
        } else {
            String version = getString(R.string.version)+"-"+"3.57";
            version += ":" + LKApp.instance.session.appVersion;
            version+="\nBuild "+ getString(R.string.buildVertion);
            ((TextView) findViewById(R.id.sa_version)).setText(version);
        }


        if (getString(R.string.config_showpowerdby).equals("1")) {
            findViewById(R.id.sa_poweredby).setVisibility(View.VISIBLE);
        }
        // The link is the base address with "mobile/" removed plus the app name with spaces
        // removed and lowercased, so "My App" gives "myapp". The share text formats
        // app_share_content with the app name and appends the link after a space.
        if (getString(R.string.config_appshare).equals("1")) {
            findViewById(R.id.app_share_button).setVisibility(View.VISIBLE);
            String str= "https://www.sharehost.example/mobile/";

            String appSlug = getString(R.string.config_appname);

            // replace removes every occurrence of "mobile/", not just a trailing one.
            str = str.replace("mobile/","");
            appSlug = appSlug.replace(" ","");

            appSlug =appSlug.toLowerCase();
            final String shareText = String.format(getString(R.string.app_share_content),getString(R.string.config_appname))+" "+str+appSlug;
            findViewById(R.id.app_share_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sends the text as plain text through a chooser titled "Share using".
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, shareText);
                    share.setType("text/plain");
                    startActivity(Intent.createChooser(share, "Share using"));
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting_about, menu);
        return true;
    }

    /**
     * Home closes the screen, and then its id still reaches the superclass call. action_settings
     * is consumed, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
