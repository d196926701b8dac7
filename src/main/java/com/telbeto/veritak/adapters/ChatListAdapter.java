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
import com.telbeto.veritak.models.ChatGroup;
import com.telbeto.veritak.utils.CircleTransform;
import com.telbeto.veritak.utils.MediaManager;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

/**
 * List adapter for chat groups, one row per group. The threadType value decides the label and how
 * the row image is drawn.
 */
public class ChatListAdapter extends BaseAdapter{
    public Context context;
    public ArrayList<ChatGroup> items = new ArrayList<ChatGroup>();
    public Typeface iconTypeface;
    public DeviceRegistrationRequest settings = LKApp.instance.session;
    public MediaManager imageLoader; 

    public ChatListAdapter(Context context, ArrayList<ChatGroup> items){
        this.items = items;
        this.context = context;
        
        //Load FontAwsome Font
        iconTypeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf" );
        //Initialize imageLoader
        imageLoader = new MediaManager(context);
    }

	/**
	 * Only replaces the reference. The caller must call notifyDataSetChanged for the list to
	 * update.
	 */
	public void setItems(ArrayList<ChatGroup> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and getItemId on a null list still throw.
		return items == null ? 0 : items.size();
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
			ChatListViewHolder holder;
			ChatGroup rowItem = (ChatGroup) getItem(position);
			LayoutInflater mInflater=LayoutInflater.from(context);

			// First use of a row: inflate it and cache its child views in a holder, so recycled
			// rows skip findViewById.
			if (view ==null){
				holder = new ChatListViewHolder();
				viewgroup.getId();
				int resId = R.layout.chat_list_item;
				newView  = mInflater.inflate(resId, viewgroup, false);
					/**** Post Image**/
					holder.image = (ImageView) newView.findViewById(R.id.cp_kastImage);
					
					//icon
					holder.imageIcon = (IconTextView) newView.findViewById(R.id.cp_kastImage_fa);
					holder.imageIcon.setTypeface(iconTypeface);
					
					/****Topic Type lable**/
					holder.threadType = (IconTextView) newView.findViewById(R.id.cp_threadType);
					
					/*** Topic title***/
					holder.title = (TextView)newView.findViewById(R.id.cp_kasttitle);
					
					/**** Channel Name lable***/
					holder.channelName = (TextView)newView.findViewById(R.id.cp_channelName);
					
					/****Message type***/
					holder.msgType = (TextView) newView.findViewById(R.id.cp_msgtype);
					
					/** Message status **/
					holder.lastMsg =  (TextView)newView.findViewById(R.id.cp_lastmsg);
					holder.deliveryStatus = (IconTextView) newView.findViewById(R.id.cp_lastmsg_delvStatus); //Contains Delivery status
					
					/**Unread count**/
					holder.unreadCount = (TextView)newView.findViewById(R.id.cp_msgunreadcount);
					
					/**time ago label**/
					holder.timeAgo = (TextView)newView.findViewById(R.id.cp_hrsago);
										
					/** Video Icon**/
					holder.videoBgIcon = (IconTextView) newView.findViewById(R.id.cp_videobg_icon);
					newView.setTag(holder);
			} else{
				holder = (ChatListViewHolder) view.getTag();
			}
			
			// Reset views that only some branches set, so recycled rows don't keep the previous
			// group's image or "TOPIC" tag.
			holder.image.setVisibility(View.GONE);
			holder.imageIcon.setVisibility(View.GONE);
			holder.videoBgIcon.setVisibility(View.GONE);
			holder.msgType.setText("");
			holder.msgType.setVisibility(View.GONE);

			String lastMsg = "";			
			switch (rowItem.contentType) {
			case 0:
				// For text content the text goes straight into lastMsg and the meta string carries
				// only the timestamp and status. holder.lastMsg is not cleared for other content
				// types, so a recycled row keeps old text.
				holder.lastMsg.setText(rowItem.text);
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
			
			if(rowItem.isMine == 1){
				switch (rowItem.deliveryStatus) {
				case 0:
					lastMsg = "{fa-hourglass-half #66000000 12dp} "+lastMsg;
					break;
				case 1:
					// Unlike the hourglass case, these icons have no space before the label.
					lastMsg = "{mdi-check #66000000 20dp}"+lastMsg;
					break;
				case 2:
					lastMsg = "{mdi-check #00EE00 20dp}"+lastMsg;
					break;
				case 3:
					lastMsg = "{mdi-check @color/red 20dp}"+lastMsg;
					break;
				case 4:
					lastMsg = "{mdi-check-all #00EE00 20dp}"+lastMsg;
					break;
				default:
					break;
				}
			}

			// If the timestamp and the label are both empty the result is exactly " : ", which is
			// replaced with nothing. A null timestamp becomes "null : ...".
			String meta = rowItem.timestamp +" : "+lastMsg;
			if(meta.equals(" : ")){
                meta = "";
            }
            // Any exception thrown while setting the icon text is ignored, which leaves the
            // previous text in place.
            try{
                holder.deliveryStatus.setText(meta);
            }catch (Exception e){

            }
			
			if(rowItem.unreadCount>0){
				holder.unreadCount.setVisibility(View.VISIBLE);
				holder.unreadCount.setText(Integer.toString(rowItem.unreadCount));
			}else{
				holder.unreadCount.setVisibility(View.GONE);
			}
			
			/*** Sct Time Ago **/
			if(rowItem.timeAgo ==null || rowItem.timeAgo.isEmpty()){
				//Do Nothing
			}else{		
				holder.timeAgo.setText(settings.formatDateTime(rowItem.timeAgo));
			}
			
			/*** Sct Topic data **/
			holder.title.setText(rowItem.title);

			/** Set parent Name label**/
			holder.channelName.setText(rowItem.channelName);
			holder.image.clearColorFilter();
			// threadType 5 is one-to-one: a round remote avatar if one exists, otherwise the icon
			// placeholder.
			if(rowItem.threadType ==5){	
				holder.imageIcon.setBackgroundResource(R.drawable.circle_chat_photo);
				holder.threadType.setText(context.getString(R.string.title_chattype_onetoone));

				if(rowItem.remoteUrl!=null && !rowItem.remoteUrl.isEmpty()){
					holder.image.setVisibility(View.VISIBLE);
					holder.image.setImageBitmap(null);
					holder.imageIcon.setVisibility(View.GONE);
					Glide.with(context)
							.load(rowItem.remoteUrl)
							.diskCacheStrategy(DiskCacheStrategy.RESULT)
							.transform(new BitmapTransformation[]{new CircleTransform(context)})
							.into(holder.image);
				}else{
					holder.image.setVisibility(View.GONE);
					holder.image.setImageBitmap(null);
					holder.imageIcon.setVisibility(View.VISIBLE);
				}
			}else if(rowItem.threadType !=3 && rowItem.threadType !=4){	
				//Set Topic type
				holder.msgType.setText("TOPIC");
				holder.msgType.setVisibility(View.VISIBLE);

				//Added type
				if(rowItem.threadType ==1){
					holder.threadType.setText(context.getString(R.string.title_chattype_admin));
				}else{
					holder.threadType.setText(context.getString(R.string.title_chattype_group));
				}

				/**** Sct Topic Image*** */
                holder.image.setBackgroundResource(R.drawable.imgrounded_cornor);
                holder.imageIcon.setBackgroundResource(R.drawable.imgrounded_cornor);

				if(rowItem.urlType ==1){
					//Image is published, try to show image				
					if(rowItem.urlPath == 2){						
						holder.image.setVisibility(View.VISIBLE);
						holder.imageIcon.setVisibility(View.GONE);
						boolean found = false;
						if(!rowItem.localPath.isEmpty()) {
							found = imageLoader.loadImage(holder.image,
									Long.toString(rowItem.channelId),
									Long.toString(rowItem.kastId)+ ".png");
						}
						if((!rowItem.remoteUrl.isEmpty()) && !found){
							holder.image.setImageBitmap(null);
							if(settings.canLoadImages()) {
								Glide.with(context)
										.load(rowItem.remoteUrl+"pv")
										.into(holder.image);
							}
						}

					}else{	//Still uploading, show thumb	
						holder.image.setVisibility(View.VISIBLE);
						holder.imageIcon.setVisibility(View.GONE);
						imageLoader.loadImage(holder.image, Long.toString(rowItem.channelId), "icon"+Long.toString(rowItem.channelId)+ ".png");
						// The grey lighten filter marks a still-uploading thumbnail. It is cleared
						// again before the next bind.
						holder.image.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.LIGHTEN);
					}
				}else if(rowItem.urlType ==3){
					holder.image.setImageBitmap(null);
					holder.imageIcon.setVisibility(View.VISIBLE);
					holder.image.setVisibility(View.GONE);
					holder.imageIcon.setText("{fa-headphones}");

					if(!rowItem.localPath.isEmpty()){
						holder.imageIcon.setTextColor(Color.parseColor("#FF99CC00"));
					}
					else{
						holder.imageIcon.setTextColor(Color.GRAY);
					}
				}
				else if(rowItem.urlType ==2){		
					if(rowItem.urlPath == 2){
						holder.imageIcon.setVisibility(View.GONE);
						holder.image.setVisibility(View.VISIBLE);
						holder.videoBgIcon.setVisibility(View.VISIBLE);

						//Set Video Icon status
						if(!rowItem.localPath.isEmpty()){
							holder.videoBgIcon.setTextColor(Color.parseColor("#FF99CC00"));
						}else{
							holder.videoBgIcon.setTextColor(Color.GRAY);
						}
						// The video frame is cached under the kast id plus "pv.png".
						boolean bgPhotoState = imageLoader.loadImage(holder.image, 
								Long.toString(rowItem.channelId),
								Long.toString(rowItem.kastId)+ "pv.png");					
						if((!rowItem.remoteUrl.isEmpty()) && !bgPhotoState){
							holder.image.setImageBitmap(null);
							if(settings.canLoadImages()) {
								Glide.with(context)
										.load(rowItem.remoteUrl + "pv")
										.into(holder.image);
							}
						}
					}

				}else if(rowItem.urlType ==4){
					holder.image.setImageBitmap(null);
					holder.imageIcon.setVisibility(View.VISIBLE);
					holder.image.setVisibility(View.GONE);
					holder.imageIcon.setText("{fa-file-pdf-o}");

					if(!rowItem.localPath.isEmpty()){
						holder.imageIcon.setTextColor(Color.parseColor("#FFCC5E56"));
					}
					else{
						holder.imageIcon.setTextColor(Color.GRAY);
					}
				}
				else{
					holder.image.setVisibility(View.VISIBLE);
					holder.imageIcon.setVisibility(View.GONE);
					// An unknown urlType shows the "nomedia" placeholder image.
					holder.image.setImageResource(R.drawable.nomedia);
				}
				
			}else{
                // Types 3 and 4 show the cached media icon. Type 3 is labelled admin and type 4 is
                // labelled group.
                holder.image.setBackgroundResource(R.drawable.imgrounded_cornor);
                holder.imageIcon.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(null);
                imageLoader.loadImage(holder.image, Long.toString(rowItem.channelId), "icon"+Long.toString(rowItem.channelId)+ ".png");

                if(rowItem.threadType ==3){
                    holder.threadType.setText(context.getString(R.string.title_chattype_admin));
                }else{
                    holder.threadType.setText(context.getString(R.string.title_chattype_group));
                }
			}
			
			return newView;
		}

	 private static class ChatListViewHolder {		 
		 ImageView image;		
		 IconTextView imageIcon;		
		 IconTextView threadType;
		 TextView title;
		 TextView channelName;
		 TextView msgType;
		 TextView lastMsg;
		 IconTextView deliveryStatus;
		 TextView unreadCount;
		 TextView timeAgo;
		 IconTextView videoBgIcon;
	 }
}
