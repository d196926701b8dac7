/*
 * Builds the settings menu as a ListView of SettingItem rows and routes each tap to a screen, a
 * browser or an email chooser. setupItems decides which rows exist from ServerConfig values, then
 * one click listener switches on the item id the adapter reports to pick the action. onCreate must
 * set the content view before setupToolbar and setupItems, since both look views up by id, and it
 * fills the activity field that the listener uses as its Intent context.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.SettingsAdapter;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.SettingItem;

import java.util.ArrayList;

public class SettingListActivity extends ReceiverBaseActivity {
    /**
     * Set in onCreate; the click listener uses it as the Intent context because inside the
     * anonymous class this refers to the listener, not the activity.
     */
    Activity activity;
    /**
     * Installs the toolbar through a(toolbar) and styles it; the visible title comes from the
     * separate title TextView, which gets its own font and the title string.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_setting_list_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        DeviceRegistrationRequest.applyBoldSecondaryText(findViewById(R.id.a_setting_list_toolbar_title));
        ((TextView) findViewById(R.id.a_setting_list_toolbar_title)).setText(getString(R.string.title_activity_setting_list));
    }
    public void setupItems() {
        ListView lv = (ListView) findViewById(R.id.sl_list);
        // Rows appear in insertion order, so their numbers are not in sequence: with every
        // optional row present the list reads 1, 8, 2, 3, 4, 5, 7, 6. Each number must match a
        // case in the listener below.
        ArrayList<SettingItem> items = new ArrayList<SettingItem>();
        items.add(new SettingItem(1, "Profile", "fa-user"));
        // The Cart row is added only when isPaymentEnabled is exactly 1; any other value hides it.
        if (ServerConfig.isPaymentEnabled==1) {items.add(new SettingItem(8, "Cart", "fa-shopping-cart"));}
        items.add(new SettingItem(2, "Location", "fa-map-marker"));
        items.add(new SettingItem(3, "Media Download", "fa-download"));
        items.add(new SettingItem(4, "Notification", "fa-bell"));
        items.add(new SettingItem(5, "Privacy Policy", "fa-lock"));
        // feedback entry only when a feedback address is configured
        if (ServerConfig.feedbackEmail!=null && !ServerConfig.feedbackEmail.trim().isEmpty() && !ServerConfig.feedbackEmail.trim().equals("0")) {
            // A whitespace-only value and one that trims to "0", such as " 0 ", both count as no
            // address and leave this row out.
            items.add(new SettingItem(7,"Send Feedback","fa-pencil-square-o"));
        }
        items.add(new SettingItem(6, "About", "fa-info"));
        SettingsAdapter adapter = new SettingsAdapter(this, items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The switch assumes the adapter's row id carries the SettingItem number, not the
                // list position; narrowing the long to int keeps these small numbers unchanged.
                int id = (int)l;
                switch (id) {
                    case 1:{
                        //open profile setting
                        new LocalDataStore(LKApp.instance).setLastScreen(1);

                        // The last screen is recorded before launching, and the FROM extra passes
                        // the Settings mode as its string name.
                        Intent a = new Intent(activity, ProfileActivity.class);
                        a.putExtra("FROM", ProfileActivity.LaunchSource.Settings.toString());
                        startActivity(a);
                        break;
                    }
                    case 2:{
                        //open map
                        Intent a = new Intent(activity, SettingMapsActivity.class);
                        // SettingMapsActivity checks this extra: "Setting" turns on its toolbar
                        // home button and style, and only "Flash" makes it finish after a location
                        // fix, so this caller stays on the map.
                        a.putExtra("activityFrom","Setting");
                        startActivity(a);
                        break;
                    }
                    case 3:{
                        Intent a = new Intent(activity, SettingMediaDLActivity.class);
                        startActivity(a);
                        break;
                    }
                    case 4:{
                        Intent a = new Intent(activity, NotificationActivity.class);
                        startActivity(a);
                        break;
                    }
                    case 5:
                        //open the privacy policy page
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            if (!ServerConfig.privacyUrl.startsWith("http://") && !ServerConfig.privacyUrl.startsWith("https://"))
                                ServerConfig.privacyUrl = "http://" + ServerConfig.privacyUrl;
                            intent.setData(Uri.parse(ServerConfig.privacyUrl));
                            startActivity(intent);
                        } catch (Exception e) {
                            // Any exception, such as no app to handle the view intent or a null
                            // privacyUrl failing at startsWith, ends in a short toast instead of a
                            // crash.
                            LKApp.instance.session.showToast(getString(R.string.toast_notopenurl), Toast.LENGTH_SHORT);
                        }
                        break;
                    case 6: {
                        Intent a = new Intent(activity, SettingAboutActivity.class);
                        startActivity(a);
                        break;
                    }
                    case 7:{
                        //send feedback
                        String ver = "3.57" + " : " + LKApp.instance.session.appVersion;
                        // The subject combines the app name with a fixed prefix and the registered
                        // appVersion, joined by " : ".
                        String subject = "Feedback from " + getString(R.string.config_appname) + " Android app (Version - " + ver + ") ";
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("plain/text");
                        // The recipient is the same feedbackEmail that gated this row, passed
                        // untrimmed; the body is left empty.
                        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ServerConfig.feedbackEmail});
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                        Intent  mailer = Intent.createChooser(sendIntent, "Send Feedback");
                        startActivity(mailer);
                        break;
                    }
                    case 8:{
                        // Reachable only when the Cart row was added, that is when isPaymentEnabled
                        // was 1 at setupItems time.
                        Intent a = new Intent(activity, PaymentTransactionActivity.class);
                        startActivity(a);
                        break;
                    }
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_list);
        activity = this;
        setupToolbar();
        setupItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still falls through to the checks below, so the result
        // comes from the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        // The action_settings menu entry is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
