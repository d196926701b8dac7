/*
 * Shows the channel list as a grid. loadChannels reads every row of the database channel list into
 * Selection objects. refreshAdapter puts them in a ChannelListAdapter, which is wrapped in a
 * SectionHeaderAdapter with headers when ServerConfig.groupBy is nonzero. onCreateView must run
 * first, since it sets the RecyclerView, the empty view and the database that refreshAdapter and
 * the click handlers use. A receiver registered in onCreate rebuilds the list on NewMsg and
 * CHANNEL_CATEGORY_UPDATE broadcasts. Taps route by subscription state and channel type to chat,
 * cabinet, directory or channel-detail activities, or to HomeActivity screens.
 */
package com.telbeto.veritak.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.adapters.ChannelListAdapter;
import com.telbeto.veritak.adapters.SectionHeaderAdapter;
import com.telbeto.veritak.activities.CabinetListActivity;
import com.telbeto.veritak.activities.ChannelViewActivity;
import com.telbeto.veritak.activities.ChatThreadList;
import com.telbeto.veritak.activities.DirectoryActivity;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.KastChatActivity;
import com.telbeto.veritak.core.database.KastDatabase;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.Kast;
import com.telbeto.veritak.models.Selection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ChannelListFragment extends Fragment implements ChannelListAdapter.ChannelClickListener
{
	View rootView;
	TextView emptyView;
	KastDatabase database;
	ChannelListAdapter channelAdapter;
	SectionHeaderAdapter listAdapter;
	RecyclerView recyclerView;
	/**
	 * Both lists are replaced on every refreshAdapter call; sections holds the header positions
	 * for the current channels.
	 */
	ArrayList<Selection> channels;
	List<SectionHeaderAdapter.Section> sections;

	/**
	 * Parses a timestamp of the form yyyy-MM-dd HH:mm:ss, read as UTC; null, empty or unparseable
	 * text all yield null, so callers must accept a null date.
	 */
	Date parseDate(String date)
	{
		Date d = null;
		if (date == null || date.isEmpty()) return null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			d = simpleDateFormat.parse(date);
		}
		catch (Exception ex)
		{
		}
		return d;
	}

	/**
	 * Rebuilds the adapters from the database. Headers mark each position where the grouping value
	 * differs from the previous channel's, so grouping depends on the order getChannelList
	 * returns; equal values that are not adjacent get separate headers.
	 */
	void refreshAdapter()
	{
		// Starts at 0, so a first channel whose grouping value is 0 gets no header, and a kastType
		// outside the labelled cases still updates lastItem without adding a header.
		int lastItem = 0;
		this.sections = new ArrayList<SectionHeaderAdapter.Section>();
		this.channels = loadChannels();
		if (ServerConfig.groupBy == 0)
		{
			this.channelAdapter = new ChannelListAdapter(this.getContext(), this.channels, this.emptyView, this);
			this.recyclerView.setAdapter(this.channelAdapter);
		}
		else
		{
			this.channelAdapter = new ChannelListAdapter(this.getContext(), this.channels, this.emptyView, this);
			// The section adapter wraps channelAdapter and takes the headers built below; a
			// groupBy value other than 1 or 2 gives it no sections.
			this.listAdapter = new SectionHeaderAdapter(this.getContext(), this.channelAdapter, this.recyclerView);
			// A section header is added wherever the grouping value changes
			for (int count = 0; count < this.channels.size(); count++)
			{
				switch (ServerConfig.groupBy)
				{
					case 1:
					{
						int channelType = this.channels.get(count).dataRef.kastContentType;
						if (lastItem != channelType)
						{
							// The header title is taken from dataRef.url of the first channel in
							// each run.
							this.sections.add(new SectionHeaderAdapter.Section(count, this.channels.get(count).dataRef.url));
							lastItem = channelType;
						}
					}
						break;

					case 2:
					{
						int channelType = this.channels.get(count).dataRef.kastType;
						if (lastItem != channelType)
						{
							// Compares the raw kastType, so types 1 and 2 both read BROADCAST yet
							// each change adds a header: for kastTypes 1, 2, 3, 3, 4, headers go
							// at positions 0 (BROADCAST), 1 (BROADCAST), 2 (FORMS) and 4 (GROUP
							// CHAT).
							switch (this.channels.get(count).dataRef.kastType)
							{
								case 1:
								case 2:
									this.sections.add(new SectionHeaderAdapter.Section(count, "BROADCAST"));
								break;

								case 3:
									this.sections.add(new SectionHeaderAdapter.Section(count, "FORMS"));
								break;

								case 4:
									this.sections.add(new SectionHeaderAdapter.Section(count, "GROUP CHAT"));
								break;

								case 5:
									this.sections.add(new SectionHeaderAdapter.Section(count, "ADMIN CHAT"));
								break;

								case 6:
									this.sections.add(new SectionHeaderAdapter.Section(count, "CABINET"));
								break;

								case 7:
									this.sections.add(new SectionHeaderAdapter.Section(count, "DIRECTORY"));
								break;

								default:
								break;
							}
							lastItem = channelType;
							break;
						}
					}
						break;
				}
			}
			// The array is sized to the list, so toArray fills it and returns it.
			final SectionHeaderAdapter.Section[] dummy = new SectionHeaderAdapter.Section[this.sections.size()];
			this.listAdapter.setSections(this.sections.toArray(dummy));
			this.recyclerView.setAdapter(this.listAdapter);
		}
	}

	@Override
	public void onChannelClick(Selection ref)
	{
		// Subscribed channels and groups open directly. An unsubscribed channel opens only if the
		// database reports active kasts for it; otherwise its detail screen is shown. An
		// unsubscribed group does nothing.
		if (ref.enabled)
			openChannel(ref);
		else if (!ref.isGroup)
		{
			if (database.hasActiveKasts(ref.dataRef.channelId))
			{
				openChannel(ref);
			}
			else
			{
				Intent intent = new Intent(getActivity(), ChannelViewActivity.class);
				intent.putExtra("isSubscribed", ref.enabled);
				intent.putExtra("channelID", ref.getId());
				startActivity(intent);
			}
		}
	}

	/**
	 * Reads every row of getChannelList into a Selection. Fields not in the query get zeros, empty
	 * strings or, through parseDate(""), null dates. getColumnIndexOrThrow throws if a named
	 * column is missing, and an empty cursor gives an empty list.
	 */
	ArrayList<Selection> loadChannels()
	{
		ArrayList<Selection> channels = new ArrayList<>();
		Cursor msg = database.getChannelList();
		if (msg.moveToFirst())
		{
			do
			{
				Kast kref = new Kast(msg.getInt(msg.getColumnIndexOrThrow("_id")),
						msg.getLong(msg.getColumnIndexOrThrow("ChannelServerID")),
						msg.getString(msg.getColumnIndexOrThrow("ChannelName")),
						msg.getString(msg.getColumnIndexOrThrow("ChannelHandle")),
						msg.getString(msg.getColumnIndexOrThrow("ChannelCategory")),
						msg.getInt(msg.getColumnIndexOrThrow("ChannelType")),
						0,
						"",
						0,
						0,
						"",
						msg.getInt(msg.getColumnIndexOrThrow("ChatUnreadCount")),
						msg.getInt(msg.getColumnIndexOrThrow("UnReadCount")),
						0,
						0,
						msg.getInt(msg.getColumnIndexOrThrow("AuthorType")),
						msg.getInt(msg.getColumnIndexOrThrow("SubscriberAuthorType")),
						0, 0, 0, 0, 0,
						parseDate(msg.getString(msg.getColumnIndexOrThrow("LastMsgReceivedOn"))),
						msg.getString(msg.getColumnIndexOrThrow("ChannelLogo")),
						0, 0, 0, 0, 0, "", "",
						0, 0, parseDate(""), parseDate(""),
						msg.getString(msg.getColumnIndexOrThrow("ChannelDesc")),
						msg.getInt(msg.getColumnIndexOrThrow("ChannelCategoryServerID")),
						msg.getInt(msg.getColumnIndexOrThrow("CategoryWeight")));
				Selection ref = new Selection(kref);
				// Only the value 1 counts as subscribed; enabled later decides whether a tap opens
				// the channel.
				int ch = msg.getInt(msg.getColumnIndex("IsSubscribed"));
				ref.enabled = (ch == 1);
				channels.add(ref);
			}
			while (msg.moveToNext());
		}
		// Closed once all rows are read.
		msg.close();
		return channels;
	}

	@Override
	public void onChannelLongClick(Selection ref)
	{
		// A long press shows the channel detail screen whatever the subscription state; group
		// entries ignore it.
		if (!ref.isGroup)
		{
			Intent intent = new Intent(getActivity(), ChannelViewActivity.class);
			intent.putExtra("channelID", ref.getId());
			intent.putExtra("isSubscribed", ref.enabled);
			startActivity(intent);
		}
	}

	/**
	 * Routes by kastType: 4 and 5 go to chat, 6 to the cabinet list, 7 to the directory, 3 to the
	 * form gallery, and any other value to the kast inbox screen. Group entries open their thread
	 * in KastChatActivity. Every activity started here uses request code 26.
	 */
	public void openChannel(Selection selection)
	{
		if (!selection.isGroup)
		{
			final String Title = selection.dataRef.title;
			final String Detail = selection.dataRef.creatorName;
			final Long ChannelId = selection.dataRef.channelId;
			final String ContentTypeName = selection.dataRef.kastContentTypeName;
			int ChannelType = selection.dataRef.kastType;

			Intent intent;

			if ((ChannelType == 4) || (ChannelType == 5))
			{
				KastDatabase kdb = this.database;

				// The number of existing chat threads picks the screen: none starts a new chat
				// with thread id 0, one opens that thread by its _id, and more than one opens the
				// thread list.
				Cursor ct = kdb.getChannelChatThread(selection.dataRef.kastId);

				if (ct.getCount() == 0)
				{
					intent = new Intent(getActivity(), KastChatActivity.class);
					intent.putExtra("pthreadid", 0);
					intent.putExtra("kastid", 0);
					intent.putExtra("title", Title);
					intent.putExtra("channelid", selection.dataRef.kastId);
					intent.putExtra("titlesub", Detail);
					// Channel type 4 maps to thread type 4 and type 5 to thread type 3.
					if (ChannelType == 4)
						intent.putExtra("threadtype", 4);
					else
						intent.putExtra("threadtype", 3);
					startActivityForResult(intent, 26);
				}
				else if (ct.getCount() == 1)
				{
					ct.moveToFirst();
					intent = new Intent(getActivity(), KastChatActivity.class);
					intent.putExtra("pthreadid", ct.getLong(ct.getColumnIndex("_id")));
					intent.putExtra("kastid", 0);
					intent.putExtra("title", Title);
					intent.putExtra("channelid", selection.dataRef.kastId);
					intent.putExtra("titlesub", Detail);
					if (ChannelType == 4)
						intent.putExtra("threadtype", 4);
					else
						intent.putExtra("threadtype", 3);
					startActivityForResult(intent, 26);
				}
				else
				{
					intent = new Intent(getActivity(), ChatThreadList.class);
					intent.putExtra("kastid", 0);
					intent.putExtra("title", Title);
					intent.putExtra("channelid", selection.dataRef.kastId);
					startActivityForResult(intent, 26);
				}

				// Closed after whichever branch ran, since no branch keeps the cursor.
				ct.close();
			}
			else if (ChannelType == 6)
			{
				intent = new Intent(getActivity(), CabinetListActivity.class);
				intent.putExtra("title", Title);
				intent.putExtra("channelid", selection.dataRef.kastId);
				startActivityForResult(intent, 26);
			}
			else if (ChannelType == 7)
			{
				intent = new Intent(getActivity(), DirectoryActivity.class);
				intent.putExtra("title", Title);
				intent.putExtra("channelid", selection.dataRef.kastId);
				intent.putExtra("channelHandle", selection.dataRef.description);
				intent.putExtra("channelcategory", selection.dataRef.url);
				intent.putExtra("channelIconURL", selection.dataRef.fromName);
				intent.putExtra("subscriberAuthType", selection.dataRef.chatUserStatus);
				intent.putExtra("authorType", selection.dataRef.chatUnread);
				intent.putExtra("channelType", selection.dataRef.kastType);
				startActivityForResult(intent, 26);
			}
			else if (ChannelType == 3)
			{
				((HomeActivity) getActivity()).showScreen("FormGalleryFrag", true, selection.dataRef.kastId, Title, ChannelId, ContentTypeName);
			}
			else
			{
				((HomeActivity)getActivity()).showScreen("KastInbox", true, selection.dataRef.kastId, Title, ChannelId, ContentTypeName);
			}
		}
		else
		{
			// Group entries take their thread id, thread type and one-to-one destination from
			// groupRef instead of looking up threads.
			Intent intent = new Intent(getActivity(), com.telbeto.veritak.activities.KastChatActivity.class);
			intent.putExtra("pthreadid", (long)(selection.groupRef.id));
			intent.putExtra("kastid", 0);
			intent.putExtra("title", selection.groupRef.title);
			intent.putExtra("channelid", selection.groupRef.channelId);
			intent.putExtra("titlesub", selection.groupRef.subtitle);
			intent.putExtra("threadtype", selection.groupRef.threadType);
			intent.putExtra("onetoonedestdid", selection.groupRef.oneToOneDestId);
			startActivityForResult(intent, 26);
		}
	}

	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The same receiver is registered for both actions; the single unregisterReceiver in
		// onDestroy removes all of its filters.
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("NewMsg"));
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("CHANNEL_CATEGORY_UPDATE"));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.rootView = inflater.inflate(R.layout.modern_home_fragment, container, false);
		this.recyclerView = (RecyclerView)this.rootView.findViewById(R.id.list);
		this.emptyView = (TextView)this.rootView.findViewById(R.id.emptyView);
		this.emptyView.setVisibility(View.GONE);
		// The database is created here, so loadChannels and onChannelClick depend on the view
		// having been created.
		this.database = new KastDatabase(LKApp.instance);
		GridLayoutManager layoutManager = null;
		// appTheme picks the column count: 2 gives 3 columns, 3 gives 2, 4 gives 1 and 5 gives 4;
		// any other value leaves the layout manager null.
		switch (ServerConfig.appTheme)
		{
			case 2:
				layoutManager = new GridLayoutManager(this.getContext(), 3);
			break;

			case 3:
				layoutManager = new GridLayoutManager(this.getContext(), 2);
			break;

			case 4:
				layoutManager = new GridLayoutManager(this.getContext(), 1);
			break;

			case 5:
				layoutManager = new GridLayoutManager(this.getContext(), 4);
			break;

			default:
			break;
		}
		this.recyclerView.setLayoutManager(layoutManager);
		// Fills the list once the view, the empty view and the database are ready.
		refreshAdapter();
		return this.rootView;
	}

	/**
	 * Rebuilds the list from the database on each broadcast it is registered for; refreshAdapter
	 * creates both adapters anew.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			ChannelListFragment.this.listAdapter = null;
			ChannelListFragment.this.channelAdapter = null;
			refreshAdapter();
		}
	};

	public void onDestroy()
	{
		super.onDestroy();
		getActivity().unregisterReceiver(this.refreshReceiver);
	}

	/**
	 * Casts the host to HomeActivity, so this fragment must live in a HomeActivity. It marks the
	 * current screen and sets the toolbar title to the app name.
	 */
	public void onResume()
	{
		super.onResume();
		((HomeActivity)getActivity()).currentScreen = "SubscribedChannel";
		((HomeActivity)getActivity()).updateToolbarForScreen(getString(R.string.config_appname));
		LKApp appData = (LKApp)getActivity().getApplicationContext();
		// Showing the channel list clears a pending refresh flag held by the application.
		if (appData.refreshPending == 1) appData.refreshPending = 0;
	}
}
