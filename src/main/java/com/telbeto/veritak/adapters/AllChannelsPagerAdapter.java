/*
 * Provides a pager with a single page, always a SpecialChannelFragment given the fixed argument
 * "position" = 5 whatever index is asked for; that page's title is an empty string.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telbeto.veritak.fragments.SpecialChannelFragment;
import com.telbeto.veritak.models.Triad;

import java.util.ArrayList;

public class AllChannelsPagerAdapter extends FragmentStatePagerAdapter {
	
	public static ArrayList<Triad> allChannels;

	public AllChannelsPagerAdapter(FragmentManager fm, Context context, ArrayList<Triad> allChannels) {
		super(fm);
		// The field is static, so each new adapter replaces the list every reader of
		// AllChannelsPagerAdapter.allChannels sees; ThreeColumnChannelAdapter appends loaded pages
		// to it.
		this.allChannels = allChannels;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putInt("position", 5);
		Fragment myFragment = new SpecialChannelFragment();
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return "";
		}
		return null;
	}

}
