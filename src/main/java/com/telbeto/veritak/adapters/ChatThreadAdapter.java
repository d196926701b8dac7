package com.telbeto.veritak.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.telbeto.veritak.R;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.models.ChatThreadItem;
import com.telbeto.veritak.utils.CircleTransform;
import com.telbeto.veritak.utils.MediaManager;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

/**
 * List adapter for one chat thread's rows. Each row shows a status-prefixed last message, an
 * unread badge and either a media preview (for own or direct rows) or a round group photo.
 */
public class ChatThreadAdapter extends BaseAdapter {
	public ArrayList<ChatThreadItem> items = new ArrayList<ChatThreadItem>();
	public Context context;
	public Typeface iconTypeface;
	/**
	 * Captured once when the adapter is built, so the current user id and wifi state come from the
	 * session that exists at that moment.
	 */
	public DeviceRegistrationRequest settings = LKApp.instance.session;
	public MediaManager imageLoader; 
	
	public ChatThreadAdapter(Context context, ArrayList<ChatThreadItem> items){
		// The caller's list is kept, not copied, so changes to it show after notifyDataSetChanged.
		this.items = items;
		this.context = context;
		
		//Load FontAwsome Font
		iconTypeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf" );
		//Initialize imageLoader
		imageLoader = new MediaManager(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return items.get(i).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		View newView = view;
		ChatThreadViewHolder holder;
		ChatThreadItem rowItem = (ChatThreadItem) getItem(position);
		LayoutInflater mInflater=LayoutInflater.from(context);
		
		// First use of a row: inflate it and cache its child views in a holder, so recycled rows
		// skip findViewById.
		if (view ==null){
			holder = new ChatThreadViewHolder();
			viewgroup.getId();
			int resId = R.layout.chat_threaditem;
			newView  = mInflater.inflate(resId, viewgroup, false);
				holder.photo = (ImageView) newView.findViewById(R.id.cp_creatorPhoto);
				
				//icon
				holder.photoIcon = (IconTextView) newView.findViewById(R.id.cp_creatorPhoto_fa);
				holder.photoIcon.setTypeface(iconTypeface);
				
				holder.creatorName = (TextView)newView.findViewById(R.id.cp_creatorName);
				holder.creatorPhoneNo = (TextView)newView.findViewById(R.id.cp_creatorPhoneNo);
				holder.lastMsg =  (IconTextView)newView.findViewById(R.id.cp_lastmsg);
				holder.unreadCount = (TextView)newView.findViewById(R.id.cp_msgunreadcount);
				holder.timeAgo = (TextView)newView.findViewById(R.id.cp_hrsago);
				holder.videoBgIcon = (IconTextView) newView.findViewById(R.id.cp_videobg_icon);
				holder.readStatus = (IconTextView) newView.findViewById(R.id.chat_read_Status);
				newView.setTag(holder);
		} else{
			holder = (ChatThreadViewHolder) view.getTag();
		}
		
		// Start with all three media views hidden; each branch below shows only the views it
		// needs.
		holder.photo.setVisibility(View.GONE);
		holder.photoIcon.setVisibility(View.GONE);
		holder.videoBgIcon.setVisibility(View.GONE);
		
		// This mutates the shared item. Types 1 and 3 created by the current user become 2 and 4,
		// so the row later takes the sender/media branch. Because of this, a second call on the
		// same item no longer matches here.
		if((rowItem.threadType ==1 || rowItem.threadType ==3) && rowItem.creatorId.equals(settings.serverDeviceId)){
			if(rowItem.threadType ==3){
				rowItem.threadType =4;
			}else{
				rowItem.threadType = 2;
			}
		}
		String lastMsg = "";
		
		// contentType selects the preview label. An unknown value leaves it empty, so the row
		// shows only the date and status icon.
		switch (rowItem.contentType) {
		case 0:
			lastMsg = rowItem.text;
			break;
		case 1:
			lastMsg = "{fa-camera} Image";
			break;
		case 2:
			lastMsg ="{fa-video-camera} Video";
			break;
		case 3:
			lastMsg = "{fa-headphones} Audio";
			break;
		case 4:
			lastMsg ="{fa-file-pdf-o} Pdf";
			break;
		default:
			break;	
		}
		
		//Add only to the user's own message
		if(rowItem.isMine == 1){
			// The status icon is put in front of the label. An unknown deliveryStatus adds
			// nothing.
			switch (rowItem.deliveryStatus) {
			case 0:
				lastMsg = "{fa-hourglass-half #66000000 12dp}  "+lastMsg;
				break;
			case 1:
				lastMsg = "{mdi-check #66000000 20dp} "+lastMsg;
				break;
			case 2:
				lastMsg = "{mdi-check #00EE00 20dp} "+lastMsg;
				break;
			case 3:
				lastMsg = "{mdi-check @color/red 20dp} "+lastMsg;
				break;
			case 4:
				lastMsg = "{mdi-check-all #00EE00 20dp} "+lastMsg;
				break;
			default:
				break;
			}
		}
		// Only the part before the first space is kept. For "2020-01-05 10:30" this is
		// "2020-01-05". A timestamp with no space is kept whole, and a null timestamp throws.
		lastMsg = rowItem.timestamp.split(" ")[0] +" : "+lastMsg;
		
		//Set message status
		holder.readStatus.setTypeface(iconTypeface);
		holder.lastMsg.setText(lastMsg);
		
		// The badge is hidden at zero or less, and hiding it here also clears a badge left on a
		// recycled row.
		if(rowItem.unreadCount>0){
			holder.readStatus.setTextColor(context.getResources().getColor(R.color.adapter_chat_unread));
			holder.unreadCount.setVisibility(View.VISIBLE);
			holder.unreadCount.setText(Integer.toString(rowItem.unreadCount));
		}else{
			holder.readStatus.setTextColor(Color.GRAY);
			holder.unreadCount.setVisibility(View.GONE);
		}
		
		/*** Set Time Ago **/
		if(rowItem.timeAgo ==null || rowItem.timeAgo.isEmpty()){
			//Do Nothing
		}else{		
			// An empty or null timeAgo leaves the text unchanged, so a recycled row can show the
			// previous item's time.
			holder.timeAgo.setText(settings.formatDateTime(rowItem.timeAgo));
		}
		
		holder.photo.clearColorFilter();
		// After the remap above, only rows by other users of type 1 or 3 show group data; all
		// other rows show sender data and a media preview.
		if(rowItem.threadType !=1 && rowItem.threadType !=3){
			/*** Set thread data ****/
			holder.creatorName.setText(rowItem.senderName);
			holder.creatorPhoneNo.setText(rowItem.senderPhone);
			
			/**** Set Topic Photo*** */
			holder.photo.setBackgroundResource(R.drawable.imgrounded_cornor);
			holder.photoIcon.setBackgroundResource(R.drawable.imgrounded_cornor);
			
			//Show image
			if(rowItem.urlType ==1){
				
				// The local cache is tried first. The remote preview (URL plus "pv") is fetched
				// only when the cache misses and wifi is on. Otherwise the photo is left empty.
				if(rowItem.urlPath == 2){//Image is published, try to show image
					holder.photo.setVisibility(View.VISIBLE);
					holder.photoIcon.setVisibility(View.GONE);
					boolean found = false;
					if(!rowItem.localPath.isEmpty()) {
						found = imageLoader.loadImage(holder.photo,
							Long.toString(rowItem.channelId), 
							Long.toString(rowItem.kastId)+ ".png");
					} 
					if((!rowItem.remoteUrl.isEmpty()) && !found){
						// The old bitmap is cleared before loading so a recycled row never shows
						// another item's image.
						holder.photo.setImageBitmap(null);
						if(settings.canLoadImages()) {
							Glide.with(context)
									.load(rowItem.remoteUrl+"pv")
									.into(holder.photo);
						}
					}

				}else{	//Still uploading, show thumb				
					holder.photo.setVisibility(View.VISIBLE);
					holder.photoIcon.setVisibility(View.GONE);
					imageLoader.loadImage(holder.photo, Long.toString(rowItem.channelId), "icon"+Long.toString(rowItem.channelId)+ ".png");
					// The grey lighten filter marks the media as still uploading. It is cleared
					// again before the next bind.
					holder.photo.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.LIGHTEN);
				}
			}else if(rowItem.urlType ==3){
				holder.photo.setImageBitmap(null);
				holder.photoIcon.setVisibility(View.VISIBLE);
				holder.photo.setVisibility(View.GONE);
				holder.photoIcon.setText("{fa-headphones}");

				// The icon colour shows whether the file is stored locally; grey means it has not
				// been downloaded.
				if(!rowItem.localPath.isEmpty()){
					holder.photoIcon.setTextColor(Color.parseColor("#FF99CC00"));
				}else{
					holder.photoIcon.setTextColor(Color.GRAY);
				}
			}
			else if(rowItem.urlType ==2){		
				if(rowItem.urlPath == 2){
					holder.photoIcon.setVisibility(View.GONE);
					holder.photo.setVisibility(View.VISIBLE);
					holder.videoBgIcon.setVisibility(View.VISIBLE);
					
					//Set Video Icon status
					if(!rowItem.localPath.isEmpty()){
						holder.videoBgIcon.setTextColor(Color.parseColor("#FF99CC00"));
					}else{
						holder.videoBgIcon.setTextColor(Color.GRAY);
					}
					
					 
					
					// The video frame is cached under the kast id plus "pv.png", which
					// differs from the plain ".png" name used for images.
					boolean bgPhotoState = imageLoader.loadImage(holder.photo, 
										Long.toString(rowItem.channelId),
										Long.toString(rowItem.kastId)+ "pv.png");
					
			
					if((!rowItem.remoteUrl.isEmpty()) && !bgPhotoState){
						holder.photo.setImageBitmap(null);
						if(settings.canLoadImages()) {
							Glide.with(context)
									.load(rowItem.remoteUrl+"pv")
									.into(holder.photo);
						}
					}
				}
				
			}else if(rowItem.urlType ==4){
				holder.photo.setImageBitmap(null);
				holder.photoIcon.setVisibility(View.VISIBLE);
				holder.photo.setVisibility(View.GONE);
				holder.photoIcon.setText("{fa-file-pdf-o}");

				if(!rowItem.localPath.isEmpty()){
					holder.photoIcon.setTextColor(Color.parseColor("#FFCC5E56"));
				}else{
					holder.photoIcon.setTextColor(Color.GRAY);
				}
			}
			else{
				//Do not show any attachment, just put image for now
				holder.photo.setVisibility(View.VISIBLE);
				holder.photoIcon.setVisibility(View.GONE);
				imageLoader.loadImage(holder.photo,
						Long.toString(rowItem.channelId),
						"icon"+Long.toString(rowItem.channelId)+ ".png");
				holder.photo.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.LIGHTEN);
			}
			
		}else{
			/*** Set thread data ****/	
			holder.creatorName.setText(rowItem.groupName);
			holder.creatorPhoneNo.setText(rowItem.senderPhone+": "+rowItem.senderName);
			
			/**Set Photo***/
			holder.photoIcon.setBackgroundResource(R.drawable.circle_chat_photo);
			// An empty photoUrl shows the placeholder icon instead; a null photoUrl throws.
			if(rowItem.photoUrl.isEmpty()){
				holder.photo.setVisibility(View.GONE);
				holder.photo.setImageBitmap(null);
				holder.photoIcon.setVisibility(View.VISIBLE);
			}else{
				holder.photo.setVisibility(View.VISIBLE);
				holder.photo.setImageBitmap(null);
				holder.photoIcon.setVisibility(View.GONE);			
				// The photo is loaded with a circle transform to match the round icon background
				// set above.
				Glide.with(context)
						.load(rowItem.photoUrl)
						.diskCacheStrategy(DiskCacheStrategy.RESULT)
						.transform(new BitmapTransformation[]{new CircleTransform(context)})
						.into(holder.photo);
			}
		}		
		
		return newView;
	}

	private static class ChatThreadViewHolder {
		ImageView photo;		
		IconTextView photoIcon;
		TextView creatorName;
		TextView creatorPhoneNo;
		IconTextView lastMsg;
		IconTextView videoBgIcon;
		TextView unreadCount;
		TextView timeAgo;
		IconTextView readStatus;
	}
}
