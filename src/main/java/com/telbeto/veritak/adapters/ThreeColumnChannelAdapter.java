/*
 * Shows channel rows in a list, each row a Triad holding up to three channels side by side in
 * equal-width columns sized from the screen width. listType picks which shared static list feeds
 * and extends the rows: 1 popular, 2 nearby, 3 featured, 4 recent, 5 all channels, 6 invited.
 * Drawing the last row calls loadMoreItems, which may request the next page through ChannelLoader
 * or ChannelSearcher with this adapter as listener; onContactsLoaded or onGroupsLoaded then
 * appends the result to the shared list, points channels at it and refreshes. Tapping a column
 * opens SubscribeActivity with the rows flattened into ContactDetails.
 */
package com.telbeto.veritak.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.SubscribeActivity;
import com.telbeto.veritak.callbacks.ContactsListener;
import com.telbeto.veritak.callbacks.GroupsListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.fragments.SpecialChannelFragment;
import com.telbeto.veritak.models.ContactDetails;
import com.telbeto.veritak.models.Triad;
import com.telbeto.veritak.utils.ChannelLoader;
import com.telbeto.veritak.utils.ChannelSearcher;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class ThreeColumnChannelAdapter extends BaseAdapter implements ContactsListener,GroupsListener {

	public ArrayList<Triad> channels=new ArrayList<Triad>();
	public Context context;
	/**
	 * Appended to every channel name before it is shown.
	 */
	public String separator="\n";
	public int listType=0;
	SpecialChannelFragment listFragment;
	int columnWidth;
	int logoSize;
	/**
	 * Set by getView to the row being drawn; loadMoreItems reads it as the last row, which holds
	 * because it is only called while the last row is being bound.
	 */
	public Triad currentChannel;
	public int pageCount =0;
	/**
	 * Channel count at which the last page request was made, so repeated binds of the same last
	 * row do not request the same page twice.
	 */
	private int requestedItems=0;
	/**
	 * Read from LKApp.instance.session when the adapter is created; getView uses its appCode and
	 * onGroupsLoaded calls its setAutoOrientation around each update.
	 */
	DeviceRegistrationRequest progressController = LKApp.instance.session; 
	public ThreeColumnChannelAdapter(Context context, ArrayList<Triad> rows,int type,SpecialChannelFragment listFragment,int pages){
		this.channels=rows;
		this.context=context;
		this.listType=type;
		this.listFragment=listFragment;
		// Needs context already set, since the widths come from its display metrics.
		computeColumnWidths();
		this.pageCount =pages;
	}
	/**
	 * Subtracts 48 dp of margins from the screen width and splits the rest in three, with the logo
	 * 10 dp narrower than its column. Example: widthPixels 1080 at density 3 gives margins 144,
	 * columnWidth (1080-144)/3 = 312 and logoSize 312-30 = 282.
	 */
	public void computeColumnWidths(){
		DisplayMetrics d=context.getResources().getDisplayMetrics();
		float margins=48.00f*d.density;
		columnWidth=(d.widthPixels-(int)margins) /3;
		logoSize = columnWidth-(int)(10.00f*d.density);
	}
	/**
	 * position is a flat index, row*3 + column, into toSearchResults(channels); it matches the
	 * tapped channel when every earlier row is full. The extra list comes from the static list for
	 * listType rather than from channels, and a listType outside 1 to 6 adds no list and no
	 * source.
	 */
	public void openSubscribe(int position){
		Intent i=new Intent(context,SubscribeActivity.class);
		i.putExtra("serverChannelID", toSearchResults(channels).get(position).id);
		i.putExtra("position", position);
		if(listType==1){
			i.putExtra("requestFrom","Popular Channel");
			i.putExtra("SearchArrayList",toSearchResults(ChannelTabsPagerAdapter.popularChannels));
		}else  if(listType==2){
			i.putExtra("requestFrom","Nearby Channel");
			i.putExtra("SearchArrayList",toSearchResults(ChannelTabsPagerAdapter.nearbyChannels));
		}else if(listType==3){
			i.putExtra("requestFrom","Featured Channel");
			i.putExtra("SearchArrayList",toSearchResults(ChannelTabsPagerAdapter.featuredChannels));
		}else if(listType==4){
			i.putExtra("requestFrom","Recent Channel");
			i.putExtra("SearchArrayList",toSearchResults(ChannelTabsPagerAdapter.recentChannels));
		}else if(listType==5){
			i.putExtra("requestFrom","Channels");
			i.putExtra("SearchArrayList",toSearchResults(AllChannelsPagerAdapter.allChannels));
		}else if(listType==6){
			i.putExtra("requestFrom","Invited Channel");
			i.putExtra("SearchArrayList",toSearchResults(ChannelTabsPagerAdapter.invitedChannels));
		}
		listFragment.startActivity(i);
	}
	public void loadMoreItems(int position,View v){
		// Only the last row can trigger a load; isComplete on it marks that the source has no
		// more.
		if(channels.size()-1==position){
			if(currentChannel.isComplete){
				return;
			}
			// Counts channels as three per row, minus the last row's empty third slot and, when
			// that is empty, its empty second slot. Example: 5 rows with only a first channel in
			// the last gives 15-2 = 13.
			int totalItems=channels.size()*3;
			if(currentChannel.third==null){
				totalItems--;
				if(currentChannel.second==null){
					totalItems--;
				}
			}
			// A page is requested only when the count is a positive multiple of 15: 13 returns
			// here, while 15 or 30 go on.
			if(totalItems%15==0 && totalItems>=15){
				//load more items
			}else{
				return;
			}
			if(totalItems==requestedItems){
				return;
			}
			requestedItems=totalItems;
			// p counts the pages already held, e.g. 30 channels gives p = 2.
			int p=totalItems/15;
			// listType 5 loads through ChannelLoader; the others go through ChannelSearcher with a
			// second argument fixed per type (1 gives 4, 2 gives 5, 3 gives 3, 4 gives 7, 6 gives
			// 6), and any other listType requests nothing.
			switch(listType){
			case 5:
				new ChannelLoader().load(p, v, context, this,pageCount);
				break;
			 case 1:
				new ChannelSearcher().start(p, 4, v, this,pageCount);
				break;
			 case 3:
				new ChannelSearcher().start(p, 3, v, this,pageCount);
				break;
			 case 4:
				new ChannelSearcher().start(p, 7, v, this,pageCount);
				break;
			 case 2:
				 new ChannelSearcher().start(p, 5, v, this,pageCount);
				 break;
			 case 6:
				new ChannelSearcher().start(p, 6, v, this,pageCount);
				break;
			}
		}
	}
	/**
	 * Acts only when listType is 5; other types ignore the rows passed in.
	 */
	@Override
	public void onContactsLoaded(ArrayList<Triad> contacts) {
		if(listType==5){
			if(contacts.size()==0){
				return;
			}
			// A last row without a third channel, or a batch under five rows, is marked complete
			// so loadMoreItems stops asking for more. Example: a batch of 3 full rows still marks
			// its last row complete.
			int c=contacts.size()-1;
			if(contacts.get(c).third==null){
				contacts.get(c).isComplete=true;
			}
			if(contacts.size()<5){
				contacts.get(contacts.size()-1).isComplete=true;
			}
			// Appends to the static list and then points channels at that same list, so this
			// adapter and AllChannelsPagerAdapter.allChannels share one list.
			AllChannelsPagerAdapter.allChannels.addAll(contacts);
			channels=AllChannelsPagerAdapter.allChannels;
			notifyDataSetChanged();
		}
	}
	/**
	 * Of the five lists only the one matching listType is used; each case applies the same
	 * end-of-source rule as onContactsLoaded before appending to the shared static list.
	 */
	@Override
	public void onGroupsLoaded(ArrayList<Triad> popularChannels, ArrayList<Triad> nearbyChannels, ArrayList<Triad> invitedChannels, ArrayList<Triad> recentChannels,ArrayList<Triad> featuredChannels) {
		// Called with true before the update and false after; the false call still runs when the
		// update throws, because the exception is caught inside.
		progressController.setAutoOrientation((Activity) context, true);
		try{
		switch(listType){
		case 1:
			if(popularChannels.size()==0){
				break;
			}
			int c=popularChannels.size()-1;
			if(popularChannels.get(c).third==null){
				popularChannels.get(c).isComplete=true;
			}
			if(popularChannels.size()<5){
				popularChannels.get(popularChannels.size()-1).isComplete=true;
			}
			ChannelTabsPagerAdapter.popularChannels.addAll(popularChannels);
			channels=ChannelTabsPagerAdapter.popularChannels;
			break;
		case 2:
			if(nearbyChannels.size()==0){
				break;
			}
			c=nearbyChannels.size()-1;
			if(nearbyChannels.get(c).third==null){
				nearbyChannels.get(c).isComplete=true;
			}
			if(nearbyChannels.size()<5){
				nearbyChannels.get(nearbyChannels.size()-1).isComplete=true;
			}
			ChannelTabsPagerAdapter.nearbyChannels.addAll(nearbyChannels);
			channels=ChannelTabsPagerAdapter.nearbyChannels;
			break;
		case 6:
			if(invitedChannels.size()==0){
				break;
			}
			c=invitedChannels.size()-1;
			if(invitedChannels.get(c).third==null){
				invitedChannels.get(c).isComplete=true;
			}
			if(invitedChannels.size()<5){
				invitedChannels.get(invitedChannels.size()-1).isComplete=true;
			}
			ChannelTabsPagerAdapter.invitedChannels.addAll(invitedChannels);
			channels=ChannelTabsPagerAdapter.invitedChannels;
			break;
		case 3:
			if(featuredChannels.size()==0){
				break;
			}
			c=featuredChannels.size()-1;
			if(featuredChannels.get(c).third==null){
				featuredChannels.get(c).isComplete=true;
			}
			if(featuredChannels.size()<5){
				featuredChannels.get(featuredChannels.size()-1).isComplete=true;
			}
			ChannelTabsPagerAdapter.featuredChannels.addAll(featuredChannels);
			channels=ChannelTabsPagerAdapter.featuredChannels;
			break;
		case 4:
			if(recentChannels.size()==0){
				break;
			}
			c=recentChannels.size()-1;
			if(recentChannels.get(c).third==null){
				recentChannels.get(c).isComplete=true;
			}
			if(recentChannels.size()<5){
				recentChannels.get(recentChannels.size()-1).isComplete=true;
			}
			ChannelTabsPagerAdapter.recentChannels.addAll(recentChannels);
			channels=ChannelTabsPagerAdapter.recentChannels;
			break;
		}
		notifyDataSetChanged();
		}catch(Exception e){}
		progressController.setAutoOrientation((Activity) context, false);
	}
	
	/**
	 * Flattens rows in order first, second, third, skipping empty slots. Example: rows (A,B,C) and
	 * (D,null,null) give [A,B,C,D], so D sits at 3 = 1*3 + 0, the index its click passes.
	 */
	public ArrayList<ContactDetails> toSearchResults(ArrayList<Triad> searchRes){
		ArrayList<ContactDetails> sr=new ArrayList<ContactDetails>();
		for(int i=0;i<searchRes.size();i++){
			if(searchRes.get(i).first!=null)
			sr.add(searchRes.get(i).first);
			if(searchRes.get(i).second!=null)
			sr.add(searchRes.get(i).second);
			if(searchRes.get(i).third!=null)
			sr.add(searchRes.get(i).third);
		}
		return sr;
	}
	
	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the id of the row's first channel, so first is expected to be non-null.
		return channels.get(position).first.id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			// Stored in the shared field, not a local, because loadMoreItems reads it.
			currentChannel=channels.get(position);
			ThreeColumnViewHolder holder=null;
			// New rows are inflated once and their views cached in a holder in the tag; recycled
			// rows reuse it.
			if(convertView==null){
				holder=new ThreeColumnViewHolder();
				LayoutInflater vi = LayoutInflater.from(context);
				parent.getId();
		        convertView = vi.inflate(R.layout.search_itemthreecol, parent,false);
		        holder.channelName1=(TextView)convertView.findViewById(R.id.sitc_channelName1);
		        holder.channelLogo1=(ImageView)convertView.findViewById(R.id.sitc_channelLogo1);
		        holder.channelCategory1=(TextView)convertView.findViewById(R.id.sitc_channelcat1);
		        holder.subscribedIcon1=(IconTextView)convertView.findViewById(R.id.sitc_issubscribed1);
		        holder.channelHandle1=(TextView)convertView.findViewById(R.id.sitc_channelHndle1);
		        holder.channelType1=(TextView)convertView.findViewById(R.id.sitc_channelType1);
		        
		        holder.channelName2=(TextView)convertView.findViewById(R.id.sitc_channelName2);
		        holder.channelLogo2=(ImageView)convertView.findViewById(R.id.sitc_channelLogo2);
		        holder.channelCategory2=(TextView)convertView.findViewById(R.id.sitc_channelcat2);
		        holder.subscribedIcon2=(IconTextView)convertView.findViewById(R.id.sitc_issubscribed2);
		        holder.channelHandle2=(TextView)convertView.findViewById(R.id.sitc_channelHndle2);
		        holder.channelType2=(TextView)convertView.findViewById(R.id.sitc_channelType2);
		        
		        holder.channelName3=(TextView)convertView.findViewById(R.id.sitc_channelName3);
		        holder.channelLogo3=(ImageView)convertView.findViewById(R.id.sitc_channelLogo3);
		        holder.channelCategory3=(TextView)convertView.findViewById(R.id.sitc_channelcat3);
		        holder.subscribedIcon3=(IconTextView)convertView.findViewById(R.id.sitc_issubscribed3);
		        holder.channelHandle3=(TextView)convertView.findViewById(R.id.sitc_channelHndle3);
		        holder.channelType3=(TextView)convertView.findViewById(R.id.sitc_channelType3);
		        holder.progressBar=(ProgressBar)convertView.findViewById(R.id.sitc_progressspecial);
		        convertView.setTag(holder);
			}
			else{
				holder=(ThreeColumnViewHolder)convertView.getTag();
			}
		// Handles are hidden unless the session's appCode equals the one code checked here;
		// nothing in this adapter makes them visible again.
		if (!progressController.appCode.equals("LIMEKAST")) {
			holder.channelHandle1.setVisibility(View.INVISIBLE);
			holder.channelHandle2.setVisibility(View.INVISIBLE);
			holder.channelHandle3.setVisibility(View.INVISIBLE);
		}
		holder.channelName1.setText(currentChannel.first.name+separator);
		if (currentChannel.first.isSubscribed == 1) {
			holder.subscribedIcon1.setVisibility(View.VISIBLE);
		} else {
			holder.subscribedIcon1.setVisibility(View.GONE);
		}
		// Assumes the handle contains '@' with text after it; otherwise split leaves no index 1
		// and this throws.
		holder.channelHandle1.setText("@"+currentChannel.first.handle.split("@")[1]);
		holder.channelCategory1.setText(currentChannel.first.category);
		// channelType values 4 and 5 share label 2; any value not listed falls back to label 1.
		if(currentChannel.first.channelType==4 || currentChannel.first.channelType==5){
			holder.channelType1.setText(ServerConfig.getTabTextByType(2));
		}
		else if(currentChannel.first.channelType==3)
			holder.channelType1.setText(ServerConfig.getTabTextByType(3));
		else if(currentChannel.first.channelType==6)
			holder.channelType1.setText(ServerConfig.getTabTextByType(6));
		else if(currentChannel.first.channelType==7)
			holder.channelType1.setText(ServerConfig.getTabTextByType(7));
		else{
			holder.channelType1.setText(ServerConfig.getTabTextByType(1));
		}
		// Second and third columns are filled only when present; an empty column keeps its old
		// text but is hidden further down.
		if(currentChannel.second!=null){
			
			holder.channelName2.setText(currentChannel.second.name+separator);
			if (currentChannel.second.isSubscribed == 1) {
				holder.subscribedIcon2.setVisibility(View.VISIBLE);
			} else {
				holder.subscribedIcon2.setVisibility(View.GONE);
			}
			holder.channelHandle2.setText("@"+currentChannel.second.handle.split("@")[1]);
			holder.channelCategory2.setText(currentChannel.second.category);
			if(currentChannel.second.channelType==4 || currentChannel.second.channelType==5){
				holder.channelType2.setText(ServerConfig.getTabTextByType(2));
			}
			else if(currentChannel.second.channelType==3)
				holder.channelType2.setText(ServerConfig.getTabTextByType(3));
			else if(currentChannel.second.channelType==6)
				holder.channelType2.setText(ServerConfig.getTabTextByType(6));
			else if(currentChannel.second.channelType==7)
				holder.channelType2.setText(ServerConfig.getTabTextByType(7));
			else{
				holder.channelType2.setText(ServerConfig.getTabTextByType(1));
			}
		}
		if(currentChannel.third!=null){
			
			holder.channelName3.setText(currentChannel.third.name+separator);
			if (currentChannel.third.isSubscribed == 1) {
				holder.subscribedIcon3.setVisibility(View.VISIBLE);
			} else {
				holder.subscribedIcon3.setVisibility(View.GONE);
			}
			holder.channelHandle3.setText("@"+currentChannel.third.handle.split("@")[1]);
			holder.channelCategory3.setText(currentChannel.third.category);
			if(currentChannel.third.channelType==4 || currentChannel.third.channelType==5){
				holder.channelType3.setText(ServerConfig.getTabTextByType(2));
			}
			else if(currentChannel.third.channelType==3)
				holder.channelType3.setText(ServerConfig.getTabTextByType(3));
			else if(currentChannel.third.channelType==6)
				holder.channelType3.setText(ServerConfig.getTabTextByType(6));
			else if(currentChannel.third.channelType==7)
				holder.channelType3.setText(ServerConfig.getTabTextByType(7));
			else{
				holder.channelType3.setText(ServerConfig.getTabTextByType(1));
			}
		}
		
		
		
		// A null or empty logo URL clears the image so a recycled row does not keep a previous
		// logo.
		if(currentChannel.first.logoUrl==null){
			holder.channelLogo1.setImageBitmap(null);
		}
		else if(!currentChannel.first.logoUrl.isEmpty()){
	        Glide.with(context).load(currentChannel.first.logoUrl).into(holder.channelLogo1);
		}
		else{
			holder.channelLogo1.setImageBitmap(null);
		}
		
		if(currentChannel.second!=null){
			if(currentChannel.second.logoUrl==null){
				holder.channelLogo2.setImageBitmap(null);
			}
			else if(!currentChannel.second.logoUrl.isEmpty()){
		        Glide.with(context).load(currentChannel.second.logoUrl).into(holder.channelLogo2);
			}
			else{
				holder.channelLogo2.setImageBitmap(null);
			}
		}
		
		if(currentChannel.third!=null){
			if(currentChannel.third.logoUrl==null){
				holder.channelLogo3.setImageBitmap(null);
			}
			else if(!currentChannel.third.logoUrl.isEmpty()){
		        Glide.with(context).load(currentChannel.third.logoUrl).into(holder.channelLogo3);
			}
			else{
				holder.channelLogo3.setImageBitmap(null);
			}
		}
		// Each click passes the flat index row*3 + column, which openSubscribe uses with the
		// flattened list; position is final so the listener captures it.
		convertView.findViewById(R.id.sitc1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSubscribe(position*3);
			}
		});
		
		if(currentChannel.second!=null){
			convertView.findViewById(R.id.sitc2).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openSubscribe((position*3)+1);
				}
			});
			convertView.findViewById(R.id.sitc2).setVisibility(convertView.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the column's space, so the remaining columns keep
			// their width and place.
			convertView.findViewById(R.id.sitc2).setVisibility(convertView.INVISIBLE);
		}
		
		if(currentChannel.third!=null){
			convertView.findViewById(R.id.sitc3).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openSubscribe((position*3)+2);
				}
			});
			convertView.findViewById(R.id.sitc3).setVisibility(convertView.VISIBLE);
		}else{
			convertView.findViewById(R.id.sitc3).setVisibility(convertView.INVISIBLE);
		}
		
		// Widths are reapplied on every bind, using the sizes from computeColumnWidths.
		convertView.findViewById(R.id.sitc1).getLayoutParams().width=columnWidth;
		convertView.findViewById(R.id.sitc_channelLogo1).getLayoutParams().width=logoSize;
		convertView.findViewById(R.id.sitc_channelLogo1).getLayoutParams().height=logoSize;
		convertView.findViewById(R.id.sitc2).getLayoutParams().width=columnWidth;
		convertView.findViewById(R.id.sitc_channelLogo2).getLayoutParams().width=logoSize;
		convertView.findViewById(R.id.sitc_channelLogo2).getLayoutParams().height=logoSize;
		convertView.findViewById(R.id.sitc3).getLayoutParams().width=columnWidth;
		convertView.findViewById(R.id.sitc_channelLogo3).getLayoutParams().width=logoSize;
		convertView.findViewById(R.id.sitc_channelLogo3).getLayoutParams().height=logoSize;
		
		// Binding the last row asks for the next page, handing the row's progress bar to the
		// loader.
		if(this.channels.size()-1==position){
			loadMoreItems(position,holder.progressBar);
		}
		
		return convertView;
	}


	/**
	 * Caches the three columns' views plus the progress bar for one inflated row.
	 */
	private static class ThreeColumnViewHolder {
        TextView channelName1, channelType1, channelCategory1,channelHandle1;
        ImageView channelLogo1;
        IconTextView subscribedIcon1;
        
        TextView channelName2, channelType2, channelCategory2,channelHandle2;
        ImageView channelLogo2;
        IconTextView subscribedIcon2;
        
        TextView channelName3, channelType3, channelCategory3,channelHandle3;
        ImageView channelLogo3;
        IconTextView subscribedIcon3;
        
        ProgressBar progressBar;
      
    }
	
}
