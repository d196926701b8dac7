/*
 * Holds five lists of channel rows in static fields, together with the selected tab index and a
 * count of invited channels not yet subscribed, so other adapters can read and extend them without
 * a reference to this instance. The pager itself shows one page titled "Invited", a
 * SpecialChannelFragment whose "position" argument is the page index.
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

public class ChannelTabsPagerAdapter extends FragmentStatePagerAdapter {
	public static ArrayList<Triad> popularChannels;
	public static ArrayList<Triad> nearbyChannels;
	public static ArrayList<Triad> invitedChannels;
	public static ArrayList<Triad> featuredChannels;
	public static ArrayList<Triad> recentChannels;
	public static int selectedPosition=0;
	public static int unseenCount=0;
	public ChannelTabsPagerAdapter(FragmentManager fm,Context context,ArrayList<Triad> popularChannels,ArrayList<Triad> nearbyChannels,ArrayList<Triad> invitedChannels,ArrayList<Triad> recentChannels,ArrayList<Triad> featuredChannels,int currentIndex) {
		super(fm);		
		this.popularChannels=popularChannels;
		this.nearbyChannels=nearbyChannels;
		this.invitedChannels=invitedChannels;
		this.recentChannels=recentChannels;
		this.featuredChannels=featuredChannels;
		this.selectedPosition=currentIndex;
		// countUnseen reads invitedChannels, so it has to run after that field is assigned; a null
		// invited list makes it throw.
		this.unseenCount=countUnseen();
	}

	@Override
	public Fragment getItem(int position) {

		Bundle args = new Bundle();
 		 args.putInt("position", position);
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
	        return "Invited";
	    }
	    return null;
	}
	// counts invited channels the user has not subscribed to yet
	public int countUnseen(){
		int count=0;
		if(invitedChannels.size()==0){
			return 0;
		}
		// Each Triad carries up to three channels; first is read without a null check, while
		// second and third are counted only when present. Example: rows with isSubscribed values
		// (0,1,0) and (1,null,null) give 2 + 0 = 2.
		for (Triad channel : invitedChannels) {
			for(int i=0;i<3;i++){
				switch(i){
				case 0:
					if(channel.first.isSubscribed==0){
						count++;
					}
					break;
				case 1:
					if(channel.second!=null && channel.second.isSubscribed==0){
						count++;
					}
					break;
				case 2:
					if(channel.third!=null && channel.third.isSubscribed==0){
						count++;
					}
					break;
				}
			}
		}
		return count;
	}
	
}
