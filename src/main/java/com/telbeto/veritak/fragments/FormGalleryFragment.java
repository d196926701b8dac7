/*
 * Hosts a tabbed ViewPager of pages for the channel whose id arrives in the "channelserverID"
 * argument. setupTabs builds a new ChannelPagerAdapter and links the tabs to it, at view creation
 * and again half a second after each resume. One receiver, registered for two actions, sets the
 * adapter on the pager again when the broadcast concerns a channel of type 3, which redraws the
 * pages.
 */
package com.telbeto.veritak.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.adapters.ChannelPagerAdapter;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.database.KastDatabase;

public class FormGalleryFragment extends Fragment {
    private View rootView;
    private Context context;
    private long channelServerId = 0;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ChannelPagerAdapter pagerAdapter;
    private Bundle savedState;

    /**
     * Channels of any type other than 3 are ignored; a missing serverchannelid extra is looked up
     * as 0.
     */
    BroadcastReceiver formChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KastDatabase dbkast = new KastDatabase(context);
            if (dbkast.getChannelType(intent.getLongExtra("serverchannelid", 0)) == 3) {
                switch (intent.getAction()) {
                    case "LKAPP.PROFILE.FORM.CHANGE":
                    case "NewMsg":
                        // Views and adapter stay null until setupTabs has run, so broadcasts that
                        // arrive earlier do nothing.
                        if (rootView != null && viewPager != null && pagerAdapter != null) {
                            viewPager.setAdapter(pagerAdapter);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Creates the adapter from the activity's fragment manager and the stored channel id, then
     * lets the TabLayout mirror its pages. Style 6 is applied to the tab strip through
     * DeviceRegistrationRequest.applyStyle.
     */
    private void setupTabs() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.form_tab);
        DeviceRegistrationRequest.applyStyle(tabLayout, 6);
        viewPager = (ViewPager) rootView.findViewById(R.id.form_viewpager);

        pagerAdapter = new ChannelPagerAdapter(getActivity().getSupportFragmentManager(), context, channelServerId);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);

        //Disable swipe
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch stops swiping; pages still change through the tabs.
                return true;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for setupTabs, which passes it to the pager adapter.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One receiver object with two registrations; the single unregisterReceiver in onDestroy
        // removes both.
        getActivity().registerReceiver(formChangeReceiver, new IntentFilter("NewMsg"));
        getActivity().registerReceiver(formChangeReceiver, new IntentFilter("LKAPP.PROFILE.FORM.CHANGE"));
        // getArguments must not be null here; a missing id defaults to 0.
        channelServerId = getArguments().getLong("channelserverID", 0);
        savedState = savedInstanceState;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_form_gallery, container, false);
        setupTabs();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(formChangeReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).currentScreen = "FormGalleryFrag";

        if (!((HomeActivity) getActivity()).deleteMode) {
            ((HomeActivity) getActivity()).updateToolbarForScreen(this.getString(R.string.config_appname));

            // Tabs are rebuilt half a second after resume, unless HomeActivity is in
            // delete mode or the fragment has left its activity by then.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) setupTabs();
                }
            }, 500);
        }
    }
}
