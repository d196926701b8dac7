/*
 * Shows the messages of one channel as a list, loaded from the local store through MessageMapper
 * and filtered by the current search text, with one of two adapter classes chosen by the channel's
 * list type. Broadcast receivers reload the list when new messages, chat messages, status changes
 * or delete requests arrive for this channel. Older messages are paged in by sending a request to
 * the server and waiting for a "PreviousKastStatus" broadcast. A bottom button with an optional
 * submenu opens the compose screen for a kast or a poll. onCreate must run first because it
 * creates dbHelper, which onCreateView reads; onCreateView reads the channel row into
 * channelCursor, onActivityCreated builds the list, and onDestroy unregisters receivers and closes
 * the cursor.
 */
package com.telbeto.veritak.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.adapters.KastListAdapter;
import com.telbeto.veritak.adapters.MessageListAdapter;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.KastActivity;
import com.telbeto.veritak.activities.NewKastContentActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.Kast2;
import com.telbeto.veritak.utils.MessageMapper;

import java.util.ArrayList;

public class KastInboxFragment extends Fragment {
	/**
	 * Local channel id, used for every local store query (messages, channel row, paging state) and
	 * passed to adapters and launched screens.
	 */
	private long channelId;
	/**
	 * Server-side channel id; every receiver compares its "serverchannelid" extra against it, and
	 * it is sent in the paging request.
	 */
	private long serverChannelId;
	private String channelName;
	private String channelDesc;
	public View rootView;
	/**
	 * 1 selects MessageListAdapter, any other value KastListAdapter; every cast of adapter in this
	 * class branches on this value.
	 */
	private int adapterType;
	/**
	 * Positioned on the channel's first row in onCreateView and read later by loadKastList,
	 * showPropertyWarning and openNewKast, so it must stay open until onDestroy closes it.
	 */
	public Cursor channelCursor;
	public Typeface iconTypeface;

	public boolean isSubmenuOpen = false;

	/**
	 * Taken from the application session when the fragment object is constructed, not when it is
	 * attached.
	 */
	public DeviceRegistrationRequest serverClient = LKApp.instance.session;
	/**
	 * Empty means no filter; passed to every loadMessages call, so broadcast refreshes keep the
	 * active search results instead of reverting to the full list.
	 */
	public String searchQuery = "";
	/**
	 * Copied onto each adapter that loadKastList builds, so a rebuilt list keeps the current
	 * selection mode.
	 */
	public boolean selectionMode = false;
	/**
	 * Set by performSearch on a non-empty query; loadKastList reads it to restore the menu frame
	 * that the search hid, then clears it.
	 */
	public boolean isSearching = false;

	/**
	 * Replaced on every loadKastList call; receivers and the selection methods assume it already
	 * exists and match its class to adapterType.
	 */
	private BaseAdapter adapter;
	ListView listView;
	View footerView;
	View footerLayout;
    public static String searchExtraKey = "chanel_kast_search";

    /**
     * 1 means the server may still hold older kasts; overwritten from the stored paging state by
     * loadPagingState.
     */
    int hasPreviousKasts = 1;
    /**
     * Sent as the kastid of the paging request; 0 means unknown, and loadPagingState then falls
     * back to the store's first server kast id.
     */
    long firstServerKastId = 0;
	boolean loadPreviousKast = true;
	/**
	 * True while a paging request is outstanding, so further taps only show a wait toast;
	 * previousKastReceiver clears it.
	 */
	boolean isLoadingPrevious = false;
	/**
	 * Tracks whether previousKastReceiver is registered so that it is unregistered once, either by
	 * itself or in onDestroy.
	 */
	boolean isPrevReceiverRegistered = false;

	private LocalDataStore dbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be created here because onCreateView calls dbHelper before anything else could set
		// it.
		dbHelper = new LocalDataStore(getActivity());
		IntentFilter newmsgintentFilter = new IntentFilter("NewMsg");
		// These two receivers are registered for the whole fragment lifetime, while the chat
		// receivers are registered in onCreateView; all four are unregistered in onDestroy.
		getActivity().registerReceiver(newMsgReceiver, newmsgintentFilter);
		getActivity().registerReceiver(deleteRequestReceiver, new IntentFilter("DELETE_REQUEST"));

		iconTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"fontawesome-webfont.ttf");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments must carry channelID, channelName, channelserverID and channelDesc;
		// channelDesc is trimmed, so a missing value throws a NullPointerException.
		channelId = getArguments().getLong("channelID");
		channelName = getArguments().getString("channelName");
		serverChannelId = getArguments().getLong("channelserverID");
		channelDesc = getArguments().getString("channelDesc").trim();
		adapterType = dbHelper.getChannelListType(serverChannelId);

		rootView = inflater.inflate(R.layout.fragment_kast_inbox, container, false);

		// Closes a cursor left from an earlier view creation before replacing it.
		if(channelCursor != null)
			channelCursor.close();
		channelCursor = dbHelper.getChannel(channelId);
		// Moves to the channel row; all later column reads on this cursor assume the row exists.
		channelCursor.moveToFirst();
		((TextView) rootView.findViewById(R.id.fki_channel_desc)).setText(channelDesc);

		// The description is shown only when the server setting equals 1.
		if(ServerConfig.showChannelDesc==1)
         rootView.findViewById(R.id.fki_channel_desc).setVisibility(View.VISIBLE);
		else
			rootView.findViewById(R.id.fki_channel_desc).setVisibility(View.GONE);

		// The compose menu appears only when the user has either author type above zero and the
		// subscription approval status is 1; otherwise the whole menu frame is hidden.
		if((channelCursor.getInt(channelCursor.getColumnIndexOrThrow("AuthorType"))>0 || channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscriberAuthorType"))>0)
			&& channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus"))==1) {
			setupBottomMenu(channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")));
		}
		else
			rootView.findViewById(R.id.fki_mainmenuframe).setVisibility(View.GONE);

		showPropertyWarning();

		IntentFilter newmsgchatintentFilter = new IntentFilter("KAST.CHAT.NEWMSG");
		getActivity().registerReceiver(chatNewMsgReceiver, newmsgchatintentFilter);

		IntentFilter msgstatintentFilter = new IntentFilter("KAST.CHAT.MSG_STAT");
		getActivity().registerReceiver(chatMsgStatReceiver, msgstatintentFilter);

		bindSearchListeners();
		// For an approved channel of type 3 the compose screen opens as soon as the view is
		// created, unless openNewKast shows the verify-mobile toast instead.
		if(channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType"))==3 && channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus"))==1)
			openNewKast(1);

		return rootView;
	}

	/**
	 * Channel type 3 gets a single button that composes a kast directly, with the poll entry
	 * hidden; other types get a toggle button that opens a submenu with kast and poll entries,
	 * each reachable by its icon button or its text label.
	 */
	public void setupBottomMenu(int channelType) {
		if(channelType==3) {
			rootView.findViewById(R.id.fki_submenupoll).setVisibility(View.GONE);
			((Button) rootView.findViewById(R.id.fki_bottomactionbtn)).setTypeface(iconTypeface);
            ((Button) rootView.findViewById(R.id.fki_bottomactionbtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNewKast(1);
                }
            });
		}
		else {
			((Button) rootView.findViewById(R.id.fki_bottomactionbtn)).setTypeface(iconTypeface);
			((Button) rootView.findViewById(R.id.fki_submenukastbtn)).setTypeface(iconTypeface);
			((Button) rootView.findViewById(R.id.fki_submenupollbtn)).setTypeface(iconTypeface);

			rootView.findViewById(R.id.fki_bottomactionbtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening hides the host activity's shopping bag view, fades in the submenu
					// and its gray background, and rotates the main button.
					if (!isSubmenuOpen) {
						if (getActivity().findViewById(R.id.fl_shopping_bag).getVisibility() == View.VISIBLE)
							getActivity().findViewById(R.id.fl_shopping_bag).setVisibility(View.GONE);
						AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.fabfadein);
						rootView.findViewById(R.id.fki_submenu).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.fki_submenu).setAnimation(animationSet);
						rootView.findViewById(R.id.fki_fabbg).setAnimation(animationSet);
						rootView.findViewById(R.id.fki_fabbg).setBackgroundResource(R.color.whitegray);
						rootView.findViewById(R.id.fki_fabbg).setVisibility(View.VISIBLE);

						AnimationSet animSetrotate = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.fabrotate);
						rootView.findViewById(R.id.fki_bottomactionbtn).setVisibility(View.GONE);
						rootView.findViewById(R.id.fki_bottomactionbtn).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.fki_bottomactionbtn).setAnimation(animSetrotate);

						isSubmenuOpen = true;
					} else {
						// Closing animates the submenu out and shows the shopping bag again only
						// when the store has one and payments are enabled (value 1).
						collapseFab();
						isSubmenuOpen = false;
						LocalDataStore dataStore = new LocalDataStore(getActivity());
						if (dataStore.hasShoppingBag() && ServerConfig.isPaymentEnabled == 1)
							getActivity().findViewById(R.id.fl_shopping_bag).setVisibility(View.VISIBLE);
						else
							getActivity().findViewById(R.id.fl_shopping_bag).setVisibility(View.GONE);
					}
				}
			});

			rootView.findViewById(R.id.fki_submenukastbtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// hideSubmenu removes the submenu at once, without the fade used by
					// collapseFab, before the compose screen opens.
					hideSubmenu();
					openNewKast(1);
				}
			});

			rootView.findViewById(R.id.fki_submenukastbtntxt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSubmenu();
					openNewKast(1);
				}
			});

			rootView.findViewById(R.id.fki_submenupollbtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSubmenu();
					openNewKast(2);
				}
			});

			rootView.findViewById(R.id.fki_submenupollbtntxt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSubmenu();
					openNewKast(2);
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LocalDataStore dataStore = new LocalDataStore(LKApp.instance);
		// Marks the channel opened before the list is built; loadKastList must run here rather
		// than in onCreateView because it finds the list through the activity's view hierarchy.
		dataStore.markChannelOpened(channelId);

		loadKastList(channelId);
	}

	/**
	 * Rebuilds the adapter from local messages matching searchQuery; the channel_id parameter is
	 * used only by the item click handler, while loading uses the channelId field.
	 */
	public void loadKastList(final long channel_id){
		// Coming back from a search restores the menu frame hidden by performSearch, using the
		// same author and approval test as onCreateView.
		if(isSearching && (channelCursor.getInt(channelCursor.getColumnIndexOrThrow("AuthorType"))>0 || channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscriberAuthorType"))>0)
			&& channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscApprovalStatus"))==1)
			rootView.findViewById(R.id.fki_mainmenuframe).setVisibility(View.VISIBLE);
		isSearching = false;

		MessageMapper mapper = new MessageMapper(getActivity());
		ArrayList<Kast2> kasts = mapper.loadMessages(channelId, searchQuery);
		if (adapterType == 1)
			adapter = new MessageListAdapter(getActivity(), kasts, channelId, searchQuery, false);
		else
			adapter = new KastListAdapter(getActivity(), kasts, channelId, searchQuery, false);


		if(adapterType==1 )
		 ((MessageListAdapter)adapter).selectionMode = selectionMode;
		else
			((KastListAdapter)adapter).selectionMode = selectionMode;

		// The list view and its footer are set up only once, so repeated reloads do not add more
		// footers; the footer is added before setAdapter, which older platform versions require.
		if(listView==null) {
			listView = (ListView) getActivity().findViewById(R.id.fki_kastinobxlist);
			footerView = getActivity().getLayoutInflater().inflate(R.layout.kastinboxlistviewfooter, null);
			listView.addFooterView(footerView, null, true);
			listView.setFooterDividersEnabled(false);
		}
		footerLayout = rootView.findViewById(R.id.kib_footer_layout);
		// Paging state is read before the listeners and the final visibility check so they use
		// current values.
		loadPagingState(channelId);
		listView.setAdapter(adapter);
		// Each adapter class gets a back reference to this fragment and to the list view.
		if(adapterType==1) {
			((MessageListAdapter) adapter).remoteStore = this;
			((MessageListAdapter) adapter).setListView(listView);
		}
		else
        {
            ((KastListAdapter) adapter).bookmarkManager = this;
			((KastListAdapter) adapter).setListView(listView);
        }

		listView.setEmptyView(rootView.findViewById(R.id.empty));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long kastId) {
				// The id comes from the adapter's item id for the clicked row.
				openKast(kastId, channel_id);
				if(isSubmenuOpen)
					hideSubmenu();
			}
		});

		// Returning false leaves generic motion events to default handling; the listener method
		// exists only from API level 12.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
		listView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				return false;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(isSubmenuOpen)
					collapseFab();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The footer is swapped by list size: if the list overflows the screen the in-list
				// footer shows, otherwise the fixed footer layout does. For example with 4 rows
				// plus footer (total 5) and 5 visible, 5 > 5 fails, so the fixed layout is shown.
				// Nothing changes while searching or when paging is off.
				if(loadPreviousKast && hasPreviousKasts ==1) {
					if((searchQuery==null || searchQuery.isEmpty())) {
						if (totalItemCount > visibleItemCount && visibleItemCount != 0) {
							footerView.setVisibility(View.VISIBLE);
							footerLayout.setVisibility(View.INVISIBLE);
						} else {
							footerView.setVisibility(View.INVISIBLE);
							footerLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});

		// Both footers start the same paging request.
		footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPreviousKasts();
            }
        });
		footerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPreviousKasts();

			}
		});

		// During a search or when paging is disabled both footers are hidden outright; the scroll
		// listener skips these cases, so they stay hidden.
		if((searchQuery!=null && !searchQuery.isEmpty()) || loadPreviousKast==false) {
			footerLayout.setVisibility(View.GONE);
			footerView.setVisibility(View.GONE);
		}
	}


	/**
	 * Request code 1 is matched in onActivityResult; the search text is passed on under
	 * searchExtraKey.
	 */
	public void openKast(long kastId, long channelId) {
		Intent kastpreviewintent = new Intent(getActivity(), KastActivity.class);
		kastpreviewintent.putExtra("requestFrom", "Inbox");
		kastpreviewintent.putExtra("kastID", kastId);
		kastpreviewintent.putExtra("channelID", channelId);
        kastpreviewintent.putExtra(searchExtraKey, searchQuery);

       startActivityForResult(kastpreviewintent, 1);

		if(isSubmenuOpen)
			hideSubmenu();
	}

	void alignListBelowDesc(){
		// New params replace any earlier layout rules on the list, leaving it full size and
		// anchored only below the description.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.fki_channel_desc);
		listView.setLayoutParams(lp);
	}


	/**
	 * The "type" extra picks the action and defaults to 1; unknown types are ignored.
	 */
	private BroadcastReceiver deleteRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int requesttype = intent.getIntExtra("type", 1);

			switch(requesttype){
				case 1:
					long localchannelid = intent.getLongExtra("localChannelId", 0);
					// Local helper that shadows the dbHelper field; it maps the sent local channel
					// id to a server id before comparing.
					LocalDataStore dbHelper = new LocalDataStore(getActivity());
					if (dbHelper.getServerChannelId(localchannelid)==serverChannelId) {
						//refresh list if the request is for the current channel
						MessageMapper mapper = new MessageMapper(context);
						ArrayList<Kast2> kasts = mapper.loadMessages(channelId, searchQuery);

						if(adapterType==1)
							((MessageListAdapter) adapter).setItems(kasts);
						else
							((KastListAdapter) adapter).setKasts(kasts);


						adapter.notifyDataSetChanged();
					}
					break;
				case 2:
					// Compared directly with serverChannelId; on a match the host screen goes
					// back.
					long currLocalChannelId = intent.getLongExtra("id", 0);
					if(currLocalChannelId == serverChannelId)
						getActivity().onBackPressed();
					break;
				case 3:
					// Type 3 clears all application data and finishes the host activity.
					LKApp.instance.clearAppData();
					getActivity().finish();
					break;
			}
		}
	};

	private BroadcastReceiver newMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and so matches only when this channel's server id is 0.
            long serverchannelid = intent.getLongExtra("serverchannelid",0);
            if(serverchannelid==serverChannelId) {
                MessageMapper mapper = new MessageMapper(context);
                ArrayList<Kast2> kasts = mapper.loadMessages(channelId, searchQuery);

                if(adapterType==1)
                ((MessageListAdapter) adapter).setItems(kasts);
                else
                    ((KastListAdapter) adapter).setKasts(kasts);

                adapter.notifyDataSetChanged();
            }
		}
	};

	/**
	 * Reply to loadPreviousKasts: clears the loading flag and hides both spinners, and when
	 * "haskast" is not 1 hides the footers and tells the user nothing older exists. It unregisters
	 * itself after a reply for this channel.
	 */
	private BroadcastReceiver previousKastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long serverchannelid = intent.getLongExtra("serverchannelid", 0);
			if (serverchannelid == serverChannelId)
			{
				isLoadingPrevious = false;
				// Footers may not exist yet if the list was never built.
				if(footerLayout!=null) {
					footerLayout.findViewById(R.id.kib_footer_pbar).setVisibility(View.GONE);
					footerView.findViewById(R.id.kib_lv_footer_pbar).setVisibility(View.GONE);

					if (intent.getIntExtra("haskast", 0) != 1) {
						footerView.setVisibility(View.GONE);
						footerLayout.setVisibility(View.GONE);
						serverClient.showToast(getString(R.string.toast_noprvkast), Toast.LENGTH_SHORT);
					}
				}
				if(isPrevReceiverRegistered) {
					getActivity().unregisterReceiver(previousKastReceiver);
					isPrevReceiverRegistered = false;
				}
			}
		}
	};

	/**
	 * Reloads the whole list with the current search text for a new chat message on this channel.
	 */
	private BroadcastReceiver chatNewMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long serverchannelid = intent.getLongExtra("serverchannelid", 0);
			if (serverchannelid == serverChannelId) {
				MessageMapper mapper = new MessageMapper(context);
				ArrayList<Kast2> kasts = mapper.loadMessages(channelId, searchQuery);

				if(adapterType==1)
					((MessageListAdapter) adapter).setItems(kasts);
				else
					((KastListAdapter) adapter).setKasts(kasts);

				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Same reload for a message status change, so status shown in rows is re-read from the store.
	 */
	private BroadcastReceiver chatMsgStatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long serverchannelid = intent.getLongExtra("serverchannelid", 0);
			if (serverchannelid == serverChannelId) {
				MessageMapper mapper = new MessageMapper(context);
				ArrayList<Kast2> kasts = mapper.loadMessages(channelId, searchQuery);

				if(adapterType==1)
					((MessageListAdapter) adapter).setItems(kasts);
				else
					((KastListAdapter) adapter).setKasts(kasts);

				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Pushes the mode to the live adapter and redraws; the field keeps it for adapters built
	 * later.
	 */
	public void setSelectionMode(boolean mode){
		if(adapterType==1)
			((MessageListAdapter) adapter).selectionMode = mode;
		else
			((KastListAdapter) adapter).selectionMode = mode;
		adapter.notifyDataSetChanged();
		selectionMode = mode;
	}

	/**
	 * Removal of the checked rows is delegated to the adapter class in use.
	 */
	public void refreshAdapter(){
		if(adapterType==1)
			((MessageListAdapter)adapter).deleteSelected();
		else
			((KastListAdapter)adapter).deleteSelected();
	}

	/**
	 * Checks or unchecks every row; the two adapter classes name this operation differently.
	 */
	public void applyEditMode(boolean ischecked){
		if(adapterType==1)
			((MessageListAdapter)adapter).selectAll(ischecked);
		else
			((KastListAdapter)adapter).setAllChecked(ischecked);
		adapter.notifyDataSetChanged();
	}

	void alignListBelowSearch() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.search_view);
		listView.setLayoutParams(lp);
	}


	/**
	 * The field is overwritten before the empty check, so an empty entry clears searchQuery
	 * without reloading the list.
	 */
	void performSearch(View v){
		searchQuery = ((EditText) rootView.findViewById(R.id.search_txt)).getText().toString();
        if( !searchQuery.isEmpty() ) {
            isSearching = true;
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            MessageMapper msgMapper = new MessageMapper(getActivity());
			// The adapter receives the query text as well as the filtered items.
			if(adapterType==1) {
				((MessageListAdapter) adapter).searchText = searchQuery;
				((MessageListAdapter) adapter).setItems(msgMapper.loadMessages(channelId, searchQuery));
			}
			else {
				((KastListAdapter) adapter).filter = searchQuery;
				((KastListAdapter) adapter).setKasts(msgMapper.loadMessages(channelId, searchQuery));
			}

            // Results are placed below the search bar; with no results the empty view shows the
            // empty-search text instead.
            if (!adapter.isEmpty())
                alignListBelowSearch();
            else
                ((TextView) rootView.findViewById(R.id.empty)).setText(R.string.empty_search_result);

            adapter.notifyDataSetChanged();
            // The menu frame stays hidden until loadKastList sees isSearching and restores it.
            rootView.findViewById(R.id.fki_mainmenuframe).setVisibility(View.GONE);
            if (isSubmenuOpen)
                collapseFab();

            // Paging is turned off while search results are shown.
            footerLayout.setVisibility(View.GONE);
    		footerView.setVisibility(View.GONE);
        }
	}


	void bindSearchListeners(){
		((EditText) rootView.findViewById(R.id.search_txt)).setText("");
		rootView.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch(v);
			}
		});

		((EditText) rootView.findViewById(R.id.search_txt)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action is consumed; other actions return false and
				// get default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(v);
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Returns true when the bar is shown and false when it is hidden; with isreset, hiding also
	 * clears the query and reloads the full list.
	 */
	public boolean toggleSearchBar(boolean isreset){
		boolean ishown = false;
		View searchbar = rootView.findViewById(R.id.search_view);
		if(searchbar.getVisibility()==View.VISIBLE) {
			slideOut(searchbar);
			if(isreset) {
				((TextView) rootView.findViewById(R.id.empty)).setText(R.string.nokast);
				searchQuery = "";
				((EditText) rootView.findViewById(R.id.search_txt)).setText("");
				alignListBelowDesc();
				loadKastList(channelId);
			}
		}
		else{
			ishown = true;
			// Brought to front so the bar draws above the list in the relative layout.
			searchbar.bringToFront();
			searchbar.setVisibility(View.VISIBLE);
			slideIn(searchbar);
			EditText appVersionCode = (EditText) rootView.findViewById(R.id.search_txt);
			appVersionCode.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(appVersionCode, InputMethodManager.SHOW_IMPLICIT);
		}
		return ishown;
	}

	public void resetSearch(){
		// Toggles the bar without its reset branch, then clears the query, hides the keyboard and
		// reloads the full list itself.
		toggleSearchBar(false);
		((TextView) rootView.findViewById(R.id.empty)).setText(R.string.nokast);
		searchQuery = "";
		((EditText) rootView.findViewById(R.id.search_txt)).setText("");
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		alignListBelowDesc();
		loadKastList(channelId);
	}


	/**
	 * Builds a warning naming each required property the user has not agreed to share: mobile
	 * number when IsMVR is 1, location when isLocationReq is 1. If both apply the text is the
	 * mobile string, " & ", then the location string, prefixed by the property-changed message.
	 */
	public void showPropertyWarning(){
		String pp = "";
		if(channelCursor.getInt(channelCursor.getColumnIndex("IsAgreedToShareMobileNo"))==0 && channelCursor.getInt(channelCursor.getColumnIndex("IsMVR"))==1)
			        pp += getActivity().getResources().getString(R.string.mno);

		if(channelCursor.getInt(channelCursor.getColumnIndex("IsAgreedToShareLocation"))==0 && channelCursor.getInt(channelCursor.getColumnIndex("isLocationReq"))==1) {
			if(pp.isEmpty())
				pp = getActivity().getResources().getString(R.string.location);
			else
				pp+= " & "+ getActivity().getResources().getString(R.string.location);
		}

		if(!pp.isEmpty()) {
			rootView.findViewById(R.id.propertywarninglout).setVisibility(View.VISIBLE);

			pp = getActivity().getResources().getString(R.string.chnlpropertychangedmsg) + " " + pp;
			((TextView) rootView.findViewById(R.id.propertywarningmsg)).setText(pp);

			rootView.findViewById(R.id.propertywarningyesbtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

    /**
     * Re-reads paging state, then, if more kasts exist and the network is connected, registers the
     * reply receiver, shows spinners and sends a type 17 request carrying the first known server
     * kast id, device id and server channel id. When offline nothing is shown; when no more exist,
     * spinners are hidden and a toast is shown.
     */
    public void loadPreviousKasts(){
        if (!isLoadingPrevious) {
            loadPagingState(channelId);
            if(hasPreviousKasts ==1 && loadPreviousKast) {
                if (serverClient.isNetworkConnected()) {
					IntentFilter prvkastintentFilter = new IntentFilter("PreviousKastStatus");
					getActivity().registerReceiver(previousKastReceiver, prvkastintentFilter);
					isPrevReceiverRegistered = true;
                    footerView.findViewById(R.id.kib_lv_footer_pbar).setVisibility(View.VISIBLE);
                    footerLayout.findViewById(R.id.kib_footer_pbar).setVisibility(View.VISIBLE);

					String request = "<lkkast><mtype>17</mtype><kastid>" + firstServerKastId +
                            "</kastid><deviceid>" + serverClient.deviceId +
                            "</deviceid><channelid>" + serverChannelId + "</channelid></lkkast>";
                    serverClient.sendAckRequest(request, 17, "LOAD_PRV_KAST", true,"");

                    // Set after sending so later taps show the wait toast until the reply arrives.
                    isLoadingPrevious = true;
                }
            }
            else {
                footerView.findViewById(R.id.kib_lv_footer_pbar).setVisibility(View.GONE);
				footerLayout.findViewById(R.id.kib_footer_pbar).setVisibility(View.GONE);
                serverClient.showToast(getString(R.string.toast_noprvkast), Toast.LENGTH_SHORT);
            }
        }
        else
            serverClient.showToast(getString(R.string.toast_waitprvkast), Toast.LENGTH_SHORT);
    }

	public void loadPagingState(long channelId){
		 Cursor pageState = dbHelper.getPagingState(channelId);
		// With no stored row the previous field values are kept.
		if( pageState.getCount() > 0) {
			pageState.moveToFirst();
			firstServerKastId = pageState.getLong(pageState.getColumnIndex("FirstServerKastID"));
			hasPreviousKasts =  pageState.getInt(pageState.getColumnIndex("HasPreviousKasts"));
			loadPreviousKast = pageState.getInt(pageState.getColumnIndex("LoadPreviousKast")) == 1;
		}
		pageState.close();
		// A stored id of 0 is replaced with the first server kast id found in the local store.
		if(firstServerKastId == 0)
			firstServerKastId = dbHelper.getFirstServerKastId(channelId);
	}

	/**
	 * Removes the submenu at once, clearing its animations and leaving it GONE, unlike collapseFab
	 * which fades it out and leaves it INVISIBLE.
	 */
	public void hideSubmenu(){
		rootView.findViewById(R.id.fki_bottomactionbtn).clearAnimation();
		rootView.findViewById(R.id.fki_submenu).setAnimation(null);
		rootView.findViewById(R.id.fki_submenu).setVisibility(View.GONE);
		rootView.findViewById(R.id.fki_fabbg).setAnimation(null);
		rootView.findViewById(R.id.fki_fabbg).setVisibility(View.GONE);
		isSubmenuOpen = false;
	}

	/**
	 * Rotates the main button back and fades out the submenu; the submenu stays INVISIBLE, still
	 * taking layout space, while the background is GONE.
	 */
	public void collapseFab(){
		AnimationSet animSetrotate = (AnimationSet) AnimationUtils
				.loadAnimation(getActivity(), R.anim.fabrotateopposite);
		rootView.findViewById(R.id.fki_bottomactionbtn).setVisibility(View.GONE);
		rootView.findViewById(R.id.fki_bottomactionbtn).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.fki_bottomactionbtn).setAnimation(animSetrotate);

		AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.fabfadeout);
		rootView.findViewById(R.id.fki_submenu).setAnimation(animationSet);
		rootView.findViewById(R.id.fki_submenu).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.fki_fabbg).setAnimation(animationSet);
		rootView.findViewById(R.id.fki_fabbg).setBackgroundResource(R.color.whitegray);
		rootView.findViewById(R.id.fki_fabbg).setVisibility(View.GONE);
		isSubmenuOpen = false;
	}


	public void slideOut(View view){
		// Moves the view up by its own height over 500 ms, with GONE set right after the animation
		// starts; a view never laid out has height 0 and does not move.
		TranslateAnimation anim = new TranslateAnimation(0,0,0,-view.getHeight());
		anim.setDuration(500);
		anim.setFillBefore(true);
		view.startAnimation(anim);
		view.setVisibility(View.GONE);
	}

	public void slideIn(View view){
		// Slides down from one height above into place; the caller must make the view visible
		// first, as toggleSearchBar does.
		TranslateAnimation anim = new TranslateAnimation(0,0,-view.getHeight(),0);
		anim.setDuration(500);
		anim.setFillBefore(true);
		view.startAnimation(anim);
	}

	public void openNewKast(int kastType)
	{
		// A value of 0 blocks composing and shows a long toast instead.
		if(serverClient.isMobileVerified==0)
			serverClient.showToast(getString(R.string.toast_verfiymobile), Toast.LENGTH_LONG);
		else {
			Intent intent = new Intent(getActivity(), NewKastContentActivity.class);
			// Channel details go in a nested bundle under "intentparam"; kastType is 1 from the
			// kast buttons and 2 from the poll buttons.
			Bundle b = new Bundle();
			b.putString("channelName", channelName);
			b.putLong("serverChannelID", serverChannelId);
			b.putLong("channelID", channelId);
			b.putString("channelHandle", channelCursor.getString(channelCursor.getColumnIndexOrThrow("ChannelHandle")));
			b.putString("channelcategory", channelCursor.getString(channelCursor.getColumnIndexOrThrow("ChannelCategory")));
			b.putString("channelIconURL", channelCursor.getString(channelCursor.getColumnIndexOrThrow("ChannelLogo")));
			b.putInt("subscriberAuthType", channelCursor.getInt(channelCursor.getColumnIndexOrThrow("SubscriberAuthorType")));
			b.putInt("authorType", channelCursor.getInt(channelCursor.getColumnIndexOrThrow("AuthorType")));
			b.putInt("channelType", channelCursor.getInt(channelCursor.getColumnIndexOrThrow("ChannelType")));
			b.putInt("kastType", kastType);
			intent.putExtra("intentparam", b);
			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(newMsgReceiver);
		getActivity().unregisterReceiver(chatNewMsgReceiver);
		getActivity().unregisterReceiver(chatMsgStatReceiver);
		getActivity().unregisterReceiver(deleteRequestReceiver);
		// Unregistering a receiver that is not registered throws IllegalArgumentException, hence
		// the flag check.
		if(isPrevReceiverRegistered)
		getActivity().unregisterReceiver(previousKastReceiver);
		if(channelCursor != null)
			channelCursor.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any of these result flags means the kast screen changed something shown in the list, so
		// it is reloaded with the current search text.
		if (requestCode == 1) {
			if (intent.getIntExtra("isRead", 0) == 1 || intent.getIntExtra("isPollParticipated", 0) == 1 || intent.getIntExtra("isActed", 0)==1
					|| intent.getIntExtra("isMediaDownloaded",0)==1 || intent.getIntExtra("actionBM",0)==1
					|| intent.getIntExtra("isVisitedChat",0)==1 || intent.getBooleanExtra("isKastDeleted",false)) {
				MessageMapper mapper = new MessageMapper(getActivity());
				ArrayList<Kast2> kasts = mapper.loadMessages(channelId, searchQuery);

				if(adapterType==1)
					((MessageListAdapter) adapter).setItems(kasts);
				else
					((KastListAdapter) adapter).setKasts(kasts);


				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        ((HomeActivity)getActivity()).currentScreen = "KastInbox";
		((HomeActivity)getActivity()).updateToolbarForScreen(channelName);
	}

}
