/*
 * Shows one channel's details and lets the user subscribe to it, leave it, or delete a rejected
 * channel. onCreate copies the channel's properties from the fragment arguments into fields, and
 * onCreateView inflates the layout and calls populateView, which reloads the local subscription
 * row and uses its approval status to choose the button label, the requirement icons, the settings
 * panel and the group filters. A button click goes to the inner SubscribeHandler:
 * onSubscribeClicked uses the status to open an unsubscribe or delete confirmation or to call
 * checkRequirements. That step can open verification, password or intro dialogs before subscribe
 * sends the request and moves to HomeActivity. The screen orientation is locked while this flow
 * runs, and the dialog buttons and cancels unlock it. Two broadcast receivers carry the async
 * replies: one reloads the intro form when its parts arrive, the other shows the group dialog
 * after a filter update.
 */
package com.telbeto.veritak.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.IntroFormActivity;
import com.telbeto.veritak.activities.MapsActivity;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.SubscriptionFilterAdapter;
import com.telbeto.veritak.callbacks.ToggleListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.dialog.IntroFormDialog;
import com.telbeto.veritak.dialog.SubscriptionDialog;
import com.telbeto.veritak.download.DownloadItem;
import com.telbeto.veritak.download.DownloadManager;
import com.telbeto.veritak.utils.FormDownloadTask;
import com.telbeto.veritak.utils.MediaManager;
import com.telbeto.veritak.utils.VerificationDialog;
import com.telbeto.veritak.views.StatisticsPanel;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Implements ToggleListener so a verification step can restart the subscribe flow through
 * onToggle; nearly all state lives in the fields below and is shared with the inner
 * SubscribeHandler.
 */
public class SubscribeFragment extends android.support.v4.app.Fragment implements ToggleListener {
	/**
	 * Filled by loadIntroForm from the local form row; the same values go into the download bundle
	 * and to the intro form screens.
	 */
	String formHtmlBody, formViewHtml, formFieldsXml, formThumbnail, formName;
	int formVersion;
	/**
	 * True once a subscribe request has been made, or when the local row shows approval status 0.
	 * While true, populateView shows the pre-subscription state and a click runs checkRequirements
	 * instead of the unsubscribe dialog.
	 */
	public boolean requestSent = false;
	/**
	 * Written only through setCanOpenInbox, which forces it to false for channel types 6 and 7;
	 * the channel icon click opens the inbox only while it is true.
	 */
	public boolean canOpenInbox = false;
	/**
	 * Local row id of the channel, distinct from channelServerId. It comes from the cursor's _id
	 * column or from insertChannel, and it keys the settings writes and the file paths under
	 * files/LK.
	 */
	public long channelId;
	LocalDataStore channelDb;
	/**
	 * Closed and re-queried by populateView and onSubscribeClicked. Listeners created in
	 * bindSettings read this field when they fire, so they see whichever cursor was loaded last.
	 */
	Cursor subscriptionCursor;
	public DeviceRegistrationRequest appState;
	Button subscribeButton;
	public Typeface iconTypeface;
	MediaManager iconLoader;
	View rootView;
	/**
	 * Set to this in onCreate so code inside anonymous listeners can pass the fragment itself,
	 * where `this` would be the listener.
	 */
	public SubscribeFragment instance;
	/**
	 * Holds URL-encoded intro text or form data; subscribe sends it inside the intro element, and
	 * it stays empty when no intro was asked.
	 */
	public String introData = "";
	/**
	 * These three flags are cleared on each subscribe click and set by checkRequirements; they
	 * tell VerificationDialog which checks to run.
	 */
	boolean locationPending =  false;
	boolean mobileVerifyPending = false;
	boolean emailPending = false;
	/**
	 * Stays null until showFilters shows the filter panel. The toggle button that calls
	 * toggleFilters only gets its listener in that same branch.
	 */
	LinearLayout filterContainer = null;
	/**
	 * Created lazily after a subscribe in a channel with groups, and reused on later subscribes;
	 * updateReceiver dismisses it when the filter update arrives.
	 */
	private ProgressDialog loadingDialog = null;
	/**
	 * Copy of introFormId taken at the start of loadIntroForm; formDownloadReceiver compares the
	 * broadcast's formid against it.
	 */
	private long formId = 0;
	
	//Obtained from bundle
    String requestFrom = "";
    /**
     * The integer flags below count as set when they equal 1, except regionalLocationRequired,
     * which counts as required at 2. Strings read without a default stay null when the argument is
     * absent.
     */
    long channelServerId = 0;
    String channelName = "";
    String channelHandle = "";
    String channelDescription = "";
    int channelType = 0;
    String channelIconUrl = "";
    String groupAlias = "";
    int approvalRequired = 0;
    long introFormId = 0;
    String channelCategory = "";
    int hideSubscriberCount = 0;
    int subscriberCount = 0;
    int mobileVerifyRequired = 0;
    int passwordRequired  = 0;
    int locationRequired = 0;
    int emailRequired = 0;
    int hasGroups = 0;
    String password = "";
    int hasIntro = 0;
    String introText = "";
    int regionalLocationRequired = 0;

	/**
	 * Registered by requestFilterUpdates for LK.SUB.FILTER.UPDATE. It dismisses the loading dialog
	 * and shows the group subscription dialog, whose OK button dismisses it and goes home.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (loadingDialog!=null && loadingDialog.isShowing()) 
				loadingDialog.dismiss();
			SubscriptionDialog dialog = new SubscriptionDialog(
					getActivity(), 
					channelServerId, 
					groupAlias);
			dialog.showDialog(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int id) {
					d.dismiss();
					openHome();
				}
			});
		};
	};
	
	/**
	 * Registers the receiver before sending, so a reply broadcast that comes right after the
	 * request still reaches updateReceiver. The request is message type 39 with the device and
	 * server channel ids; for example, server id 42 gives the uid FilterRequest42.
	 */
	void requestFilterUpdates() {
		getActivity().registerReceiver(
				updateReceiver, 
				new IntentFilter("LK.SUB.FILTER.UPDATE"));
		String filterPullRequest = 
				"<lkkast>" +
				"<mtype>39</mtype>" +
				"<deviceid>" + LKApp.instance.session.deviceId + "</deviceid>" +
				"<channelid>" + channelServerId + "</channelid>" +
				"</lkkast>";
		String filterUid = "FilterRequest" + channelServerId;
		LKApp.instance.session.sendAckRequest(
				filterPullRequest, 
				39, 
				filterUid, 
				false, 
				"");
	}

