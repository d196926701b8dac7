/*
 * Pages through text search results, one page per ContactDetails, each page a SubscribeFragment.
 * getItem copies the channel's fields into the fragment's arguments under fixed keys with
 * "requestFrom" set to "TextSearch", and getCount follows the list size, so the list must not
 * change without the pager being notified.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telbeto.veritak.fragments.SubscribeFragment;
import com.telbeto.veritak.models.ContactDetails;

import java.util.ArrayList;

public class TextSearchPagerAdapter extends FragmentStatePagerAdapter {
	
	public ArrayList<ContactDetails> channels;
	/**
	 * groupID and currentIndex are accepted but not stored, and context is not kept either.
	 */
	public TextSearchPagerAdapter(FragmentManager fm,Context context,ArrayList<ContactDetails> channels,long groupID,int currentIndex) {
		super(fm);
		this.channels=channels;
	}

	@Override
	public Fragment getItem(int position) {
		// position ranges over 0 to channels.size()-1; get throws outside that range.
		ContactDetails lk=channels.get(position);
		Bundle args = new Bundle();
		args.putString("requestFrom","TextSearch");
		args.putLong("serverChannelID", lk.id);
		args.putString("channelName", lk.name);
		args.putString("channelDescription", lk.description);
		args.putInt("isSubscribed", lk.isSubscribed);
		args.putString("channelIconURL", lk.logoUrl);
		args.putString("channelHandle", lk.handle);
		args.putInt("subscriberCount", lk.subscriberCount);
		// The fragment reads these values by key, so each key string must stay exactly as written
		// here.
		args.putInt("isMobileVerifcationRequired", lk.isMobileVerificationRequired);
		args.putInt("SubsApprRequired", lk.subscribeApprovalType);
		args.putString("pwd", lk.password);
		args.putInt("isPWD", lk.hasPassword);
		args.putString("catIcon", lk.categoryIcon);
		args.putInt("authorType", lk.authorType);
		args.putInt("total_records", lk.totalRecords);
		args.putString("channelcategory", lk.category);
		args.putInt("ChannelType", lk.channelType);
		args.putInt("islocr", lk.isLocationRequired);
		args.putInt("hsc", lk.showSubscriberCount);
		args.putString("channelbanner",lk.banner);
		args.putInt("hasintro", lk.hasIntro);
		args.putString("introtext", lk.introText);
		
		
		args.putInt("subkasttype", lk.subscriberAuthorType);
		args.putInt("isshareable", lk.isShareable);
		args.putInt("mandtype", lk.mandatorySubType);
		// Boolean fields are stored as ints, 1 for true and 0 for false, like the other flags.
		args.putInt("isEmailReq", lk.isEmailRequired?1:0);
		args.putInt("hasgroups", lk.hasGroups?1:0);
		args.putString("groupalias", lk.groupAlias);
		args.putLong("introFormID", lk.introFormId);
		args.putInt("reqregintloc", lk.reqRegularIntervalLoc);
		args.putString("purl", lk.previewUrl);
		args.putInt("pctype", lk.previewContentType);
		

 		Fragment myFragment = new SubscribeFragment();
	  	myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public int getCount() {
		return channels.size();
	}
}
