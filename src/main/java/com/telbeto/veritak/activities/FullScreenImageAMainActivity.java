package com.telbeto.veritak.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.fragments.FullScreenImageFragment;
import com.telbeto.veritak.models.MediaItem;

import java.util.ArrayList;

/**
 * Swipes through the images of the "mediaData" list in full screen, one FullScreenImageFragment
 * per item, starting at "mediaDataPosition".
 */
public class FullScreenImageAMainActivity extends ReceiverBaseActivity {

    ArrayList<MediaItem> items;
    ViewPager pager;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        items = (ArrayList<MediaItem>) getIntent().getSerializableExtra("mediaData");
        if (items == null) items = new ArrayList<MediaItem>();

        pager = (ViewPager) findViewById(R.id.a_fullscreen_pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                FullScreenImageFragment page = new FullScreenImageFragment();
                Bundle args = new Bundle();
                args.putSerializable("LM.DATA", items.get(position));
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return items.size();
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("mediaDataPosition", 0), false);
    }
}
