/*
 * Builds a two-page pager for one channel. Page 0 is a FormListFragment, and every other position
 * is a ChannelSubmittedFragment, each created fresh with the page position and the channel id in
 * its arguments. getCount fixes the pages at 2, and getPageTitle labels position 1 "Submitted" and
 * any other position "Forms".
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telbeto.veritak.fragments.ChannelSubmittedFragment;
import com.telbeto.veritak.fragments.FormListFragment;

public class ChannelPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private long channelId = 0l;
    public ChannelPagerAdapter(FragmentManager fm , Context context, long channelId) {
        super(fm);
        this.context = context;
        this.channelId = channelId;
    }

    @Override
    public Fragment getItem(int position) {
        // Both fragment types receive the same two keys, "position" and "channelserverid". A
        // channelId of 0 is passed through unchanged.
        Bundle args = new Bundle();
        args.putInt("position",position);
        args.putLong("channelserverid",channelId);
        switch (position) {
            case 0 :
                FormListFragment form = new FormListFragment();
                form.setArguments(args);
                return form;
            default:
                ChannelSubmittedFragment channel = new ChannelSubmittedFragment();
                channel.setArguments(args);
                return channel;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            default: return "Forms";
            case 1 : return "Submitted";
        }
    }


}
