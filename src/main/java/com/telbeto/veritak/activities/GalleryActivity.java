package com.telbeto.veritak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.fragments.MediaFactory;

/**
 * Media gallery: one MediaFactory tab each for images, videos, audio and documents, of one
 * channel ("Channel_ID", local id) or of every channel (-1). The pages own the menu; the back key
 * goes to the visible page first (the "GALLERY.onBack" broadcast it listens for), which clears its
 * selection or calls onBackPressed.
 */
public class GalleryActivity extends ReceiverBaseActivity {

    static final MediaFactory.MediaType[] TABS = {MediaFactory.MediaType.Images, MediaFactory.MediaType.Videos,
            MediaFactory.MediaType.Audios, MediaFactory.MediaType.DOCs};

    long channelId;
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        channelId = getIntent().getLongExtra("Channel_ID", -1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.a_gallery_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);

        pager = (ViewPager) findViewById(R.id.a_gallery_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return MediaFactory.newInstance(TABS[position], channelId, -1);
            }

            @Override
            public int getCount() {
                return TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TABS[position].toString();
            }
        });
        ((TabLayout) findViewById(R.id.a_gallery_tabs)).setupWithViewPager(pager);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent(getString(R.string.config_appcode) + ".GALLERY.onBack"));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
