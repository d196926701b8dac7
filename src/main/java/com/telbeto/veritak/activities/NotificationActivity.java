/*
 * Lets the user turn notifications and their sound on or off, saving each change through
 * LocalDataStore. Both switches start from the shared registration's state. The sound switch shows
 * the opposite of muted and is enabled only while notifications are on. Turning notifications off
 * also disables and unchecks the sound switch; if that changes its state, its own listener stores
 * muted as 1.
 */
package com.telbeto.veritak.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;

/**
 * This class is activity for notification setting
 */


public class NotificationActivity extends ReceiverBaseActivity {

    /**
     * Matched by index with thumbColors, so unchecked maps to light gray and checked to the accent
     * color; the minus sign means the checked state is absent.
     */
    int[][] stateList = new int[][]{
            new int[]{-android.R.attr.state_checked},  // unchecked
            new int[]{android.R.attr.state_checked} // checked
    };

    /**
     * Built when the activity object is created, so ServerConfig.navIconColor must already hold a
     * hex color without the '#'.
     */
    int[] thumbColors = new int[]{
            Color.LTGRAY,
            Color.parseColor("#" + ServerConfig.navIconColor)
    };

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#" + ServerConfig.navTextColor));
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);
        setupToolbar();

        final LocalDataStore dataStore = new LocalDataStore(LKApp.instance);

        final SwitchCompat notificationNtSwitch = (SwitchCompat) findViewById(R.id.notification);
        final SwitchCompat soundNtSwitch = (SwitchCompat) findViewById(R.id.mute);

        notificationNtSwitch.setChecked(LKApp.instance.session.isNotificationEnabled);

        android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.graphics.drawable.DrawableCompat.wrap(notificationNtSwitch.getThumbDrawable()), new ColorStateList(stateList, thumbColors));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.graphics.drawable.DrawableCompat.wrap(soundNtSwitch.getThumbDrawable()), new ColorStateList(stateList, thumbColors));

        // Initial states are set before the listeners are attached, so opening the screen writes
        // nothing to dataStore.
        soundNtSwitch.setChecked(!LKApp.instance.session.isAppMuted);
        soundNtSwitch.setEnabled(LKApp.instance.session.isNotificationEnabled);

        notificationNtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                soundNtSwitch.setEnabled(isChecked);
                // Turning notifications back on rechecks sound too, so any earlier mute choice is
                // replaced by sound on.
                soundNtSwitch.setChecked(isChecked);

                dataStore.setNotificationEnabled(isChecked ? 1 : 0);
            }
        });

        soundNtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means sound on, so the stored value is inverted: checked stores muted 0,
                // unchecked stores 1.
                dataStore.setMuted(isChecked ? 0 : 1);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
