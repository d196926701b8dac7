/*
 * Shows a swipeable pager of kasts and keeps the toolbar title and the share, delete, bookmark,
 * chat and edit controls in step with the current page. onCreate builds a KastPagerAdapter chosen
 * by the requestFrom extra. Each page change runs loadKastAt, which copies the item's fields into
 * this activity, refreshes the controls, marks the kast read and decides whether the chat and edit
 * frames may show. Button handlers and broadcast receivers then act on the page that loadKastAt
 * last loaded. Flags collected along the way go back to the caller through finishWithResult.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.KastPagerAdapter;
import com.telbeto.veritak.callbacks.CountListener;
import com.telbeto.veritak.callbacks.ItemListener;
import com.telbeto.veritak.callbacks.ResultListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.fragments.ContactFragment;
import com.telbeto.veritak.models.Subscription2;
import com.telbeto.veritak.utils.DepthPageTransformer;
import com.telbeto.veritak.utils.DescDownloadHandler;
import com.telbeto.veritak.views.AudioPlayer;
import com.telbeto.veritak.views.AudioPlayer2;
import com.telbeto.veritak.views.VideoPlayerView;
import com.joanzapata.iconify.widget.IconButton;

public class KastActivity extends ReceiverBaseActivity implements ItemListener, ResultListener {

	/**
	 * Id of the kast on the current page, set by loadKastAt. Chat, share, bookmark and delete
	 * actions use it, and it is the page to reopen when the adapter is rebuilt.
	 */
	long					  kastId;

	long					  channelId;
	/**
	 * loadKastAt fills serverChannelId and localChannelId from the current item's updatedMillis
	 * and expiresMillis. The receivers compare localChannelId with a parent channel id, and the
	 * pair is passed to sendAck, getSubscription and the description download.
	 */
	long					  serverChannelId;
	long					  localChannelId;
	String                    channelTitle;
	int                       isBookmarked;
	int                       kastType;
	int                       kastKind;
	/**
	 * Appended to the deep-link base URL in the text that shareImage sends.
	 */
	String                    deepLinkId;
	/**
	 * Pager position of the current kast. setBookmarkState updates the item at this index, and
	 * deleteKast works out the next page to open from it.
	 */
	int                       currentIndex;
	/**
	 * Chooses the adapter in loadAdapter and the result code in finishWithResult. It is read once
	 * in onCreate and stays the same for the activity's whole life.
	 */
	String					  requestFrom;

	ProgressDialog			  progressDialog;
	Typeface                  iconTypeface;
	/**
	 * Set to this in onCreate and used as the Context for dialogs, intents and animations.
	 */
	public Activity           hostActivity;

	KastPagerAdapter          adapter;
	ViewPager                 pager;
	public boolean            shareMenuOpen    = false;
	/**
	 * These flags, together with isVisitedChat, start at 0 and are only ever set to 1.
	 * finishWithResult returns them to the caller as extras.
	 */
	int                       isRead           = 0;
	int                       bookmarkAction   = 0;
	int                       pollParticipated = 0;
	int						  isActed          = 0;
	int                       isMediaDownloaded = 0;
	
	int						  isVisitedChat = 0;
	/**
	 * Set by deleteKast and returned as the isKastDeleted extra.
	 */
	boolean                   isKastDeleted = false;
	/**
	 * Copied from the current item in loadKastAt. A shareable of 0 blocks the share menu, and a
	 * deletable of false turns a delete click into a toast.
	 */
	int						  shareable = 0;
	boolean				      deletable = false;

	public String             chatTitle;
	public int                threadType;
	public int                channelLevel;
	public int                chatLevel;
	public int                kastStatus;
	/**
	 * Per-page chat settings copied in loadKastAt. threadType picks the route in openChat, and
	 * contactPhone is the number that openChatWithUser looks up.
	 */
	public long               unreadChatCount;
	public String             contactPhone;
	/**
	 * Set when the user cancels the progress dialog of openChatWithUser, so that a late reply to
	 * startChatRequest does not open a chat.
	 */
	boolean                   chatCancelled = false;

	/**
	 * Order matters here. requestFrom must be read before loadAdapter switches on it, and the
	 * adapter must exist before the pager uses it. setCurrentItem then opens at the adapter's
	 * position for the kastID extra, which defaults to 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_kast);

		
		Intent intent = getIntent();
		requestFrom = intent.getStringExtra("requestFrom");
		long firstId = intent.getLongExtra("kastID", 0);

		hostActivity = this;
	
		iconTypeface = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");

		pager = (ViewPager) findViewById(R.id.ak_pager);
		loadAdapter(intent, firstId);
		pager.setAdapter(adapter);
		pager.setCurrentItem(adapter.position, true);

		setupToolbar();
		setupTitleClick();
		setupShareButtons();
		setupBookmarkButtons();
		setupButtons();

		LKApp.instance.session.setStatusBarColorBlack(this);

		// Both callbacks call loadKastAt, so one page change can load the same page more than
		// once. Each call overwrites every per-page field, releases media and may repeat the read
		// bookkeeping.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// load the page once scrolling has settled on it
				if (positionOffset == 0)
					loadKastAt(position);
			}

			@Override
			public void onPageSelected(int position) {
				loadKastAt(position);
			}
		});

		pager.setPageTransformer(true, new DepthPageTransformer());
		
		adapter.notifyDataSetChanged();
		
		// Each receiver registered here is unregistered in onDestroy. Adding or removing one on
		// only one side would leave it registered or make unregisterReceiver throw.
		IntentFilter chatMsgFilter = new IntentFilter("KAST.CHAT.NEWMSG");
		registerReceiver(chatMsgReceiver, chatMsgFilter);
		
		IntentFilter chatInfoFilter = new IntentFilter("KAST.CHAT.DIV.INFO");
		registerReceiver(infoReceiver, chatInfoFilter);
		
		IntentFilter directoryDataFilter = new IntentFilter("DIR_DATA_CHANGE");
		registerReceiver(dirDataReceiver, directoryDataFilter);
		
		IntentFilter deleteKastFilter = new IntentFilter("DELETE_REQUEST");
		registerReceiver(deleteReceiver, deleteKastFilter);
		
		// One second after creation, briefly reveals the chat and edit frames if loadKastAt has
		// allowed them.
		new Handler().postDelayed(new Runnable() {
			@Override
            public void run() {
				runOnUiThread(new Runnable() {
					@Override
			        public void run() {
						showPendingFrames();
			        }
				});
            }
		}, 1000);
		
	}

	/**
	 * Up navigation is handled in onOptionsItemSelected through finishWithResult. The action bar
	 * title is blanked because the channel name is shown in the separate a_kast_toolbar_title
	 * view.
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.a_kast_toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setElevation(0);
			getSupportActionBar().setTitle("");

		}

		DeviceRegistrationRequest.applyToolbarBackground(toolbar);
		DeviceRegistrationRequest.tintNavigationIcon(toolbar);
		DeviceRegistrationRequest.applyBoldSecondaryText(findViewById(R.id.a_kast_toolbar_title));
		
		DeviceRegistrationRequest.applyAccentText(findViewById(R.id.a_kast_delete_button));
		DeviceRegistrationRequest.applyAccentText(findViewById(R.id.a_kast_share_button));
		DeviceRegistrationRequest.applyAccentText(findViewById(R.id.a_kast_bm_buttondo));
		DeviceRegistrationRequest.applyAccentText(findViewById(R.id.a_kast_bm_buttonundo));
	}

	/**
	 * Stores the listener that the edit button notifies. A later call replaces it, and until one
	 * arrives edit clicks do nothing.
	 */
	@Override
	public void onItemSelected(CountListener listener) {
	    editListener = listener; 
	}
	
	CountListener editListener;
	
	/**
	 * Any new chat message refreshes the unread badge for the current kast.
	 */
	private BroadcastReceiver          chatMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshChatUnread();
		}
	};
	
	/**
	 * Rebuilds the pager when the changed channel's parent is the current page's channel,
	 * reopening at the current kastId. It also dismisses the loading dialog that deleteReceiver
	 * leaves showing for channelType 7.
	 */
	private BroadcastReceiver          dirDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long localChannelIdRx = intent.getLongExtra("localChannelId", 0);
			long parentId = new LocalDataStore(KastActivity.this).getParentChannelId(localChannelIdRx);
			if(parentId == localChannelId)
			{
				loadAdapter(getIntent(), kastId);
				pager.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				pager.setCurrentItem(adapter.position);
				if(progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	};
		
	private BroadcastReceiver          deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing type extra is treated as 1.
			int type = intent.getIntExtra("type", 1);

			switch (type) {
			// Type 1 rebuilds the pager at once unless the first item's channelType is 7. In that
			// case the loading dialog stays up until dirDataReceiver rebuilds the pager and
			// dismisses it.
			case 1:
				long localChannelIdRx = intent.getLongExtra("localChannelId", 0);
				LKApp.instance.session.showToast(KastActivity.this.getString(R.string.kast_delete_text),
						Toast.LENGTH_SHORT);
				long parentId = new LocalDataStore(KastActivity.this).getParentChannelId(localChannelIdRx);
				if(parentId == localChannelId)
				{
					if(progressDialog == null)
						progressDialog = new ProgressDialog(KastActivity.this);
					progressDialog.setMessage(getString(R.string.loading_text));
					progressDialog.show();
					if(adapter.items.get(0).channelType != 7)
					{
						loadAdapter(getIntent(), kastId);
						pager.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						pager.setCurrentItem(adapter.position);
						if(progressDialog != null)
						{
							progressDialog.dismiss();
							progressDialog = null;
						}		
					}			
				}
					
				break;
			// Type 2 closes this screen only when the given id equals the current page's
			// localChannelId.
			case 2:
				if (intent.getLongExtra("id", 0) == localChannelId)
					finish();
				break;

			// Type 3 clears the app data and closes without setting a result.
			case 3:
				LKApp.instance.clearAppData();
				finish();
				break;
			}
		}
	};
	
	/**
	 * Fades in each allowed frame that is currently GONE and schedules its fade-out one second
	 * later; fadeOutView adds its own one-second start offset. loadKastAt sets both frames GONE,
	 * so each page change and each later user interaction can show them again.
	 */
	void showPendingFrames()
	{
		if(chatAllowed && findViewById(R.id.a_kast_chatframe).getVisibility() == View.GONE)
		{
			fadeInView(findViewById(R.id.a_kast_chatframe));
			new Handler().postDelayed(new Runnable() {
				@Override
	            public void run() {
					fadeOutView(findViewById(R.id.a_kast_chatframe));
	            }
			}, 1000);
		}
		if(editAllowed && findViewById(R.id.a_kast_editframe).getVisibility() == View.GONE)
		{
			fadeInView(findViewById(R.id.a_kast_editframe));
			new Handler().postDelayed(new Runnable() {
				@Override
	            public void run() {
					fadeOutView(findViewById(R.id.a_kast_editframe));
	            }
			}, 1000);
		}
	}
	
	/**
	 * Playback is stopped before the channel screen is started on top of this one.
	 */
	protected void openChannelView() {

		releaseMedia();

		Intent intent = new Intent(getApplicationContext(), ChannelViewActivity.class);
		intent.putExtra("channelID", channelId);
		startActivity(intent);
	}
	
	/**
	 * Stops whichever of the three static players is active and resets its view. Any exception is
	 * printed and swallowed, so callers such as onDestroy and loadKastAt carry on.
	 */
	public void releaseMedia()
	{		
		try 
		{
			if(AudioPlayer2.mediaPlayer != null)
			{
				AudioPlayer2.currentPlayer.releasePlayer();
				AudioPlayer2.resetCurrentView();
			}
				
			if(VideoPlayerView.player != null)
			{
				VideoPlayerView.playingView.stopPlayback();
				VideoPlayerView.resetCurrentView();
			}	
			
			if(AudioPlayer.mediaPlayer != null)
			{
				AudioPlayer.activePlayer.release();
				AudioPlayer.resetControlsAndSeek();
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}

	/**
	 * Back and Up both go through finishWithResult, so the caller receives the flag extras on
	 * either path.
	 */
	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		releaseMedia();
		
		unregisterReceiver(chatMsgReceiver);
		unregisterReceiver(infoReceiver);
		unregisterReceiver(dirDataReceiver);
		unregisterReceiver(deleteReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {

		case android.R.id.home:
			finishWithResult();
			break;

		default:
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on every resume, so the shopping bag's visibility is checked again each time the screen
	 * comes back to the front.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		setupShoppingBag();
	}
	
	/**
	 * Every touch or key press shows again any allowed frame that has faded out.
	 */
	@Override
	public void onUserInteraction()
	{
		showPendingFrames();		
		super.onUserInteraction();
	}


	
	/**
	 * The bag is shown only when local payment transactions exist and
	 * ServerConfig.isPaymentEnabled is 1. The click listener is set in both cases.
	 */
	public void setupShoppingBag()
	{
		if(new LocalDataStore(hostActivity).hasPaymentTransactions() && ServerConfig.isPaymentEnabled == 1)
		{
			findViewById(R.id.fl_shopping_bag).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.fl_shopping_bag).setVisibility(View.GONE);
		}
		
		findViewById(R.id.ib_shopping_bag).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(hostActivity, PaymentTransactionActivity.class);
				startActivity(i);
			}
		});
	}
	
	public void setupTitleClick()
	{
		((TextView) findViewById(R.id.a_kast_toolbar_title)).setOnClickListener(new View.OnClickListener() {		

			@Override
			public void onClick(View v) {
				openChannelView();
			}
		});
	}
	
	/**
	 * The edit button passes its own view id to the listener registered through onItemSelected.
	 */
	public void setupButtons()
	{
		findViewById(R.id.a_kast_chatbtn).setOnClickListener(new View.OnClickListener() {		
			
			@Override
			public void onClick(View view) {
				openChat();
			}
		});
		
		findViewById(R.id.a_kast_editBtn).setOnClickListener(new View.OnClickListener() {		

			@Override
			public void onClick(View v) {
				if(editListener != null)
				    editListener.onCount(v.getId());
			}
		});
	}
	
	/**
	 * Requires a verified mobile number, and threadType 4 goes to openChatWithUser. Otherwise the
	 * number of chat threads stored for this kast decides the route: none opens a new thread with
	 * pthreadid 0, one opens that thread by its _id, and more open the thread list. Request code
	 * 26 makes onActivityResult refresh the badge and set isVisitedChat.
	 */
	public void openChat()
	{	
		if(LKApp.instance.session.isMobileVerified == 0)
		{
			LKApp.instance.session.showToast(getString(R.string.chatmobile), Toast.LENGTH_SHORT);
			return;
		}
		
		if(threadType == 4)
		{
			openChatWithUser();
			return;
		}
		
		LocalDataStore db = new LocalDataStore(hostActivity);
		Cursor chatCur = db.getChatThreadForKast(kastId);
		
		if(chatCur.getCount() == 0)
		{
			Intent intent = new Intent(getApplicationContext(), KastChatActivity.class);
			intent.putExtra("pthreadid", 0);
			intent.putExtra("kastid", kastId);
			intent.putExtra("title", chatTitle);
			intent.putExtra("channelid", channelId);
			intent.putExtra("titlesub", channelTitle);
			intent.putExtra("threadtype", threadType);
			startActivityForResult(intent, 26);
		}
		else if(chatCur.getCount() == 1)
		{
			chatCur.moveToFirst();
			
			Intent intent = new Intent(getApplicationContext(), KastChatActivity.class);
			intent.putExtra("pthreadid", chatCur.getLong(chatCur.getColumnIndex("_id")));
			intent.putExtra("kastid", kastId);
			intent.putExtra("title", chatTitle);
			intent.putExtra("channelid", channelId);
			intent.putExtra("titlesub", channelTitle);
			intent.putExtra("threadtype", threadType);
			startActivityForResult(intent, 26);
		} 
		else
		{
			Intent intent = new Intent(getApplicationContext(), ChatThreadList.class);
			intent.putExtra("kastid", kastId);
			intent.putExtra("title", chatTitle);
			intent.putExtra("channelid", 0);
			startActivityForResult(intent,26);
		}
		chatCur.close();
	}
	
	/**
	 * A null or empty contactPhone does nothing. If the contact is stored locally, the chat opens
	 * with its _id as both pthreadid and onetoonedestdid. Otherwise a cancellable dialog is shown
	 * and startChatRequest asks the server, whose reply arrives through infoReceiver.
	 */
	public void openChatWithUser()
	{
		if(contactPhone != null && !contactPhone.isEmpty())
		{
			LocalDataStore db = new LocalDataStore(this);

			Cursor cur = db.getContactByPhone(contactPhone);
			long mobileLocalId = 0;
			String mobileName = "";
			if (cur.getCount() != 0) {
				cur.moveToFirst();		
				mobileLocalId = cur.getLong(cur.getColumnIndex("_id"));
				mobileName = cur.getString(cur.getColumnIndex("UserName"));
			}
			
			cur.close();
			if (mobileLocalId != 0)
			{
				Intent appInfo = new Intent(hostActivity, KastChatActivity.class);
				appInfo.putExtra("pthreadid", mobileLocalId);
				appInfo.putExtra("kastid", 0);
				appInfo.putExtra("title", mobileName);
				appInfo.putExtra("channelid", 0);
				
				// mask the middle of the phone number
				String s1 = contactPhone.substring(4, contactPhone.length() - 2);
				String s2 = contactPhone.substring(contactPhone.length() - 2, contactPhone.length());
				
				// The class [[a-z][0-9]] is the union of lowercase letters and digits. Example:
				// contactPhone 9876543210 gives s1 5432 and s2 10, so s3 is XXXX and the subtitle
				// is 9876XXXX10. The number needs at least six characters, or substring throws.
				String s3 = s1.replaceAll("[[a-z][0-9]]", "X");
				String titlesub = contactPhone.substring(0,4) + s3 + s2;				
				appInfo.putExtra("titlesub", titlesub);
				appInfo.putExtra("threadtype", 5);
				appInfo.putExtra("onetoonedestdid", mobileLocalId);
				startActivityForResult(appInfo, 26);
			}
			else
			{
				// Reset before each request, so only a cancel during this request suppresses its
				// reply.
				chatCancelled = false;
				if(progressDialog == null)
					progressDialog = new ProgressDialog(this);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						chatCancelled = true;
					}
				});
				
				progressDialog.setMessage(getString(R.string.init_chat));
				progressDialog.show();
				startChatRequest(contactPhone);
			}
		}
	}
	
	/**
	 * Each share action has an icon button and a text label wired to the same handler. Every
	 * handler hides the submenu first, so the menu is closed when the share sheet returns.
	 */
	public void setupShareButtons()
	{
		((Button) findViewById(R.id.a_kast_delete_button)).setTypeface(iconTypeface);
		((Button) findViewById(R.id.a_kast_share_button)).setTypeface(iconTypeface);
		((Button) findViewById(R.id.a_kast_share_mediabtn)).setTypeface(iconTypeface);
		((Button) findViewById(R.id.a_kast_share_textbtn)).setTypeface(iconTypeface);
		((Button) findViewById(R.id.a_kast_share_screenbtn)).setTypeface(iconTypeface);

		findViewById(R.id.a_kast_share_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A shareable of 0 only shows a toast. Otherwise the click opens the submenu with
				// a fade and rotates the share button, or collapses it again, and shareMenuOpen
				// tracks which.
				if(shareable == 0)
				{
					LKApp.instance.session.showToast(KastActivity.this.getString(R.string.toast_kastnoshare), Toast.LENGTH_SHORT);
				}
				else
				{
					if(!shareMenuOpen)
					{
						AnimationSet animation1 = (AnimationSet) AnimationUtils.loadAnimation(hostActivity,  
                                R.anim.fabfadein);				

						findViewById(R.id.a_kast_sharesubmenu).setVisibility(View.VISIBLE);
						findViewById(R.id.a_kast_sharesubmenu).setAnimation(animation1);
						
						AnimationSet animation2 = (AnimationSet) AnimationUtils.loadAnimation(hostActivity,  
                                R.anim.fabrotate);
						v.findViewById(R.id.a_kast_share_button).setVisibility(View.GONE);
						v.findViewById(R.id.a_kast_share_button).setVisibility(View.VISIBLE);
						v.findViewById(R.id.a_kast_share_button).setAnimation(animation2);

						shareMenuOpen = true;
					}
					else
					{
						collapseShareMenu();
						shareMenuOpen = false;
					}
				}
			}
		});
		
		findViewById(R.id.a_kast_delete_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		
		findViewById(R.id.a_kast_share_mediabtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideShareMenu();
				shareMedia();
			}
		});
		
		findViewById(R.id.a_kast_share_mediabtntxt).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideShareMenu();
				shareMedia();
			}
		});
		
		findViewById(R.id.a_kast_share_textbtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideShareMenu();
				shareText();				
			}
		});
		
		findViewById(R.id.a_kast_share_textbtntxt).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideShareMenu();
				shareText();
			}
		});
		
		findViewById(R.id.a_kast_share_screenbtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideShareMenu();
				shareImage();				
			}
		});
		
		findViewById(R.id.a_kast_share_screenbtntxt).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideShareMenu();
				shareImage();				
			}
		});
	}
	
	/**
	 * Code 26 covers every chat screen started by openChat and openChatWithUser. Code 201 only
	 * dismisses ContactFragment's progress.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 26) {
			refreshChatUnread();
			isVisitedChat = 1;
		}
		if (requestCode == 201) {
			ContactFragment.dismissProgress();
		}
	}

	/**
	 * Turning the drawing cache off and on again discards any older cache before
	 * buildDrawingCache. The result is cropped below rect.top at the display size: for example, a
	 * 1080x1920 display with rect.top of 72 gives a 1080x1848 bitmap taken from y 72.
	 */
	private Bitmap captureActivityScreen( final Activity activity )
	{
		final View rootView = activity.getWindow().getDecorView();
		rootView.setDrawingCacheEnabled( false );
		rootView.setDrawingCacheEnabled( true );
		rootView.buildDrawingCache();
		final Bitmap drawingCache = rootView.getDrawingCache();
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int titleBarHeight = rect.top;
		final Bitmap bitmap = Bitmap.createBitmap( drawingCache, 0, titleBarHeight, activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight()-titleBarHeight );
		rootView.destroyDrawingCache();
		return bitmap;
	}

	/**
	 * Saves the state for the signed-in user and sets bookmarkAction so that finishWithResult
	 * reports a change. It then updates the item at currentIndex and swaps the visible bookmark
	 * button.
	 */
	public void setBookmarkState(long id, int state) {

		LocalDataStore db = new LocalDataStore(this);
		db.setBookmark(id, state, LKApp.instance.session.getUserId());

		bookmarkAction = 1;
		adapter.items.get(currentIndex).isBookmarked = state;
		adapter.notifyDataSetChanged();

		updateBookmarkButtons(state);
	}

	/**
	 * Replaces adapter with one built from the extras that match requestFrom. The local channelId
	 * hides the field, so Bookmark passes 0 like the cases that pass a literal 0. A value matching
	 * no case leaves adapter unchanged, and requestFrom must not be null, since switching on a
	 * null String throws.
	 */
	void loadAdapter(Intent intent, long firstId) {
		long channelId = 0;

		switch (requestFrom) {

		case "SubmittedForms":
			String idString = intent.getStringExtra("idString");
			adapter = new KastPagerAdapter(this.getSupportFragmentManager(), this, 0, firstId, requestFrom, idString);
			break;

		case "AutoSubmitForm":
			adapter = new KastPagerAdapter(this.getSupportFragmentManager(), this, 0, firstId, requestFrom, "");
			break;

		case "Chat":
			adapter = new KastPagerAdapter(this.getSupportFragmentManager(), this, 0, firstId, requestFrom, "");
			break;

		case "Inbox":
			channelId = intent.getLongExtra("channelID", 0);
			if (channelId != 0)
				channelId = intent.getLongExtra("channelID", 0);

			String search = intent.getStringExtra("chanel_kast_search");
			adapter = new KastPagerAdapter(this.getSupportFragmentManager(), this, channelId, firstId, requestFrom, search);
			break;

		case "DIRECTORY":
			channelId = intent.getLongExtra("channelID", 0);
			String kastIds = intent.getStringExtra("KASTIDS");
			adapter = new KastPagerAdapter(this.getSupportFragmentManager(), this, channelId, firstId, requestFrom, kastIds);
			break;

		case "Bookmark":
			adapter = new KastPagerAdapter(this.getSupportFragmentManager(), this, channelId, firstId, requestFrom, "");
			break;

		// CABINET takes its channel from serverchannelID and passes the JSON stored under
		// CabinetListActivity.jsonDataKey as the adapter's string argument.
		case "CABINET":
			long cabinetChannelId = intent.getLongExtra("serverchannelID", 0);
			String jsonData = intent.getStringExtra(CabinetListActivity.jsonDataKey);
			adapter = new KastPagerAdapter(this.getSupportFragmentManager(), this, cabinetChannelId, firstId, requestFrom, jsonData);
			break;

		case "Unread":
	         String unreadIDString = intent.getStringExtra("unreadIDString");
	         adapter = new KastPagerAdapter(this.getSupportFragmentManager(), this, 0, firstId, requestFrom, unreadIDString);
			break;

		case "CONTACT":
			adapter = new KastPagerAdapter(this.getSupportFragmentManager(), this, 0, firstId, requestFrom, "");
			break;
		}
	}
	
	/**
	 * Sends a type 51 XML request carrying this device's id and the number. uniqueID is 51
	 * followed by the number, so repeated requests for one number share the same id.
	 */
	void startChatRequest(String mobileNumber) {
		String cmd = "<lkkast><mtype>51</mtype><deviceid>" + String.valueOf(LKApp.instance.session.deviceId) + "</deviceid><mobileno>"
				+ mobileNumber + "</mobileno></lkkast>";

		String uniqueID = "51" + mobileNumber;

		LKApp.instance.session.sendAckRequest(cmd, 51, uniqueID, true, "");

	}

	/**
	 * Handles the reply to startChatRequest and hides the dialog first. A chat opens only when the
	 * contact is available, the user has not cancelled, and cmfp with every + removed equals
	 * contactPhone; for example, +15550001111 matches 15550001111. An unavailable contact shows
	 * statustxt, and any exception, such as a missing DATA bundle, shows a generic toast.
	 */
	BroadcastReceiver          infoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.hide();
				
				if(contactPhone == null || contactPhone.isEmpty())
					return;
				
				Bundle b = intent.getExtras();
				b = b.getBundle("DATA");
				if (b.getInt("isavailable", 0) == 1) {
					String c_mfp = b.getString("cmfp");
					c_mfp = c_mfp.replace("+", "");
					if(!chatCancelled)
					{
						if(c_mfp.equals(contactPhone))
						{
							openDirectChat(b);
						}
					}
				} else 	
					LKApp.instance.session.showToast(b.getString("statustxt"), Toast.LENGTH_SHORT);
			} 
			catch (Exception e) 
			{
				LKApp.instance.session.showToast("Something went wrong", Toast.LENGTH_SHORT);
			}
		}
	};
	
	/**
	 * Saves the returned contact through saveChatContact, then opens a one-to-one chat keyed by
	 * cmdid with pthreadid 0. The subtitle stays empty when cmfp is missing.
	 */
	public void openDirectChat(Bundle b)
	{
		LocalDataStore db = new LocalDataStore(this);
		db.saveChatContact(b.getString("cmdid"), b.getString("cmfn"), b.getString("cmfp"), b.getString("cmfu"));

		Intent intent = new Intent(getApplicationContext(), KastChatActivity.class);
		intent.putExtra("pthreadid", (long) 0);
		intent.putExtra("kastid", 0);
		intent.putExtra("title", b.getString("cmfn"));
		intent.putExtra("channelid", 0);
		intent.putExtra("onetoonedestdid", b.getString("cmdid"));
		String cmfp = b.getString("cmfp");
		String plain = "";
		if(cmfp != null && !cmfp.isEmpty())
		{
			// mask the middle of the phone number
			String s1 = cmfp.substring(4, cmfp.length() - 2);
			String s2 = cmfp.substring(cmfp.length() - 2, cmfp.length());

			// cmfp still carries any leading +. For example, +15550001111 keeps +155, masks 500011
			// to XXXXXX and keeps 11, giving +155XXXXXX11.
			String s3 = s1.replaceAll("[[a-z][0-9]]", "X");
			plain = cmfp.substring(0,4) + s3 + s2;
		}

		intent.putExtra("titlesub",plain);
		intent.putExtra("threadtype", 5);
		startActivity(intent);
	}
	
	/**
	 * Shows the stored unread chat count for the current kast and clears the badge when the count
	 * is zero or below.
	 */
	public void refreshChatUnread()
	{
		LocalDataStore db = new LocalDataStore(hostActivity);
		int unreadCount = db.getUnreadChatCount(kastId);

		if (unreadCount > 0)
			((TextView) findViewById(R.id.a_kast_chatunread)).setText(Integer.toString(unreadCount));
		else
			((TextView) findViewById(R.id.a_kast_chatunread)).setText("");
	}

	/**
	 * A kast that cannot be deleted only gets a toast. Otherwise deleteKast runs after the user
	 * confirms in the dialog.
	 */
	public void confirmDelete()
	{
		if(!deletable)
		{
			LKApp.instance.session.showToast(getString(R.string.cant_deleted), Toast.LENGTH_SHORT);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete Kast");
			builder.setMessage("Are you sure you want to delete ?");
			builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					deleteKast();					
				}
			});
			
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.create().show();
		}
	}
	
	/**
	 * Chooses the kast to reopen before deleting. currentIndex steps back one, and from the first
	 * page it moves to 1 instead: deleting at index 3 of 6 reopens index 2, and at index 0 it
	 * picks index 1. If that index is not below count minus 1, nextID stays 0. An empty rebuilt
	 * adapter ends the screen.
	 */
	public void deleteKast() {

		isKastDeleted = true;
		long nextID = 0;		
		currentIndex--;

		if (currentIndex < 0)
			currentIndex = currentIndex + 2;
		if (currentIndex < adapter.getCount() - 1) {
			nextID = adapter.items.get(currentIndex).kastId;
		}

		LocalDataStore db = new LocalDataStore(LKApp.instance);
		db.deleteKast(kastId, channelId);
		loadAdapter(getIntent(), nextID);
		pager.setAdapter(adapter);
		pager.setCurrentItem(adapter.position, true);

		if (adapter.getCount() <= 0) {
			finishWithResult();
		}
	}
	
	/**
	 * Reads the media columns of the current kast, from getKast when kastKind is 1 and from
	 * getPollKast otherwise, with Title or Question as the summary. Only urlType 2 with a
	 * non-empty mediaPath is shared. An empty URL or any other urlType shows the no-media toast,
	 * and an empty mediaPath shows the not-downloaded toast.
	 */
	public void shareMedia()
	{
		String summary = "";
		Cursor itemCur = null;
		
		if(kastKind == 1)
		{
			LocalDataStore db = new LocalDataStore(hostActivity);
			itemCur = db.getKast(kastId);
			summary = itemCur.getString(itemCur.getColumnIndexOrThrow("Title"));
		}
		else
		{
			LocalDataStore db = new LocalDataStore(hostActivity);
			itemCur = db.getPollKast(kastId);
			summary = itemCur.getString(itemCur.getColumnIndexOrThrow("Question"));
		}	
		
		int urlPath = itemCur.getInt(itemCur.getColumnIndexOrThrow("URLPath"));
		int urlType  = itemCur.getInt(itemCur.getColumnIndexOrThrow("URLType"));
		String mediaPath  = itemCur.getString(itemCur.getColumnIndexOrThrow("MediaPath"));
		String url  = itemCur.getString(itemCur.getColumnIndexOrThrow("URL"));
		itemCur.close();
		
		if (url.isEmpty()) 
		{
			LKApp.instance.session.showToast(getString(R.string.toast_kastsharenomed), Toast.LENGTH_LONG);
		} 
		else if (urlType == 2) 
		{
			if(mediaPath.isEmpty())
			{
				LKApp.instance.session.showToast(getString(R.string.toast_kastsharemednodown), Toast.LENGTH_LONG);
			}
			else
			{
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
				// The content URI points at channelId/mediaPath under the provider's datadir path.
				// urlPath 1, 2, 3 and 4 select image/png, video, audio and PDF, other values leave
				// the type unset, and only the image case also carries the summary text.
				String path = "content://com.telbeto.veritak.fileprovider/datadir/"+channelId+"/"+mediaPath;
				Uri imgUri = Uri.parse(path);
				if (urlPath == 1) 
				{
					share.putExtra(Intent.EXTRA_STREAM, imgUri);
					share.setType("image/png");
					share.putExtra(Intent.EXTRA_TEXT, summary);
				}
				else if (urlPath == 3) 
				{
					share.putExtra(Intent.EXTRA_STREAM, imgUri);
					share.setType("audio/*");
				} 
				else if (urlPath == 2) 
				{
					share.putExtra(Intent.EXTRA_STREAM, imgUri);
					share.setType("video/*");
				} 
				else if (urlPath == 4) 
				{
					share.putExtra(Intent.EXTRA_STREAM, imgUri);
					share.setType("application/pdf");
				}
			
				// Read permission goes both in the intent flag and, explicitly, to every activity
				// that can handle the intent, so whichever app is chosen can open the URI.
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) 
				{
					String packageName = resolveInfo.activityInfo.packageName;
					grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
	
				startActivity(Intent.createChooser(share, "Share using"));
			}
		} 
		else 
		{
			LKApp.instance.session.showToast(getString(R.string.toast_kastsharenomed), Toast.LENGTH_LONG);
		}
	}
		
	/**
	 * For kastKind 1 the body is the title in upper case, a blank line, then the description; for
	 * example, title Hello and description World give HELLO, a blank line, World. Other kinds
	 * share only the Question.
	 */
	public void shareText() {
		String shareBody = "";		
		Cursor itemCur = null;	
		
		if(kastKind == 1)
		{
			LocalDataStore db = new LocalDataStore(hostActivity);
			itemCur = db.getKast(kastId);
			String title = itemCur.getString(itemCur.getColumnIndexOrThrow("Title"));
			String desc = itemCur.getString(itemCur.getColumnIndexOrThrow("Description"));
			
			shareBody = title.toUpperCase() + "\n\n" + desc;
		}
		else
		{
			LocalDataStore db = new LocalDataStore(hostActivity);
			itemCur = db.getPollKast(kastId);
			shareBody = itemCur.getString(itemCur.getColumnIndexOrThrow("Question"));
		}		
		itemCur.close();
		
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		sharingIntent.setType("text/plain");
		startActivity(Intent.createChooser(sharingIntent, "Share using"));
	}
	
	/**
	 * Inserts the captured screen into the image store and shares its URI with a line naming the
	 * channel, the app name and the deep link, which is config_deeplinkurl followed by deepLinkId.
	 * The bitmap is recycled only after insertImage has written it.
	 */
	public void shareImage()
	{
		Bitmap image = captureActivityScreen(hostActivity);

		Uri uri = Uri.parse(android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), image, "title", null));
		
		String plainTxt = "From Channel- '" + channelTitle + "' on '" + LKApp.instance.session.appName + "'.\nTap here to subscribe channel "
				+ getString(R.string.config_deeplinkurl) + deepLinkId;
				        
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		share.putExtra(Intent.EXTRA_TEXT, plainTxt);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setType("image/png");
		startActivity(Intent.createChooser(share, "Share using"));		
		image.recycle();
	}
	
	/**
	 * Closes the submenu at once without animation. It is used before each share action and on
	 * every page load.
	 */
	public void hideShareMenu()
	{
		findViewById(R.id.a_kast_share_button).clearAnimation();
		findViewById(R.id.a_kast_sharesubmenu).setAnimation(null);
		findViewById(R.id.a_kast_sharesubmenu).setVisibility(View.GONE);
		shareMenuOpen = false;
	}
	
	/**
	 * Closes the submenu with a reverse rotation of the share button and a fade-out, leaving the
	 * submenu INVISIBLE rather than GONE.
	 */
	public void collapseShareMenu()
	{
		AnimationSet animation2 = (AnimationSet) AnimationUtils.loadAnimation(hostActivity,  
                R.anim.fabrotateopposite);
		findViewById(R.id.a_kast_share_button).setVisibility(View.GONE);
		findViewById(R.id.a_kast_share_button).setVisibility(View.VISIBLE);
		findViewById(R.id.a_kast_share_button).setAnimation(animation2);
		
		AnimationSet animation1 = (AnimationSet) AnimationUtils.loadAnimation(hostActivity,  
                R.anim.fabfadeout);
		findViewById(R.id.a_kast_sharesubmenu).setAnimation(animation1);
		findViewById(R.id.a_kast_sharesubmenu).setVisibility(View.INVISIBLE);
		shareMenuOpen = false;
	}

	/**
	 * The do button sets state 1 and the undo button sets 0 for the current kastId.
	 * updateBookmarkButtons shows only one of the two at a time.
	 */
	public void setupBookmarkButtons() {

		Button bmbtn = (Button) findViewById(R.id.a_kast_bm_buttondo);
		bmbtn.setTypeface(iconTypeface);
		Button bmbtn2 = (Button) findViewById(R.id.a_kast_bm_buttonundo);
		bmbtn2.setTypeface(iconTypeface);
		bmbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setBookmarkState(kastId, 1);
			}
		});
		bmbtn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setBookmarkState(kastId, 0);
			}
		});

	}

	/**
	 * The result code depends on requestFrom: SubmittedForms and DIRECTORY give -1, the value of
	 * RESULT_OK, Inbox gives 1, Bookmark 2, Unread 3, and the rest 0. overridePendingTransition(0,
	 * 0) after finish removes the closing animation.
	 */
	public void finishWithResult() {

		Intent resultIntent = new Intent();
		int result = 0;
		resultIntent.putExtra("isRead", isRead);
		resultIntent.putExtra("actionBM", bookmarkAction);
		resultIntent.putExtra("isActed", isActed);
		resultIntent.putExtra("isMediaDownloaded", isMediaDownloaded);
		resultIntent.putExtra("isPollParticipated", pollParticipated);
		resultIntent.putExtra("isVisitedChat", isVisitedChat);
		resultIntent.putExtra("isKastDeleted", isKastDeleted);
		
		switch (requestFrom) {

		case "SubmittedForms":
			result = -1;
			break;

		case "AutoSubmitForm":
			result = 0;
			break;

		case "Chat":
			result = 0;
			break;

		case "Inbox":
			result = 1;
			break;

		case "DIRECTORY":
			result = -1;
			break;

		case "Bookmark":
			result = 2;
			break;

		case "Unread":
			result = 3;
			break;
		case "CABINET":
			result = 0;
			break;
		case "CONTACT":
			result = 0;
			break;
		}

		setResult(result, resultIntent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Same toggle as the share button's click handler but without the button rotation, with
	 * shareMenuOpen tracking the state.
	 */
	public void toggleShareMenu()
	{
		if (shareable == 0) 
		{
			LKApp.instance.session.showToast(getString(R.string.toast_kastnoshare), Toast.LENGTH_SHORT);
		} 
		else 
		{
			if (!shareMenuOpen) 
			{
				AnimationSet animation1 = (AnimationSet) AnimationUtils.loadAnimation(hostActivity,  
                        R.anim.fabfadein);				

				findViewById(R.id.a_kast_sharesubmenu).setVisibility(View.VISIBLE);
				findViewById(R.id.a_kast_sharesubmenu).setAnimation(animation1);
				shareMenuOpen = true;
			} 
			else 
			{
				AnimationSet animation1 = (AnimationSet) AnimationUtils.loadAnimation(hostActivity,  
                        R.anim.fabfadeout);				

				findViewById(R.id.a_kast_sharesubmenu).setAnimation(animation1);
				findViewById(R.id.a_kast_sharesubmenu).setVisibility(View.INVISIBLE);
				shareMenuOpen = false;
			}
		}
	}

	/**
	 * Makes the item at index the current kast. It copies the item's fields, greys out share and
	 * delete when they are not allowed, closes the share menu, and updates the read state, the
	 * bookmark buttons and the chat and edit permissions. It also stops any playing media.
	 */
	protected void loadKastAt(int index) {

		currentIndex = index;

		kastId = adapter.items.get(index).kastId;
		channelId = adapter.items.get(index).channelId;
		serverChannelId = adapter.items.get(index).updatedMillis;
		localChannelId = adapter.items.get(index).expiresMillis;
		channelTitle = adapter.items.get(index).channelName;
		isBookmarked = adapter.items.get(index).isBookmarked;
		deepLinkId = adapter.items.get(index).channelHandle;
		kastKind = adapter.items.get(index).kastCategory;
		shareable = adapter.items.get(index).isShareable;
		deletable = adapter.items.get(index).canDelete;
		
		chatTitle = adapter.items.get(index).title;
		kastType = adapter.items.get(index).channelType;
		
		unreadChatCount = adapter.items.get(index).chatUnreadCount;
		threadType = adapter.items.get(index).chatType;
		contactPhone = adapter.items.get(index).chatMobileNumber;
		channelLevel = adapter.items.get(index).authorType;
		chatLevel = adapter.items.get(index).chatUserStatus;
		kastStatus = adapter.items.get(index).chatStatus;

		shareMenuOpen = false;
		if (shareable == 0) {
			Button shareBtn = (Button) findViewById(R.id.a_kast_share_button);
			shareBtn.setTextColor(getResources().getColor(R.color.litegray));
		} else {
			DeviceRegistrationRequest.applyAccentText(findViewById(R.id.a_kast_share_button));
		}
		
		if (!deletable) {
			Button deleteBtn = (Button) findViewById(R.id.a_kast_delete_button);
			deleteBtn.setTextColor(getResources().getColor(R.color.litegray));
		} else {
			DeviceRegistrationRequest.applyAccentText(findViewById(R.id.a_kast_delete_button));
		}
	
		
		hideShareMenu();
		
		// Read bookkeeping runs for unread items and also for items with hasNewUpdate or
		// isMarkedRead set. The server ack and refreshPending happen only when the item was
		// unread. Afterwards both the item and the store say read, so a later visit skips the ack.
		if (adapter.items.get(index).isRead == 0 || adapter.items.get(index).hasNewUpdate == 1 || adapter.items.get(index).isMarkedRead == 1) {

			if (adapter.items.get(index).isRead == 0) {
				LKApp.instance.refreshPending = 1;
				LKApp.instance.session.sendAck(2, serverChannelId, localChannelId);
			}
			LocalDataStore db = new LocalDataStore(getApplicationContext());

			db.setKastRead(kastId, 1);
			isRead = 1;
			adapter.items.get(index).isRead = 1;
			db.updateChannelUnread(channelId);
			db.updateChannelLastKast(channelId, kastId);
			((LKApp) getApplicationContext()).updateBadgeCount();
		}

		Button bmbtn = (Button) findViewById(R.id.a_kast_bm_buttondo);
		if (isBookmarked == 1) {
			bmbtn.setTextColor(Color.RED);
			bmbtn.setTypeface(iconTypeface);
		} else {
			bmbtn.setTypeface(iconTypeface);
		}

		((TextView) findViewById(R.id.a_kast_toolbar_title)).setText(channelTitle);
		
		// channelType 6 and 7 hide both bookmark buttons; all other types show the one that
		// matches isBookmarked.
		if(adapter.items.get(index).channelType != 7 && adapter.items.get(index).channelType != 6)
		{
			updateBookmarkButtons(adapter.items.get(index).isBookmarked);
		}
		else
		{
			findViewById(R.id.a_kast_bm_buttondo).setVisibility(View.GONE);
			findViewById(R.id.a_kast_bm_buttonundo).setVisibility(View.GONE);			
		}
		
		releaseMedia();
		
		// Chat is allowed when config_enablechat is the string 1 and threadType is not 0, but
		// never for threadType 4. The chat button is red for chatLevel 0 unless threadType is 4,
		// and white otherwise; its icon depends on whether unreadChatCount is 0.
		if(getString(R.string.config_enablechat).equals("1") && threadType != 0)
		{
			chatAllowed = true;
			((IconButton) findViewById(R.id.a_kast_chatbtn)).setTypeface(iconTypeface);
			if(unreadChatCount == 0)
				((IconButton) findViewById(R.id.a_kast_chatbtn)).setText(getString(R.string.chat_indicator));
			else
				((IconButton) findViewById(R.id.a_kast_chatbtn)).setText(getString(R.string.unread_chat_indicator));
			
			if(chatLevel == 0 && threadType != 4)
				((IconButton) findViewById(R.id.a_kast_chatbtn)).setTextColor(Color.parseColor("#FFCC0000"));
			else
				((IconButton) findViewById(R.id.a_kast_chatbtn)).setTextColor(Color.parseColor("#FFFFFF"));

			((TextView) findViewById(R.id.a_kast_chatunread)).setTypeface(iconTypeface);
		
			refreshChatUnread();
		}
		else
		{
			chatAllowed = false;
		}
		
		if(threadType == 4) //OneToOne CHat
		{
			chatAllowed = false;
		}
		
		// Edit is allowed for kastKind 1 when the item is editable and not yet submitted, and for
		// kastKind 3 when the channel's subscription is neither expired nor trial-only. Every
		// other kind forbids it.
		if(kastKind == 1 || kastKind == 3)
		{
			editAllowed = false;
			((Button) findViewById(R.id.a_kast_editBtn)).setTypeface(iconTypeface);
			if(kastKind == 1 && adapter.items.get(index).isEditable == 1 &&  adapter.items.get(index).isSubmitted == 0)
			{
				editAllowed = true;
			}
			else if(kastKind == 3)
			{
				Subscription2 outerSub = new LocalDataStore(LKApp.instance).getSubscription(serverChannelId, localChannelId);
				editAllowed = outerSub.expired == false && outerSub.trialOnly == false;
			}
		}
		else
		{
			editAllowed = false;
		}

		// Both frames start GONE on each page, so showPendingFrames can fade in the ones now
		// allowed.
		findViewById(R.id.a_kast_chatframe).setVisibility(View.GONE);
		findViewById(R.id.a_kast_editframe).setVisibility(View.GONE);
		
		// When descriptions for this server channel are still pending, a DescDownloadHandler is
		// built with them.
		if(new LocalDataStore(LKApp.instance).hasPendingDescDownload(serverChannelId))
		{
  		   new DescDownloadHandler(LKApp.instance, localChannelId, serverChannelId, new LocalDataStore(LKApp.instance).getPendingDescDownloads(serverChannelId));
		} 
	}

	/**
	 * A bm of 1 shows the undo button; any other value shows the do button. The title is anchored
	 * to the left of whichever button is visible.
	 */
	public void updateBookmarkButtons(int bm) {
		
		Button btn = (Button) findViewById(R.id.a_kast_bm_buttondo);
		Button btn2 = (Button) findViewById(R.id.a_kast_bm_buttonundo);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((TextView) findViewById(R.id.a_kast_toolbar_title)).getLayoutParams();
				
		if (bm == 1) 
		{
			btn2.setVisibility(View.VISIBLE);
			btn.setVisibility(View.GONE);
			params.addRule(RelativeLayout.LEFT_OF, R.id.a_kast_bm_buttonundo);
		} 
		else 
		{
			btn2.setVisibility(View.GONE);
			btn.setVisibility(View.VISIBLE);
			params.addRule(RelativeLayout.LEFT_OF, R.id.a_kast_bm_buttondo);
		}
	}

	/**
	 * Sets the matching result flag to 1. Unknown keys are ignored.
	 */
	@Override
	public void onResult(String resultKey, Bundle data)
	{
		switch (resultKey) 
		{
			case "POLLFRAGMENT.SET_ISPARTICPATED":
				pollParticipated = 1;
				break;
			case "ANY.ISACTED": 
			     isActed = 1;
				 break;
			case "ANY.MEDIA_DOWNLOADED":
				 isMediaDownloaded = 1;
				 break;
		}
	}

	/**
	 * Set per page by loadKastAt; editAllowed can also be changed by onFlagChanged.
	 * showPendingFrames reads both to decide which frames to reveal.
	 */
	boolean chatAllowed = false;
	boolean editAllowed = false;
			
	 /**
	  * Makes the view visible with a one-second decelerating fade from transparent.
	  */
	 void fadeInView(View view)
	 {
		 Animation fadeIn = new AlphaAnimation(0, 1);
		 fadeIn.setInterpolator(new DecelerateInterpolator()); 
		 fadeIn.setDuration(1000);
	
		AnimationSet animation = new AnimationSet(false); 
		animation.addAnimation(fadeIn);
		view.setAnimation(animation);
		view.setVisibility(View.VISIBLE);
	}
	
	 /**
	  * Acts only on a visible view. It attaches a fade that waits one second and then runs for one
	  * second, and marks the view GONE.
	  */
	 void fadeOutView(View view)
	 {
		 if(view.getVisibility() == View.VISIBLE)
		 {
			 Animation fadeOut = new AlphaAnimation(1, 0);
			 fadeOut.setInterpolator(new AccelerateInterpolator()); 
			 fadeOut.setStartOffset(1000);
			 fadeOut.setDuration(1000);
		
			 AnimationSet animation = new AnimationSet(false); 
			 animation.addAnimation(fadeOut);
			 view.setAnimation(animation);
			 view.setVisibility(View.GONE);
		 }
	}

	/**
	 * Overrides the edit permission that loadKastAt worked out; the next loadKastAt computes it
	 * again.
	 */
	@Override
	public void onFlagChanged(boolean allowed) {
		editAllowed = allowed;
	}
}
