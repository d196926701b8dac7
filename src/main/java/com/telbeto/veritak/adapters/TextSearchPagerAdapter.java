package com.telbeto.veritak.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telbeto.veritak.fragments.SubscribeFragment;
import com.telbeto.veritak.models.ContactDetails;

import java.util.ArrayList;

/**
 * One SubscribeFragment page per search result, with channel fields packed into arguments under
 * the keys the fragment reads.
 */
public class TextSearchPagerAdapter extends FragmentStatePagerAdapter {
	
	public ArrayList<ContactDetails> channels;
	/**
	 * context, groupID and currentIndex are accepted but not kept.
	 */
	public TextSearchPagerAdapter(FragmentManager fm,Context context,ArrayList<ContactDetails> channels,long groupID,int currentIndex) {
		super(fm);
		this.channels=channels;
	}

	@Override
	public Fragment getItem(int position) {
		ContactDetails lk=channels.get(position);
		Bundle args = new Bundle();
		args.putString("requestFrom","TextSearch");
		args.putLong("serverChannelID", lk.id);
		args.putString("channelName", lk.name);
		args.putString("channelDescription", lk.email);
		args.putInt("isSubscribed", lk.kind);
		// Model fields are reused under different meanings; this key mapping must stay in step
		// with the reader's keys.
		args.putString("channelIconURL", lk.phone);//icon
		args.putString("channelHandle", lk.address);
		args.putInt("subscriberCount", lk.rank);
		args.putInt("isMobileVerifcationRequired", lk.score);
		args.putInt("SubsApprRequired", lk.level);
		args.putString("pwd", lk.tag);
		args.putInt("isPWD", lk.order);
		args.putString("catIcon", lk.nickname);
		args.putInt("authorType", lk.status);
		args.putInt("total_records", lk.count);
		args.putString("channelcategory", lk.photoUrl);
		args.putInt("ChannelType", lk.likes);
		args.putInt("islocr", lk.groupId);
		args.putInt("hsc", lk.roleId);
		args.putString("channelbanner",lk.avatarPath);
		args.putInt("hasintro", lk.age);
		args.putString("introtext", lk.joinedOn);
		
		
		args.putInt("subkasttype", lk.visits);
		args.putInt("isshareable", lk.replies);
		args.putInt("mandtype", lk.shares);
		// Boolean flags are passed as 0 or 1 ints.
		args.putInt("isEmailReq", lk.isBlocked?1:0);
		args.putInt("hasgroups", lk.isMuted?1:0);
		args.putString("groupalias", lk.lastMessage);
		args.putLong("introFormID", lk.lastActive);
		args.putInt("reqregintloc", lk.warnings);
		args.putString("purl", lk.note);
		args.putInt("pctype", lk.rating);
		

 		Fragment myFragment = new SubscribeFragment();
	  	myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public int getCount() {
		return channels.size();
	}
}