	/**
	 * Rebuilds the whole screen from the fields and a fresh subscription row, so it is safe to
	 * call again after any state change (activity results, onToggle). With no row or a pending
	 * request it shows the subscribe state; otherwise it shows the state for the stored approval
	 * status.
	 */
	public void populateView(View rootView) {
        // reset using fresh values from the channelDb for the particular channel
        if (subscriptionCursor != null) subscriptionCursor.close();
        subscriptionCursor = channelDb.getSubscriptionCursor(channelServerId);
		TextView channelName = (TextView) rootView.findViewById(R.id.f_sub_channelitle);
		channelName.setText(this.channelName);
		
		WebView desc = (WebView) rootView.findViewById(R.id.f_sub_channeldesc);
		desc.getSettings().setJavaScriptEnabled(true);
		desc.getSettings().setBuiltInZoomControls(true);
		desc.getSettings().setUseWideViewPort(true);
		desc.getSettings().setLoadWithOverviewMode(true);
		if (android.os.Build.VERSION.SDK_INT >= 11)	desc.getSettings().setDisplayZoomControls(false);
		// The viewport tag fixes the page width at 320 so that wide-viewport and overview mode
		// scale the description to fit the WebView.
		channelDescription = "<meta name=\"viewport\" content=\"width=320, initial-scale=1\">" + channelDescription;
		// Loads the description as HTML text with an empty base URL and no history URL.
		desc.loadDataWithBaseURL("", channelDescription, "text/html", "UTF-8", "");
		
		if(subscriptionCursor.getCount() > 0) {
			subscriptionCursor.moveToFirst();
			// a pending approval counts as an already sent request
			if (subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("SubscApprovalStatus")) == 0) {
				requestSent = true;
			}
		}
		// This is the pre-subscription path: loadDefaultValues sets the subscribe or send-request
		// label and starts the intro form check.
		if (subscriptionCursor.getCount() == 0 || requestSent) {
            if (!loadDefaultValues(rootView)) return;
		} else {
			// From here on a row exists with a status other than 0, so the cursor is already on
			// its first row.
			channelId = subscriptionCursor.getLong(subscriptionCursor.getColumnIndexOrThrow("_id"));
			String iconName = subscriptionCursor.getString(subscriptionCursor.getColumnIndexOrThrow("ChannelLogo"));
			subscribeButton.setVisibility(View.VISIBLE);
            // get the config app code
			if (getActivity().getString(R.string.config_appcode).equals(
					"LIMEKAST") && 
					subscriptionCursor.getInt(
							subscriptionCursor.getColumnIndexOrThrow(
									"SubscApprovalStatus")) != 
                                    2) {
				if (subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("ChannelType")) == 1 ||
						subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("ChannelType")) == 0) {
					subscribeButton.setVisibility(View.GONE);
					} 
			}
			else {
				if (subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("SubscApprovalStatus")) != 2) {
					if (subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("ChannelType")) == 1 ||
						subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("ChannelType")) == 0){
						subscribeButton.setVisibility(View.GONE);
						} else 	if (subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("MandatorySubType")) == 2){ 
						subscribeButton.setVisibility(View.GONE);
						}
				} 
			}
			// A logo named icon<channelId>.png marks a locally stored icon; channel 17 expects
			// files/LK/17/icon17.png. If that file is missing, the icon comes from the URL only
			// when a URL exists and the network is up; otherwise the view keeps its default image.
			if (iconName.equals("icon" + Long.toString(channelId) + ".png")) {
				File file = new File(rootView.getContext().getFilesDir() + "/LK/" + Long.toString(channelId) + "/" + iconName);
				if (!file.exists()) {
					if (!channelIconUrl.isEmpty() && appState.isNetworkConnected()) {
						Glide
							.with(this)
							.load(channelIconUrl)
							.into((ImageView) rootView.findViewById(R.id.f_sub_channelicon));
					}
				} else {
					iconLoader.loadImage((ImageView) rootView.findViewById(R.id.f_sub_channelicon), Long.toString(channelId), iconName);
				}
			} else if (!channelIconUrl.isEmpty() && appState.isNetworkConnected()) {
				Glide
					.with(this)
					.load(channelIconUrl)
					.into((ImageView) rootView.findViewById(R.id.f_sub_channelicon));
			}
			
			// Status 0 shows a blue waiting label, 3 shows subscribe in black, and 2 shows
			// delete-channel in red. Any other status shows unsubscribe in red, and only that
			// branch allows the inbox.
			switch (subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("SubscApprovalStatus"))) {
			case 0:
				((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.subsc_waiting));
				((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.BLUE);
				break;
			case 3:
				((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.subsc_subscribe));
				((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.BLACK);
				break;
			case 2:
				((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.delete_channel));
				((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.RED);
				rootView.findViewById(R.id.f_sub_subscribeunsubscribe).setVisibility(View.VISIBLE);
				setCanOpenInbox(false);
				break;
                default:
				((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.subsc_unsubscribe));
				((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.RED);
				setCanOpenInbox(true);
				break;
			}

            // settings and filters are shown only from the channel view, for statuses other than 2 and 3
            // and channel types other than 6
			if (requestFrom.equals("ChannelViewActivity") &&
					subscriptionCursor.getInt(
							subscriptionCursor.getColumnIndexOrThrow(
                                    "SubscApprovalStatus")) != 2 &&
					subscriptionCursor.getInt(
							subscriptionCursor.getColumnIndexOrThrow(
                                    "SubscApprovalStatus")) != 3 &&
                                    subscriptionCursor.getInt(
                                    		subscriptionCursor.getColumnIndex("ChannelType")) != 6) {
				// Settings and filters are bound only here, after the cursor has been positioned,
				// because bindSettings reads columns of the current row.
				bindSettings(true);
				showFilters(true);
			} else {
				bindSettings(false);
				showFilters(false);
			}
		}
		
		TextView username = (TextView) rootView.findViewById(R.id.f_sub_channehandle);
		username.setText(channelHandle);
		
		TextView usericon = (TextView) rootView.findViewById(R.id.f_sub_usericon);
		usericon.setTypeface(iconTypeface);
		
		TextView category = (TextView) rootView.findViewById(R.id.f_sub_channecat);
		category.setText(channelCategory);
		
		// When hsc is 1, the count is replaced by a hide text drawn with the icon typeface.
		if (hideSubscriberCount == 1) {
			IconTextView subscribercount = (IconTextView) rootView.findViewById(R.id.f_sub_subscribercount);
			subscribercount.setTypeface(iconTypeface);
			subscribercount.setText(getString(R.string.hide_sub_count));
		} else {
			IconTextView count = (IconTextView) rootView.findViewById(R.id.f_sub_subscribercount);
			count.setText(String.valueOf(subscriberCount));
		}
		
		// On the channel view, or with app theme 2, the subscriber count and its icon are hidden
		// but keep their space.
		if (requestFrom.equals("ChannelViewActivity") || ServerConfig.appTheme == 2) {
			rootView.findViewById(R.id.f_sub_subscribercount).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.f_sub_usericon).setVisibility(View.INVISIBLE);
		}
        // show the record count for channel type 7
		if (requestFrom.equals("ChannelViewActivity") && 
				channelType == 7) {
			// For channel type 7 on the channel view, the hidden count view comes back and shows
			// the local record count, for example "12 Records".
			String count = channelDb.countChannelRecords(channelServerId) + " Records";
			rootView.findViewById(R.id.f_sub_subscribercount).setVisibility(View.VISIBLE);
			IconTextView giText =  (IconTextView)rootView.findViewById(R.id.f_sub_subscribercount);
			giText.setText(count);
		}

		IconTextView firstTv = (IconTextView) rootView.findViewById(R.id.f_sub_aicon1);
		
		// Five icon slots are filled in order, and i only advances when a requirement is shown, so
		// the icons pack from the first slot with no gaps. For example, password plus email puts
		// the password icon in slot one and the email icon in slot two. There are five checks for
		// five slots, so the index stays in range.
		ArrayList<IconTextView> iconList = new ArrayList<IconTextView>();
		
		iconList.add(0, (IconTextView) rootView.findViewById(R.id.f_sub_aicon1));
		iconList.add(1, (IconTextView) rootView.findViewById(R.id.f_sub_aicon2));
		iconList.add(2, (IconTextView) rootView.findViewById(R.id.f_sub_aicon3));
		iconList.add(3, (IconTextView) rootView.findViewById(R.id.f_sub_aicon4));
		iconList.add(4, (IconTextView) rootView.findViewById(R.id.f_sub_aicon5));
		int i = 0;
		if (mobileVerifyRequired == 1) {
			rootView.findViewById(R.id.f_sub_mobileveriftext).setVisibility(View.VISIBLE);
			iconList.get(i).setText(getString(R.string.mob_verf_req_icon));
			iconList.get(i).setVisibility(View.VISIBLE);
			iconList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            iconList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appState.showToast("Mobile Number will be shared to channel admin on subscription", Toast.LENGTH_SHORT);
                }
            });
			i++;
		}
		
		if (passwordRequired == 1) {
			iconList.get(i).setText(getString(R.string.pwd_req_icon));
			iconList.get(i).setVisibility(View.VISIBLE);
			iconList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            iconList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appState.showToast("Requires password to subscribe", Toast.LENGTH_SHORT);
                }
            });
			i++;
		}
		
		if (approvalRequired == 1) {
			iconList.get(i).setText(getString(R.string.sub_appr_req_icon));
			iconList.get(i).setVisibility(View.VISIBLE);
			iconList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            iconList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appState.showToast("Channel subscription is on approval based", Toast.LENGTH_SHORT);
                }
            });
			i++;
		}
		
		// Location counts as required when either the plain flag is 1 or the regional flag is 2,
		// the same rule checkRequirements uses.
		if (locationRequired == 1 || regionalLocationRequired == 2) {
			iconList.get(i).setText(getString(R.string.loc_req_icon));
			iconList.get(i).setVisibility(View.VISIBLE);
			iconList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            iconList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appState.showToast("Your location will be shared to channel admin on subscription", Toast.LENGTH_SHORT);
                }
            });
			i++;
		}
		
		if (emailRequired == 1) {
			iconList.get(i).setText(getString(R.string.email_verf_req_icon));
			iconList.get(i).setVisibility(View.VISIBLE);
			iconList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            iconList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appState.showToast("Your Email will be shared to channel admin on subscription", Toast.LENGTH_SHORT);
                }
            });
		}
		
		// Clearing only empties this local list; the views keep their text and listeners.
		iconList.clear();
	}

    // returns true once the default values are set; the icon is loaded only when connected
    private boolean loadDefaultValues(View rootView) {
        if (!channelIconUrl.isEmpty() && appState.isNetworkConnected()) {
            Glide
                    .with(this)
                    .load(channelIconUrl)
                    .skipMemoryCache(true)
                    .into((ImageView) rootView.findViewById(R.id.f_sub_channelicon));
        }
        if (approvalRequired == 1) {
            ((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.subsc_sendreq));
            ((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.BLACK);
        } else {
            ((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setText(getString(R.string.subsc_subscribe));
            ((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe)).setTextColor(Color.BLACK);
        }
        channelDb.clearSubscription(introFormId);
        loadIntroForm();
        return true;
    }

    /**
     * Channel types 6 and 7 never open the inbox, whatever value is passed.
     */
    public void setCanOpenInbox(boolean canOpenInbox) {
		this.canOpenInbox = canOpenInbox;
		
		if(this.channelType == 7 ||
				this.channelType == 6) {
			this.canOpenInbox = false;
		}
	}
	
	/**
	 * From API 11, NEW_TASK with CLEAR_TASK leaves HomeActivity as the only activity in the new
	 * task. Older versions lack CLEAR_TASK and only start a new task. The hosting activity is then
	 * finished.
	 */
	void openHome() {
		Intent intent = new Intent(getActivity(), HomeActivity.class);
		intent.putExtra("FragmentToPlace", "SubscribedChannel");
		intent.putExtra("ChannelType", channelType);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
		this.startActivity(intent);
		getActivity().finish();
	}
	
	/**
	 * Any visibility other than GONE, INVISIBLE included, counts as shown, so the click hides the
	 * container.
	 */
	void toggleFilters(View view) {
		boolean state = (filterContainer.getVisibility() == View.GONE) ? true: false;
		if (state) {
			((Button)view).setText(R.string.collapse_font);
			filterContainer.setVisibility(View.VISIBLE);
		} else {
			((Button)view).setText(R.string.expand_font);
			filterContainer.setVisibility(View.GONE);
		}
	}

    /**
     * When switched on, the row is re-read before the subscribe flow restarts, so the flow sees
     * the current state; switching off does nothing.
     */
    @Override
    public void onToggle(boolean on) {
        if(on) {
            populateView(rootView);
            new SubscribeHandler().onSubscribeClicked();
        }
    }

    /**
     * The formid extra defaults to 0, and only a broadcast for the current formId reloads the
     * form. loadIntroForm then checks the three download statuses again.
     */
    BroadcastReceiver formDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long fragmentFormId = intent.getLongExtra("formid", 0);
			if (fragmentFormId == formId) {
				loadIntroForm();
			}
		}
	};

	/**
	 * Three outcomes: with no intro form the button is simply enabled; with a local form row,
	 * missing parts are downloaded or the button is shown; with no row, the form is requested from
	 * the server and a wait view replaces the button.
	 */
	void loadIntroForm() {
		formId = introFormId;
		// An intro form id of 0 means no form is needed, so nothing is fetched and the button is
		// enabled.
		if (formId == 0) {
			subscribeButton.setEnabled(true);
			return;
		} 
		Cursor formDetails = channelDb.getFormCursor(formId);
		
		if (formDetails.moveToFirst()) {
			formHtmlBody = formDetails.getString(formDetails.getColumnIndex("HtmlDataBody"));
			formViewHtml = formDetails.getString(formDetails.getColumnIndex("ViewHtmlDataBody"));
			formFieldsXml = formDetails.getString(formDetails.getColumnIndex("XmlDataField"));
			formName = formDetails.getString(formDetails.getColumnIndex("FormName"));
			formThumbnail = formDetails.getString(formDetails.getColumnIndex("FormThumbnail"));
			formVersion = formDetails.getInt(formDetails.getColumnIndex("Version"));
			int fieldDownloadStatus = formDetails.getInt(formDetails.getColumnIndex("FieldDownloadStatus"));
			int headerDownloadStatus = formDetails.getInt(formDetails.getColumnIndex("BodyDownloadStatus"));
			int viewDownloadStatus = formDetails.getInt(formDetails.getColumnIndex("ViewBodyDownloadStatus"));
			
			// download the form when any part is not downloaded yet
			if ((fieldDownloadStatus == 0 || 
				headerDownloadStatus == 0 ||
				viewDownloadStatus == 0) && 
				LKApp.instance.session.isNetworkConnected()) {
				
				// Parts are downloaded only when at least one of the three statuses is 0 and the
				// network is up. The bundle carries the current texts and all three statuses.
				Bundle formToDownload = new Bundle();
				formToDownload.putLong("formid", formId);
				formToDownload.putString("formhtml", formHtmlBody);
				formToDownload.putString("viewhtml", formViewHtml);
				formToDownload.putString("formfieldsxml", formFieldsXml);
				formToDownload.putString("formname", formName);
				formToDownload.putString("formthumbnail", formThumbnail);
				formToDownload.putInt("fxdstatus", fieldDownloadStatus);
				formToDownload.putInt("bhdstatus", headerDownloadStatus);
				formToDownload.putInt("vhdstatus", viewDownloadStatus);
				// The button stays disabled until a download broadcast for this formId calls
				// loadIntroForm again and finds no status at 0.
				new FormDownloadTask(formToDownload, null, LKApp.instance);
				subscribeButton.setEnabled(false);
				LKApp.instance.registerReceiverCompat(formDownloadReceiver, new IntentFilter("LKAPP.FORM.DOWNLOAD"), true);
			} else {
				// This is also reached offline with parts still missing, so the button is enabled
				// even then.
				rootView.findViewById(R.id.subscriptionWait).setVisibility(View.GONE);
				subscribeButton.setVisibility(View.VISIBLE);
				subscribeButton.setEnabled(true);          // disabled above while the parts downloaded
			}
		} else {
			// With no form row yet, the button is hidden and a wait view is shown until the
			// broadcast triggers a reload.
			rootView.findViewById(R.id.subscriptionWait).setVisibility(View.VISIBLE);
			subscribeButton.setVisibility(View.INVISIBLE);
			// the FORM_MASTER answer is stored before its broadcast: loading the form again fetches its parts
			IntentFilter formFilter = new IntentFilter("LKAPP.FORM.DOWNLOAD");
			formFilter.addAction("LKAPP.PROFILE.FORM.CHANGE");
			LKApp.instance.registerReceiverCompat(formDownloadReceiver, formFilter, true);
			String formRequest = "<lkkast><mtype>65</mtype><deviceid>" + LKApp.instance.session.deviceId + "</deviceid><formid>" + formId + "</formid></lkkast>";
			// Message type 65 asks for the form by id, with the uid Form_<id>; for example, form 8
			// gives Form_8.
			LKApp.instance.session.sendAckRequest(formRequest, 65, "Form_"+formId, true, "");
		}
		// The form cursor is closed on every branch except the early return, which never opens it.
		formDetails.close();
	}
	
	/**
	 * Works like toggleFilters, but on the settings layout: any visibility other than GONE counts
	 * as shown.
	 */
	void toggleSettings(View view) {
		View panel = rootView.findViewById(R.id.f_sub_channelsettinglayout);
		boolean state = (panel.getVisibility() == View.GONE) ? true: false;
		if (state) {
			panel.setVisibility(View.VISIBLE);
			((Button) view).setText(R.string.collapse_font);
		} else {
			panel.setVisibility(View.GONE);
			((Button) view).setText(R.string.expand_font);
		}
	}
	
	/**
	 * The toggle button always gets the icon typeface, but the panel appears only when show is
	 * true and hasGroups is 1. An empty group alias falls back to the subscription_title string.
	 */
	void showFilters(boolean show) {
		((Button)rootView.findViewById(R.id.subscriptionToggleBtn)).setTypeface(iconTypeface);
		if (show && hasGroups == 1) {
			((TextView) rootView.findViewById(R.id.subscriptionFilterTxtv)).setText(groupAlias);
			if (((TextView) rootView.findViewById(R.id.subscriptionFilterTxtv)).getText().toString().isEmpty())
				((TextView) rootView.findViewById(R.id.subscriptionFilterTxtv)).setText(R.string.subscription_title);
			rootView.findViewById(R.id.SubscriptionFilters).setVisibility(View.VISIBLE);
			filterContainer = (LinearLayout) rootView.findViewById(R.id.subscriptionContainer);
			rootView.findViewById(R.id.subscriptionToggleBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleFilters(view);
				}
			});
			// The adapter is given the channel's server id and the container, and adds the group
			// check boxes into that container.
			new SubscriptionFilterAdapter(
					getActivity(), 
					channelServerId, 
					filterContainer).addCheckBoxes();
		} else {
			rootView.findViewById(R.id.SubscriptionFilters).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides the settings header, panel and toggle first, so show false, or a failed type check,
	 * leaves them all hidden. The toggle listener is attached in every case.
	 */
	public void bindSettings(boolean show) {
		rootView.findViewById(R.id.f_sub_channelsettinglayout).setVisibility(View.GONE);
		rootView.findViewById(R.id.f_sub_chansetting).setVisibility (View.GONE);
		rootView.findViewById(R.id.settings_toggleBtn).setVisibility (View.GONE);
		((Button) rootView.findViewById(R.id.settings_toggleBtn)).setTypeface(iconTypeface);
		rootView.findViewById(R.id.settings_toggleBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleSettings(view);
			}
		});
		// Channel types 3 to 6 get only the notification and mute switches; auto-delete, group
		// auto-join and location range are hidden for them. Any other type gets the full panel
		// below.
		if (show && 
			(subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("ChannelType")) == 3 ||
			subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("ChannelType"))  == 4 ||
			subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("ChannelType")) == 5 ||
			subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("ChannelType")) == 6)) {
			rootView.findViewById(R.id.f_sub_chansetting).setVisibility (View.VISIBLE);
			rootView.findViewById(R.id.f_sub_channelsettinglayout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.settings_toggleBtn).setVisibility (View.VISIBLE);
			//***notification settings**********//
			final CheckBox notificatn=(CheckBox)rootView.findViewById(R.id.channelnotify);
			final CheckBox muter=(CheckBox)rootView.findViewById(R.id.channelmute);
			notificatn.setVisibility(View.VISIBLE);
			// The stored state is restored before the listener below is attached, so these
			// setChecked calls do not write back to the store.
			if(subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("IsEnabledNotification"))==1){
					notificatn.setChecked(true);
					muter.setEnabled(true);
			}
			else  {
				notificatn.setChecked(false);
				muter.setEnabled(false);
			}
			notificatn.setOnCheckedChangeListener(null);
			notificatn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Mute is only usable while notifications are on, and both changes are written
					// at once against the local channel id.
					muter.setEnabled(isChecked);
					channelDb.setNotificationEnabled(channelId, isChecked?1:0);				
				}
			});
			muter.setVisibility(View.VISIBLE);
			if(subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("IsNotificationMute"))==1)
				muter.setChecked(true);
			else  
				muter.setChecked(false);
			muter.setOnCheckedChangeListener(null);
			muter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					channelDb.setNotificationMuted(channelId, isChecked?1:0);				
				}
			});
			rootView.findViewById(R.id.autodeletelo).setVisibility(View.GONE);
			rootView.findViewById(R.id.f_sub_gdautojoinlo).setVisibility(View.GONE);
			rootView.findViewById(R.id.loc_setting).setVisibility(View.GONE);
		} else if (show)  {
			rootView.findViewById(R.id.f_sub_chansetting).setVisibility (View.VISIBLE);
			rootView.findViewById(R.id.f_sub_channelsettinglayout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.settings_toggleBtn).setVisibility (View.VISIBLE);
			//***notification settings**********//
			final CheckBox notificatn=(CheckBox)rootView.findViewById(R.id.channelnotify);
			final CheckBox muter=(CheckBox)rootView.findViewById(R.id.channelmute);
			// This branch switches the notification box to the radio button drawable.
			notificatn.setButtonDrawable(R.drawable.radiobutton_s);
			notificatn.setVisibility(View.VISIBLE);
			if(subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("IsEnabledNotification"))==1) {
					notificatn.setChecked(true);
					muter.setEnabled(true);
			} else  {
				notificatn.setChecked(false);
				muter.setEnabled(false);
			}
			notificatn.setOnCheckedChangeListener(null);
			notificatn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					muter.setEnabled(isChecked);
					channelDb.setNotificationEnabled(channelId, isChecked?1:0);				
				}
			});
			muter.setVisibility(View.VISIBLE);
			if(subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("IsNotificationMute"))==1)
				muter.setChecked(true);
			else  
				muter.setChecked(false);
			muter.setOnCheckedChangeListener(null);
			muter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					channelDb.setNotificationMuted(channelId, isChecked?1:0);				
				}
			});
			final CheckBox autodel=(CheckBox)rootView.findViewById(R.id.autodelete);
			// When auto-delete is off, nothing is restored, and the box and fields keep their
			// layout defaults.
			if(subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("HasAutoDeleteKast"))==1) {
				autodel.setChecked(true);
				rootView.findViewById(R.id.autodelday).setEnabled(true);
				rootView.findViewById(R.id.autodeleteunread).setEnabled(true);
				((EditText) rootView.findViewById(R.id.autodelday)).setText(subscriptionCursor.getString(subscriptionCursor.getColumnIndexOrThrow("AutoDeleteDays")));
				if(subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("AutoDeleteIncludeUnRead"))==1)
					((CheckBox)rootView.findViewById(R.id.autodeleteunread)).setChecked(true);
			}
			autodel.setOnCheckedChangeListener(null);
			autodel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked) {
						rootView.findViewById(R.id.autodelday).setEnabled(true);
						rootView.findViewById(R.id.autodeleteunread).setEnabled(true);
					}
					else {
						rootView.findViewById(R.id.autodelday).setEnabled(false);
						rootView.findViewById(R.id.autodeleteunread).setEnabled(false);
					}
					// The days field and the unread box follow the checkbox, and the flag is
					// stored right away.
					channelDb.setHasAutoDeleteKast(channelId, isChecked?1:0);		
				}
			});
			final CheckBox autodelred=(CheckBox)rootView.findViewById(R.id.autodeleteunread);
			autodelred.setOnCheckedChangeListener(null);
			autodelred.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					channelDb.setAutoDeleteIncludeUnread(channelId, isChecked?1:0);		
				}
			});
			// The days value is saved on each key event. A non-empty, non-zero number is stored as
			// is, for example 7 gives 7 days; an empty field or 0 shows a toast and stores 30.
			// Returning false lets the EditText still handle the key.
			rootView.findViewById(R.id.autodelday).setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (!((EditText)v).getText().toString().isEmpty() && Integer.parseInt(((EditText)v).getText().toString())!=0)
						channelDb.setAutoDeleteDays(channelId, Integer.parseInt(((EditText)v).getText().toString()));
					else {
						appState.showToast("days should be 1 or more days, otherwise will set to 30 days", Toast.LENGTH_SHORT);
						channelDb.setAutoDeleteDays(channelId, 30);
					}
					return false;
				}
			});
			// The range control is shown only when the row has both isLocationReq and
			// KastReceiveByUserSetting at 1.
			if (subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("isLocationReq"))==1 && 
				subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("KastReceiveByUserSetting"))==1) {
				rootView.findViewById(R.id.loc_setting).setVisibility(View.VISIBLE);
				SeekBar seekBar=(SeekBar)rootView.findViewById(R.id.loc_seekbar);
				seekBar.setMax(100);
				final TextView seektext=(TextView)rootView.findViewById(R.id.loc_seektext);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seek) {
						Long cidx = subscriptionCursor.getLong(subscriptionCursor.getColumnIndexOrThrow("ChannelServerID"));
						int range=seek.getProgress();
						// Progress runs from 0 to 100, and 0 is raised to 1, so dragging to the
						// start shows and stores "1 KM". The server id is read from the row when
						// the drag ends.
						if(range==0)range=1;
						seektext.setText(range+" KM");
						channelDb.setKastReceivingRadius(channelId, range);
						// send range settings to server
						String request="<lkkast><mtype>21</mtype>" +
									"<deviceid>"+appState.deviceId+"</deviceid>" +
									"<channelid>"+cidx+"</channelid>" +
									"<range>"+range+"</range>" +
									"</lkkast>";
						// Message type 21 sends the new radius with the uid MILE_RANGE.
						appState.sendAckRequest(request, 21, "MILE_RANGE",false, "");
					}					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,	boolean fromUser) {}
				});
				// A stored radius of 0 leaves the bar at its default, with no label text.
				if(subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("KastReceivingRadious"))!=0) {
					seekBar.setProgress(subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("KastReceivingRadious")));
					seektext.setText(seekBar.getProgress()+" KM");
				}
				
				//Map .....
				rootView.findViewById(R.id.vewmap).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent=new Intent(getActivity(),MapsActivity.class);
						intent.putExtra("channelID", channelId);
						intent.putExtra("serverchannelID", subscriptionCursor.getLong(subscriptionCursor.getColumnIndexOrThrow("ChannelServerID")));
						intent.putExtra("requestFrom", "ReceptRange");
						SeekBar seekBar=(SeekBar)rootView.findViewById(R.id.loc_seekbar);
						// Gives the map the same 0-to-1 adjustment as the seek bar; request code 1
						// makes onActivityResult rebuild the view on return.
						intent.putExtra("currentRange", seekBar.getProgress()==0 ? 1 : seekBar.getProgress());
						startActivityForResult(intent, 1);						
					}
				});
			}
			// The group auto-join switch is shown only when config_enablechat is "1"; each change
			// is stored locally and sent as message type 24.
			if(getString(R.string.config_enablechat).equals("1")) {
				rootView.findViewById(R.id.f_sub_gdautojoinlo).setVisibility(View.VISIBLE);
				final CheckBox autojoingd=(CheckBox)rootView.findViewById(R.id.autojoingd);
				autojoingd.setButtonDrawable(R.drawable.radiobutton_s);
				if(subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("AutoJoinOnGroupDiss"))==1)
					autojoingd.setChecked(true);
				else  
					autojoingd.setChecked(false);
				autojoingd.setOnCheckedChangeListener(null);
				autojoingd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						int flag=isChecked?1:0;
						channelDb.setAutoJoinOnGroupDiss(channelId, flag);	
						String autojoinurl="<lkkast>" +
								"<mtype>24</mtype>" +
								"<deviceid>"+appState.deviceId+"</deviceid>" +
								"<channelid>"+channelServerId+"</channelid>" +
								"<status>"+flag+"</status>" +
								"</lkkast>";
							appState.sendAckRequest(autojoinurl, 24, "AUTOJOIN_GD",true, "");
					}
				});
			}	
			//** channel statistics ******//
			if (subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow("AuthorType")) != 0) {
				rootView.findViewById(R.id.channelstatsfooter).setVisibility(View.VISIBLE);
				((Button) rootView.findViewById(R.id.cf_statistics)).setTypeface(iconTypeface);
				final StatisticsPanel panel = new StatisticsPanel(getActivity(), rootView, channelId, channelServerId);
				rootView.findViewById(R.id.cf_statistics).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!panel.expanded) {
							if (!LKApp.instance.session.isNetworkConnected()) return;
							panel.expand();
						} else {
							panel.collapse();
						}
					}
				});
			}
		}
	}

	/**
	 * Request codes: 1 returns from the map, 10 from location and 12 from email verification, both
	 * of which retry the subscribe when verified, and 24 from the intro form screen with result 1.
	 * Each code except 24 rebuilds the view first.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1)
			populateView(rootView);
		else if(requestCode==10) {
			populateView(rootView);
			if(appState.isLocationVerified==1) {
				new SubscribeHandler().onSubscribeClicked();
				// Outside the fixed app code, a successful location check also starts syncAll on a
				// background thread with its own LocalDataStore.
				if(!getActivity().getString(R.string.config_appcode).equals("LIMEKAST")) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							LocalDataStore datastore= new LocalDataStore(getActivity());
							datastore.syncAll();
						}
					}).start();
				}
			}
		} else if(requestCode==12) {
			populateView(rootView);
			if(appState.isEmailVerified)
				new SubscribeHandler().onSubscribeClicked();
		} else if (requestCode==24 && resultCode==1) {
			// Intro form data skips checkRequirements and goes straight to the subscribe request,
			// URL-encoded like the dialog path.
			introData = data.getStringExtra("introdata");
			try { introData = URLEncoder.encode(introData, "UTF-8"); } catch (Exception e) { e.printStackTrace(); }
			new SubscribeHandler().startSubscribe(true);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	/**
	 * Requires a non-null arguments bundle. Because the string fields have no defaults,
	 * requestFrom and channelIconUrl must be supplied, since populateView calls methods on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channelDb = new LocalDataStore(getActivity());
		appState = LKApp.instance.session;
		instance  = this;
		// Loads the icon font from the app assets; all icon labels and toggle buttons use this
		// typeface.
		iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
		
		requestFrom = getArguments().getString("requestFrom");
	    channelServerId = getArguments().getLong("serverChannelID", 0);
	    channelName = getArguments().getString("channelName");
	    channelHandle = getArguments().getString("channelHandle");
	    channelDescription = getArguments().getString("channelDescription");
	    channelType = getArguments().getInt("ChannelType");
	    channelIconUrl = getArguments().getString("channelIconURL");
	    groupAlias = getArguments().getString("groupalias");
        // approval  required
	    approvalRequired = getArguments().getInt("SubsApprRequired", 0);
	    introFormId = getArguments().getLong("introFormID", 0);
	    channelCategory = getArguments().getString("channelcategory");
	    hideSubscriberCount = getArguments().getInt("hsc", 0);
	    subscriberCount = getArguments().getInt("subscriberCount", 0);
        // mobile verification required
	    mobileVerifyRequired = getArguments().getInt("isMobileVerifcationRequired", 0);
	    passwordRequired = getArguments().getInt("isPWD", 0);
	    locationRequired = getArguments().getInt("islocr", 0);
	    emailRequired = getArguments().getInt("isEmailReq", 0);
	    hasGroups = getArguments().getInt("hasgroups", 0);
	    password = getArguments().getString("pwd");
	    hasIntro = getArguments().getInt("hasintro", 0);
	    introText = getArguments().getString("introtext");
	    regionalLocationRequired = getArguments().getInt("reqregintloc", 0);
	}

	/**
	 * subscribeButton must be assigned before populateView, because populateView and loadIntroForm
	 * change its visibility and enabled state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			rootView = inflater.inflate(R.layout.fragment_subscribe_new, container, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		iconLoader = new MediaManager(rootView.getContext());
        // get the subscribe button
		subscribeButton = ((Button) rootView.findViewById(R.id.f_sub_subscribeunsubscribe));

        DeviceRegistrationRequest.applyStyle(subscribeButton,3);
		subscribeButton.setOnClickListener(new SubscribeHandler());
		
		populateView(rootView);

		View img = rootView.findViewById(R.id.f_sub_channelicon);
		img.setFocusable(true);
		img.setFocusableInTouchMode(true);
		img.requestFocus();
		
		rootView.findViewById(R.id.f_sub_channelicon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// canOpenInbox is set true only by the default status branch of populateView, so
				// pending, rejected and unsubscribed rows never open the inbox.
				if (canOpenInbox) {
					Intent intent = new Intent(getActivity(), HomeActivity.class);
					intent.putExtra("FragmentToPlace", "KastInbox");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("channelServerID", channelServerId);
					intent.putExtra("channelID", channelId);
					intent.putExtra("channelName", channelName);
					intent.putExtra("channelDesc", channelDescription);
					SubscribeFragment.this.startActivity(intent);
				}
			}
		});
		return rootView;
	}

	/**
	 * updateReceiver is registered only after a subscribe in a channel with groups, so
	 * unregistering it can throw; the catch lets destruction finish in that case.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			LKApp.instance.unregisterReceiverCompat(formDownloadReceiver, true);
			getActivity().unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Serves as the subscribe button's click listener and holds the subscribe, unsubscribe and
	 * delete flow. New instances are made freely, because all state lives in the fragment's
	 * fields.
	 */
	private class SubscribeHandler implements View.OnClickListener {
		// A dialog closed with Back or an outside tap unlocks the orientation, as its buttons do.
		private final DialogInterface.OnCancelListener unlockOnCancel = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				appState.setAutoOrientation(getActivity(), false);
			}
		};
		
		/**
		 * Removes the channel's media files and their previews. For channel 17, media row 5 has
		 * its preview at files/LK/17/5pv.png, and chat media lives under files/LK/Chat/<thread>/
		 * with the preview named "pv" plus the file name. The icon and the channel folder go next,
		 * and the database records last.
		 */
		private void deleteChannelData(long uchannelId) {
			
			Cursor cursor = channelDb.getKastMediaCursor(uchannelId);
			String lchannelId = Long.toString(uchannelId);
			
			//extract media absolute path and delete the files
			File icondir = new File(getActivity().getFilesDir() + "/LK/" + lchannelId);
			if (cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				do {
					long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					String filename = cursor.getString(cursor.getColumnIndexOrThrow("MediaPath"));
					File mediafile = new File(getActivity().getFilesDir() + "/LK/" + lchannelId + "/" + filename);
					if(mediafile.exists()) mediafile.delete();
					File previewFile = new File(getActivity().getFilesDir() + "/LK/" + lchannelId + "/" + rowId + "pv.png");
					if(previewFile.exists()) previewFile.delete();
					cursor.moveToNext();
				} while(!cursor.isAfterLast());
			}
			cursor.close();
				Cursor chcurr=null;
				// Channel types 4 and 5 keep chat media per thread, so they use the thread media
				// cursor; other types use the plain chat media cursor.
				if(channelType==4 || channelType==5)
					chcurr = channelDb.getChatThreadMediaCursor(uchannelId);
				else
					chcurr = channelDb.getChatMediaCursor(uchannelId); 
				if(chcurr.getCount() > 0 ) {
					try {
						chcurr.moveToFirst();
						do {
							String file = chcurr.getString(chcurr.getColumnIndexOrThrow("MediaPath"));
							Long threadId = chcurr.getLong(chcurr.getColumnIndexOrThrow("PThreadID"));
							File pfile = new File(getActivity().getFilesDir() + "/LK/Chat/" + threadId + "/" + file);
							if(pfile.exists())
								pfile.delete();
							File previewFile = new File(getActivity().getFilesDir() + "/LK/Chat/" + threadId + "/" + "pv"+file);
							if(previewFile.exists()) previewFile.delete();
							chcurr.moveToNext();
						} while(!chcurr.isAfterLast());
					} catch(Exception e) {
						
					}
				}
				
				chcurr.close();
				
			File iconfile = new File(getActivity().getFilesDir() + "/LK/" + lchannelId + "/icon" + lchannelId + ".png");
			if(iconfile.exists())
				iconfile.delete();
			
			// File.delete removes a directory only when it is empty, so the folder stays if files
			// other than the listed media and icon remain in it.
			if(icondir.exists())
				icondir.delete();
			channelDb.removeChannelRecords(uchannelId);
		}
		
		/**
		 * Returns with no feedback when offline; otherwise it locks the orientation and reloads
		 * the row and settings before deciding, so stale verification flags are not used.
		 */
		private void onSubscribeClicked() {
			if (!appState.isNetworkConnected()) return;
            // lock the screen orientation while the request runs
            appState.setAutoOrientation(getActivity(), true);
            // get the details of the current app
			if (subscriptionCursor != null) subscriptionCursor.close();
			subscriptionCursor = channelDb.getSubscriptionCursor(channelServerId);
            // reload the app state from the stored settings
            appState.loadSettingsFromDb();
            // reset the status of various steps
			mobileVerifyPending  = false;
			locationPending = false;
			emailPending = false;
            // no subscription record yet, or a request was already sent
			if (subscriptionCursor.getCount() == 0 || requestSent) {
                // check the requirements
				checkRequirements();
			} else {
                // get the status of the channel
                int status = subscriptionCursor.getInt(subscriptionCursor.getColumnIndexOrThrow(
                        "SubscApprovalStatus"));
                // ready to switch on the status
                switch (status) {
                    // Status 2 means rejected: confirming sets unsubscribeState, deletes the local
                    // data and goes home, and no server message is sent.
                    case 2:
                        // CASE: Channel request rejected status
                        // then delete the channel

                        // build alert dialog
                        AlertDialog.Builder unsubscribeDialogBuilder = new AlertDialog.Builder(getActivity());
                        // Add title and message
						unsubscribeDialogBuilder.setTitle(
                                getActivity().getResources().getString(R.string.unsubchannel));
						unsubscribeDialogBuilder.setMessage(
                                getActivity().getResources().getString(R.string.unsubchannelmsg));
                        // add positive button
						unsubscribeDialogBuilder.setPositiveButton(R.string.pwd_ok, new  DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
                                // on click of the button
								((LKApp)getActivity().getApplicationContext()).unsubscribeState=1;
								deleteChannelData(channelId);
                                // stop the loading
								appState.setAutoOrientation(getActivity(), false);
								Intent intent = new Intent(getActivity(), HomeActivity.class);
								intent.putExtra("FragmentToPlace", "SubscribedChannel");
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});
                        // add negative button
						unsubscribeDialogBuilder.setNegativeButton(R.string.pwd_cancel, new  DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
						        appState.setAutoOrientation(getActivity(), false);
							}
						});
                        unsubscribeDialogBuilder.setOnCancelListener(unlockOnCancel);
                        unsubscribeDialogBuilder.show();
                        
                        break;
                    // Any subscribed status other than 0, 2 and 3 lands here; confirming calls
                    // continueSubscribe(false), which sends the unsubscribe.
                    default:
                        // CASE: when it is already subscribed
                        // get the dialog builder
                        AlertDialog.Builder subscribeDialogBuilder = new AlertDialog.Builder(getActivity());
                        // set title
                        subscribeDialogBuilder.
                                setTitle(
                                        getActivity().getResources().getString(R.string.unsubchannel));

                        // set message
                        subscribeDialogBuilder.
                                setMessage(
                                        getActivity().getResources().getString(R.string.unsubchannelmsg));
                        // add positive button - with onclick unsubscribe handler
                        subscribeDialogBuilder.setPositiveButton(R.string.pwd_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // ok to unsubscribe the channel
                                continueSubscribe(false);
                            }
                        });
                        // add negative button for cancel
                        subscribeDialogBuilder.setNegativeButton(R.string.pwd_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // stop the loading
                                appState.setAutoOrientation(getActivity(), false);
                            }
                        });
                        // show the dialog
                        subscribeDialogBuilder.setOnCancelListener(unlockOnCancel);
                        subscribeDialogBuilder.show();
                        break;
                    // A pending request only refreshes the waiting label and unlocks the
                    // orientation.
                    case 0:
                        subscribeButton.setText(getString(R.string.subsc_waiting));
                        subscribeButton.setTextColor(Color.BLUE);
                        appState.setAutoOrientation(getActivity(), false);
                        break;
                    // Status 3 is handled like a new subscription, so all requirements are checked
                    // again.
                    case 3:
                        // check the requirements and send the subscription request
                        checkRequirements();
                        break;
                    }
                }
            }

		/**
		 * Collects the unmet requirements into one message joined with " & "; for example, mobile
		 * plus email gives "<mno> & <email>". Any unmet item opens the verification prompt. With
		 * none, a password channel asks for the password, and other channels subscribe directly.
		 */
		private void checkRequirements(){
			String vmessage="";
			if (mobileVerifyRequired==1 && appState.isMobileVerified==0) {
				mobileVerifyPending  = true;
				vmessage = getActivity().getResources().getString(R.string.mno);
			}
			boolean lastLocationTime  = false;
			if (appState.isLocationVerified==0) {
                // when registration is not done
                // set lastlocation time
				lastLocationTime = true;
			} else if (appState.locationUpdatedOn!=null && !appState.locationUpdatedOn.isEmpty()) {
                // when last location time exists, check for the time difference
				long timeDiff = System.currentTimeMillis() - Long.parseLong(appState.locationUpdatedOn);
				// locationUpdatedOn holds epoch milliseconds. A fix older than 900000 ms (15
				// minutes) needs a new one; for example, 20 minutes is 1200000 ms, which exceeds
				// the limit.
				lastLocationTime = (timeDiff > 900000)? true: false; // last location time >15m
			} else {
                // when everything fails
				lastLocationTime = true;
            }

			// Location is checked only for channels that require it, but the age test above runs
			// for every channel.
			if ((regionalLocationRequired==2 || locationRequired==1) && lastLocationTime) {
				locationPending = true;
				if (vmessage.isEmpty())
					vmessage = getActivity().getResources().getString(R.string.location);
				else
					vmessage+= " & " + getActivity().getResources().getString(R.string.location);
			}
			if (emailRequired==1 && !appState.isEmailVerified) {
				emailPending  = true;
				if (vmessage.isEmpty())
					vmessage = getActivity().getResources().getString(R.string.email);
				else
					vmessage+= " & " + getActivity().getResources().getString(R.string.email);
			}
			if(!vmessage.isEmpty()) {
				AlertDialog.Builder subscribeDialog = new AlertDialog.Builder(getActivity());
				subscribeDialog.setTitle(getActivity().getResources().getString(R.string.subchannel));
				subscribeDialog.setMessage(getActivity().getResources().getString(R.string.thischannelreq) + " " + vmessage + ". \n" + getActivity().getResources().getString(R.string.cont));
				subscribeDialog.setPositiveButton(R.string.pwd_ok, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The verification dialog gets the three pending flags and the fragment
						// twice, once as the fragment and once as its ToggleListener.
						VerificationDialog vDialog = new VerificationDialog((ReceiverBaseActivity)getActivity(), mobileVerifyPending, locationPending, emailPending, instance, instance);
						vDialog.startVerification();
					}
				});
				subscribeDialog.setNegativeButton(R.string.pwd_cancel, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				        appState.setAutoOrientation(getActivity(), false);
					}
				});
				subscribeDialog.setOnCancelListener(unlockOnCancel);
				subscribeDialog.show();
			} else if(passwordRequired ==1) {
				final  EditText t=new EditText(getActivity());
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(R.string.pwd_title);
				alert.setView(t);
				alert.setPositiveButton(R.string.pwd_ok, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { // check password
						// The match ignores case, so "Secret" matches "secret"; a wrong entry
						// shows a toast and unlocks the orientation.
						if(t.getText().toString().toLowerCase().equals(password.toLowerCase())) { // subscribe to channel
							continueSubscribe(true);	
						} else {// tell invalid password
							appState.showToast(getString(R.string.toast_wrongpwd), Toast.LENGTH_LONG);
					        appState.setAutoOrientation(getActivity(), false);
						}
					}
				});
				alert.setNegativeButton(R.string.pwd_cancel, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				        appState.setAutoOrientation(getActivity(), false);
					}
				});
				alert.setOnCancelListener(unlockOnCancel);
				alert.show();
			} else {
				continueSubscribe(true); 
			}
		}
		
		/**
		 * false goes straight to the unsubscribe request. true asks for intro text first when
		 * hasIntro is 1: a plain text dialog with no intro form, or IntroFormDialog with one.
		 * Otherwise it subscribes at once.
		 */
		private void continueSubscribe(boolean subscribe) {
			if(subscribe) {
				if (hasIntro == 1) {
					if (introFormId == 0) {
						final EditText t = new EditText(getActivity());
						t.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
						dialog.setTitle(introText);
						dialog.setView(t);
						dialog.setPositiveButton(R.string.pwd_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) { // ok
								// Blank or whitespace-only text is rejected with a toast, and the
								// flow ends with the orientation unlocked.
								if (!t.getText().toString().trim().isEmpty()){
									introData = t.getText().toString();
									try {
										introData = URLEncoder.encode(introData, "UTF-8");
									} catch (Exception e) {
										e.printStackTrace();
									}
									startSubscribe(true);
								}
								else {
									appState.showToast(getString(R.string.toast_msgsend), Toast.LENGTH_LONG);
									appState.setAutoOrientation(getActivity(), false);
								}
							}
						});
						dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
						        appState.setAutoOrientation(getActivity(), false);
							}
						});
						dialog.setOnCancelListener(unlockOnCancel);
						dialog.show();
					} else {
						requestIntroText(true);
					}
				} else {
					startSubscribe(true);
				}
			} else {
				startSubscribe(false);
			}
		}
		
		/**
		 * Tints the progress bar before sending. If anything throws, the orientation is unlocked
		 * and false is returned; success returns true.
		 */
		private boolean startSubscribe(boolean subscribe) {
			try {
				ProgressBar pb=((ProgressBar)rootView.findViewById(R.id.f_sub_progress));
				pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.darkblue), android.graphics.PorterDuff.Mode.SRC_IN);
				subscribe(subscribe);
			} catch (Exception e) {
		        appState.setAutoOrientation(getActivity(), false);
				return false;
			}
			return true;
		}

		@Override
		public void onClick(View v) {
			onSubscribeClicked();
		}
		
		/**
		 * Request code 24 routes the filled form back through onActivityResult, which then
		 * subscribes.
		 */
		void openIntroForm() {
			Intent intent = new Intent(getActivity(), IntroFormActivity.class);
			intent.putExtra("introid", formHtmlBody);
			intent.putExtra("formid", formId);
			intent.putExtra("channelserverid", channelServerId);
			startActivityForResult(intent, 24);
		}
		
		/**
		 * onSubmitted encodes the form data and continues the same subscribe call. onExpand moves
		 * to the full intro form screen.
		 */
		void requestIntroText(final boolean subscribe) {
			IntroFormDialog d = new IntroFormDialog();
			d.showIntroDialog(getFragmentManager(), "", formHtmlBody, formId, channelServerId, new IntroFormDialog.Callback() {
				
				@Override
				public void onSubmitted(String formDatas) {
					introData = formDatas;
					try {
						introData =  URLEncoder.encode(introData, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					startSubscribe(subscribe);
				}
				
				@Override
				public void onExpand() {
					openIntroForm();
				}
			});
		}
		
		/**
		 * true sends message type 14 with the intro data; false deletes local data and then sends
		 * type 15. The busy state (locked orientation, active channel id, disabled button,
		 * progress) is cleared again in this same call, and the screen then moves on.
		 */
		public void subscribe(boolean type) {
			if (!appState.isNetworkConnected()) 
				return;
			appState.setAutoOrientation(getActivity(), true);
			
			LKApp.activeChannelId = channelServerId;
			rootView.findViewById(R.id.f_sub_subscribeunsubscribe).setEnabled(false);
			rootView.findViewById(R.id.f_sub_subscribeunsubscribe).setBackgroundResource(R.drawable.buttonrounded_cornor1);
			rootView.findViewById(R.id.f_sub_progress).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.f_sub_progress).bringToFront();
			rootView.findViewById(R.id.f_sub_progress).postInvalidate();
			LKApp.requestInProgress = true;
			
			if(type) {
				String request="<lkkast>" +
						"<mtype>14</mtype>" +
						"<deviceid>"+appState.deviceId+"</deviceid>" +
						"<channelid>"+channelServerId+"</channelid>" +
						"<intro>"+introData+"</intro>" +
						"</lkkast>";
				// The local channel row is created only once: not when the channel is already
				// marked subscribed, and not when a request was already sent. When an icon URL
				// exists, the icon is queued for download under the new local id.
				if(!channelDb.isSubscribed(channelServerId)) {
					if(!requestSent) {
						channelId = channelDb.insertChannel(getArguments(), false);
						if (!channelIconUrl.isEmpty()) {
							DownloadItem item = new DownloadItem();
							item.type = 1;
							item.status = 0;
							item.url = channelIconUrl;
							item.itemId = channelId;
							item.startTime = channelId;
							item.updatePath();
							DownloadManager.replaceAndStart(item, false, ServerConfig.awsConfigured);
						}
					} 
					// Marking the request as sent stops a later retry from inserting a second
					// channel row.
					requestSent  = true;
				}
				appState.sendAckRequest(request, 14, "SUB"+channelServerId, true, "");
			} else {
				String prequest = 
						"<lkkast>" +
						"<mtype>15</mtype>" +
						"<deviceid>"+appState.deviceId+"</deviceid>" +
						"<channelid>"+channelServerId+"</channelid>" +
						"<unsubscribe_reason>1</unsubscribe_reason>" +
						"</lkkast>";
				// Local files and records are removed before the unsubscribe request is sent; app
				// theme 2 also marks the subscription inactive by server id.
				deleteChannelData(channelId);
				appState.sendAckRequest(prequest, 15, "UNSUB"+channelServerId, true, "");
				if (ServerConfig.appTheme==2) {
					channelDb.setSubscriptionActive(channelServerId, 0);
				}
			}
			rootView.findViewById(R.id.f_sub_subscribeunsubscribe).setEnabled(true);
			rootView.findViewById(R.id.f_sub_subscribeunsubscribe).setBackgroundResource(R.drawable.buttonrounded_cornor);
			LKApp.activeChannelId = 0;
			rootView.findViewById(R.id.f_sub_progress).setVisibility(View.INVISIBLE);
			LKApp.requestInProgress = false;
	        appState.setAutoOrientation(getActivity(), false);
			// After a subscribe in a channel with groups, a loading dialog waits for the filter
			// update, and cancelling it goes home. Every other case goes home at once.
			if (type && hasGroups == 1) {
				if (loadingDialog == null)
					loadingDialog = new ProgressDialog(getActivity());
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						openHome();
					}
				});
				loadingDialog.setMessage(getString(R.string.loading_alert));
				loadingDialog.show();
				requestFilterUpdates();
			} else {
				openHome();
			}
		}	
	}
}
