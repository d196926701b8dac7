/*
 * Edits a grid of download preferences: for each of three connection types and four media types
 * one checkbox stores a 0 or 1 flag through LocalDataStore. Connection numbers follow the view
 * ids, with a_set_wifi_* boxes using 1, a_set_md_* using 2 and a_set_roming_* using 3, while media
 * numbers are image 1, audio 2, video 3 and PDF 4 in every group. loadSettings reads saved rows
 * into the boxes and setupListeners writes each change back, and onCreate runs them in that order
 * so the initial setChecked calls are not saved again.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LocalDataStore;

public class SettingMediaDLActivity extends ReceiverBaseActivity {
    Activity activity;
    /**
     * Styles the toolbar and title, then applies applyStyle with the same style argument 7 to
     * all twelve checkboxes.
     */
    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_setting_media_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.a_setting_media_toolbar_title)).setText(getString(R.string.mediaad));
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.applyBoldSecondaryText(findViewById(R.id.a_setting_media_toolbar_title));
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_md_image),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_md_audio),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_md_video),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_md_pdf),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_wifi_image),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_wifi_audio),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_wifi_video),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_wifi_pdf),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_roming_image),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_roming_audio),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_roming_video),7);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.a_set_roming_pdf),7);
    }
    /**
     * Converts the boolean to 1 or 0 and passes the connection and media numbers through
     * unchanged; unchecking a_set_md_video, for example, becomes updateDownloadSetting(0, 2, 3). A
     * new LocalDataStore is created with the application context on every change.
     */
    public void saveDownloadSetting(boolean val,int conn,int mType) {
        new LocalDataStore(getApplicationContext()).updateDownloadSetting((val==true?1:0),conn,mType);
    }
    /**
     * Each listener fires on any change of its box, whether from a tap or from setChecked, so
     * attaching them before loadSettings would save loaded values that change a box's state
     * straight back.
     */
    public void setupListeners() {
        ((CheckBox)findViewById(R.id.a_set_wifi_image)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Connection type 1 group; the media argument runs 1 to 4 for image, audio, video
                // and PDF, in the same order in which loadSettings reads the columns.
                saveDownloadSetting(b,1,1);
            }
        });
        ((CheckBox)findViewById(R.id.a_set_wifi_audio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveDownloadSetting(b,1,2);
            }
        });
        ((CheckBox)findViewById(R.id.a_set_wifi_video)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveDownloadSetting(b,1,3);
            }
        });
        ((CheckBox)findViewById(R.id.a_set_wifi_pdf)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveDownloadSetting(b,1,4);
            }
        });

        ((CheckBox)findViewById(R.id.a_set_md_image)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Connection type 2 group, same media order.
                saveDownloadSetting(b,2,1);
            }
        });
        ((CheckBox)findViewById(R.id.a_set_md_audio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveDownloadSetting(b,2,2);
            }
        });
        ((CheckBox)findViewById(R.id.a_set_md_video)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveDownloadSetting(b,2,3);
            }
        });
        ((CheckBox)findViewById(R.id.a_set_md_pdf)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveDownloadSetting(b,2,4);
            }
        });

        ((CheckBox)findViewById(R.id.a_set_roming_image)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Connection type 3 group, same media order.
                saveDownloadSetting(b,3,1);
            }
        });
        ((CheckBox)findViewById(R.id.a_set_roming_audio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveDownloadSetting(b,3,2);
            }
        });
        ((CheckBox)findViewById(R.id.a_set_roming_video)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveDownloadSetting(b,3,3);
            }
        });
        ((CheckBox)findViewById(R.id.a_set_roming_pdf)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveDownloadSetting(b,3,4);
            }
        });
    }
    /**
     * Reads every settings row and sets the matching boxes. An empty table gets one default row
     * for each connection type, 1, 2 and 3, and then the method calls itself to read them; the
     * outer cursor stays open until that inner call returns, then is closed below.
     */
    public void loadSettings() {
        LocalDataStore store = new LocalDataStore(getApplicationContext());
        Cursor cur = store.queryDownloadSettings();
        if (cur.getCount()==0) {
            // create default rows for the three connection types, then reload
            store.insertDownloadSetting(1);
            store.insertDownloadSetting(2);
            store.insertDownloadSetting(3);
            // The second pass finds the three new rows and takes the else branch; their flag
            // values are whatever insertDownloadSetting stored.
            loadSettings();
        }else{
            // The do-while reads the first row without a check, which the non-zero count
            // guarantees; the loop ends once moveToNext passes the last row.
            cur.moveToFirst();
            do {
                // getColumnIndexOrThrow throws IllegalArgumentException if a column name is
                // missing. Rows whose ConnectionType is not 1, 2 or 3 match no case and are
                // skipped, and if two rows share a type the later one sets the boxes last.
                int conn = cur.getInt(cur.getColumnIndexOrThrow("ConnectionType"));
                switch (conn) {
                    case 1:{
                        // Only a stored value of exactly 1 checks a box; 0 or any other number
                        // unchecks it, so a row with DownloadImage 2 shows unchecked.
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadImage"))==1) ((CheckBox)findViewById(R.id.a_set_wifi_image)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_wifi_image)).setChecked(false);
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadAudio"))==1) ((CheckBox)findViewById(R.id.a_set_wifi_audio)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_wifi_audio)).setChecked(false);
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadVideo"))==1) ((CheckBox)findViewById(R.id.a_set_wifi_video)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_wifi_video)).setChecked(false);
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadPDF"))==1) ((CheckBox)findViewById(R.id.a_set_wifi_pdf)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_wifi_pdf)).setChecked(false);
                        break;
                    }
                    // Connection type 2 fills the a_set_md_* boxes.
                    case 2:{
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadImage"))==1) ((CheckBox)findViewById(R.id.a_set_md_image)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_md_image)).setChecked(false);
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadAudio"))==1) ((CheckBox)findViewById(R.id.a_set_md_audio)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_md_audio)).setChecked(false);
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadVideo"))==1) ((CheckBox)findViewById(R.id.a_set_md_video)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_md_video)).setChecked(false);
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadPDF"))==1) ((CheckBox)findViewById(R.id.a_set_md_pdf)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_md_pdf)).setChecked(false);
                        break;
                    }
                    // Connection type 3 fills the a_set_roming_* boxes.
                    case 3:{
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadImage"))==1) ((CheckBox)findViewById(R.id.a_set_roming_image)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_roming_image)).setChecked(false);
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadAudio"))==1) ((CheckBox)findViewById(R.id.a_set_roming_audio)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_roming_audio)).setChecked(false);
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadVideo"))==1) ((CheckBox)findViewById(R.id.a_set_roming_video)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_roming_video)).setChecked(false);
                        if (cur.getInt(cur.getColumnIndexOrThrow("DownloadPDF"))==1) ((CheckBox)findViewById(R.id.a_set_roming_pdf)).setChecked(true); else ((CheckBox)findViewById(R.id.a_set_roming_pdf)).setChecked(false);
                        break;
                    }
                }
                cur.moveToNext();
            }while(!cur.isAfterLast());
        }
        // Closes this call's cursor on both branches; in the empty case the cursor from the
        // recursive call was already closed inside it.
        cur.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_media_dl);
        // setupViews needs the layout set just above, because it finds the toolbar and checkboxes
        // by id.
        setupViews();
        activity = this;
        // Loading before attaching listeners keeps the setChecked calls from triggering
        // saveDownloadSetting; if the two were swapped, every box loaded as checked would fire its
        // listener and be written back to the store.
        loadSettings();
        setupListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting_media_dl, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (item.getItemId()) {
            // The toolbar home button finishes the activity, then the item still falls through to
            // the action_settings check and the superclass.
            case android.R.id.home:
                finish();
                break;

        }
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
