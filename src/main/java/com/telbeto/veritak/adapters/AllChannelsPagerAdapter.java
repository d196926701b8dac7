package com.telbeto.veritak.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.x;

import com.telbeto.veritak.fragments.SpecialChannelFragment;
import com.telbeto.veritak.models.Triad;

import java.util.ArrayList;

/**
 * Single page showing the shared allChannels list.
 */
public class AllChannelsPagerAdapter extends x {
	
	public static ArrayList<Triad> allChannels;

	public AllChannelsPagerAdapter(r fm, Context context, ArrayList<Triad> allChannels) {
		super(fm);
		this.allChannels = allChannels;
	}

	@Override
	public m a(int position) {
		Bundle args = new Bundle();
		// Passes 5 as the position so the fragment uses list type 5, the all-channels list,
		// whatever the page index.
		args.putInt("position", 5);
		m myFragment = new SpecialChannelFragment();
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public int b() {
		return 1;
	}

	@Override
	public CharSequence c(int position) {
		switch (position) {
		case 0:
			return "";
		}
		return null;
	}

}
