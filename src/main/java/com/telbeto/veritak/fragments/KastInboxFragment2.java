/*
 * Shows a channel's kasts in a ListView. MessageMapper loads them by id and the current search
 * text, and a KastListAdapter renders them above a footer used for previous-kast loading. onCreate
 * opens the database and registers the receiver, and onCreateView reads the channelID and
 * channelserverID arguments and registers chat broadcasts. onActivityCreated then deletes expired
 * kasts before the first load. The list reloads when broadcasts arrive and when KastActivity
 * returns with a change flag, and the receiver is unregistered in onDestroy.
 */
package com.telbeto.veritak.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.KastActivity;
import com.telbeto.veritak.adapters.KastListAdapter;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.database.KastDatabase;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.models.Kast2;
import com.telbeto.veritak.utils.MessageMapper;

import java.util.ArrayList;

public class KastInboxFragment2 extends Fragment
{
	/**
	 * Intent extra key under which the search text is passed to KastActivity.
	 */
	public static String searchKey = "chanel_kast_search";
	public boolean fabMenuOpen = false;
	/**
	 * Taken from the application session at construction; used to show the no-previous-kast toast.
	 */
	public DeviceRegistrationRequest sessionState;
	public String searchText = "";
	public boolean selectable = false;
	public boolean refreshing = false;
	/**
	 * Paging values filled by loadChannelState from the stored paging state for the channel.
	 */
	long firstServerKastId = 0L;
	int hasPreviousKasts = 1;
	boolean loadPreviousKast = true;
	/**
	 * Cleared when a PreviousKastStatus broadcast arrives.
	 */
	boolean previousKastPending = false;
	boolean pendingReload = false;
	public Typeface iconTypeface;
	View footerLayout;
	View footerView;
	ListView listView;
	public View rootView;
	private KastListAdapter adapter;
	private KastDatabase database;
	private long channelId = 0L;
	private long channelServerId = 0L;

	public KastInboxFragment2()
	{
		this.sessionState = LKApp.instance.session;
	}

	/**
	 * Most actions reload the kasts for channelId and the current search text into the existing
	 * adapter, so loadKasts must have run first.
	 */
	private BroadcastReceiver kastReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			switch(intentAction)
			{
				default:
				break;

				case "DELETE_REQUEST":
					// The type defaults to 1 when absent. Types 1 and 2 reload the list, type 3
					// clears all app data and closes the host activity, and other types do
					// nothing.
					switch(intent.getIntExtra("type", 1))
					{
						case 1:
						case 2:
							MessageMapper mapper = new MessageMapper(context);
							ArrayList<Kast2> msgs = mapper.loadMessages(channelId, searchText);
							adapter.setKasts(msgs);
							adapter.notifyDataSetChanged();
						break;

						case 3:
							LKApp.instance.clearAppData();
							getActivity().finish();
						break;
					}
				break;

				case "NewMsg":
				{
					MessageMapper mapper = new MessageMapper(context);
					ArrayList<Kast2> msgs = mapper.loadMessages(channelId, searchText);
					adapter.setKasts(msgs);
					adapter.notifyDataSetChanged();
				}
				break;

				// Hides both progress bars. The footers stay visible only when haskast is 1;
				// otherwise they are hidden and a toast says there are no previous kasts.
				case "PreviousKastStatus":
					previousKastPending = false;
					if (footerLayout != null)
					{
						footerLayout.findViewById(R.id.kib_footer_pbar).setVisibility(View.GONE);
						footerView.findViewById(R.id.kib_lv_footer_pbar).setVisibility(View.GONE);
						if (intent.getIntExtra("haskast", 0) == 1) ;
						else
						{
							footerView.setVisibility(View.GONE);
							footerLayout.setVisibility(View.GONE);
							sessionState.showToast(getString(R.string.toast_noprvkast), Toast.LENGTH_SHORT);
						}
					}
				break;

				case "KAST.CHAT.NEWMSG":
				{
					MessageMapper mapper = new MessageMapper(context);
					ArrayList<Kast2> msgs = mapper.loadMessages(channelId, searchText);
					adapter.setKasts(msgs);
					adapter.notifyDataSetChanged();
				}
				break;
				case "KAST.CHAT.MSG_STAT":
				{
					MessageMapper mapper = new MessageMapper(context);
					ArrayList<Kast2> msgs = mapper.loadMessages(channelId, searchText);
					adapter.setKasts(msgs);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Clears the animations and hides the submenu and its background; called after an item tap
	 * when the menu is open.
	 */
	public void hideFabMenu()
	{
		this.rootView.findViewById(R.id.fki_bottomactionbtn).clearAnimation();
		this.rootView.findViewById(R.id.fki_submenu).setAnimation(null);
		this.rootView.findViewById(R.id.fki_submenu).setVisibility(View.GONE);
		this.rootView.findViewById(R.id.fki_fabbg).setAnimation(null);
		this.rootView.findViewById(R.id.fki_fabbg).setVisibility(View.GONE);
		this.fabMenuOpen = false;
	}

	/**
	 * Builds a new adapter on each call and sets it on the list. The ListView and its footer are
	 * looked up and added only the first time, so the footer is never added twice. The initial
	 * call passes 0 as the parent id, while reloads elsewhere pass channelId.
	 */
	public void loadKasts(final long parentId)
	{
		refreshing = false;
		MessageMapper mapper = new MessageMapper(getActivity());
		ArrayList<Kast2> msgs = mapper.loadMessages(parentId, searchText);

		KastInboxFragment2.this.adapter = new KastListAdapter(getActivity(), msgs, channelId, searchText, true);
		KastInboxFragment2.this.adapter.selectionMode = selectable;

		if (listView == null)
		{
			listView = (ListView)getActivity().findViewById(R.id.fki_kastinobxlist);
			footerView = getActivity().getLayoutInflater().inflate(R.layout.kastinboxlistviewfooter, null);
			listView.addFooterView(footerView, null, true);
			listView.setFooterDividersEnabled(false);
		}
		footerLayout = rootView.findViewById(R.id.kib_footer_layout);
		loadChannelState(channelId);
		listView.setAdapter(adapter);
		adapter.channelBookmarkManager = KastInboxFragment2.this;
		adapter.setListView(listView);
		listView.setEmptyView(rootView.findViewById(R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter's row id is used as the kast id.
				openKast(id, parentId);
				if (fabMenuOpen) hideFabMenu();
			}
		});
		// Both footers start hidden after every load.
		this.footerLayout.setVisibility(View.GONE);
		this.footerView.setVisibility(View.GONE);
	}

	/**
	 * Request code 1 is the one onActivityResult checks. channelID is sent as 0, and the search
	 * text travels under searchKey.
	 */
	public void openKast(long msgId, long parentId)
	{
		Intent intent;
		intent = new Intent(getActivity(), KastActivity.class);
		intent.putExtra("requestFrom", "Inbox");
		intent.putExtra("kastID", msgId);
		intent.putExtra("channelID", 0);
		intent.putExtra(searchKey, searchText);
		startActivityForResult(intent, 1);
	}

	/**
	 * Keeps the previous field values when no paging row exists; a first server id of 0 falls back
	 * to the database's first kast id for the channel.
	 */
	public void loadChannelState(long channelId)
	{
		Cursor cursor = this.database.getPagingState(channelId);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			this.firstServerKastId = cursor.getLong(cursor.getColumnIndex("FirstServerKastID"));
			this.hasPreviousKasts = cursor.getInt(cursor.getColumnIndex("HasPreviousKasts"));
			this.loadPreviousKast = (cursor.getInt(cursor.getColumnIndex("LoadPreviousKast")) == 1);
		}
		cursor.close();
		if (this.firstServerKastId == 0L) this.firstServerKastId = this.database.getFirstKastId(channelId);
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		KastDatabase db = new KastDatabase(LKApp.instance);
		// Expired kasts are removed before the first load, so they are not shown.
		db.deleteExpiredKasts(this.channelId);
		loadKasts(0L);
	}

	public void onActivityResult(int request, int result, Intent data)
	{
		super.onActivityResult(request, result, data);
		// Any one change flag from KastActivity, or a deleted kast, triggers a reload into the
		// existing adapter.
		if (request == 1)
		{
			if ((data.getIntExtra("isRead", 0) == 1) ||
					(data.getIntExtra("isPollParticipated", 0) == 1) ||
					(data.getIntExtra("isActed", 0) == 1) ||
					(data.getIntExtra("isMediaDownloaded", 0) == 1) ||
					(data.getIntExtra("actionBM", 0) == 1) ||
					(data.getIntExtra("isVisitedChat", 0) == 1) ||
					data.getBooleanExtra("isKastDeleted", false))
			{
				MessageMapper mapper = new MessageMapper(getActivity());
				ArrayList<Kast2> msgs = mapper.loadMessages(channelId, searchText);
				adapter.setKasts(msgs);
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.database = new KastDatabase(getActivity());
		// kastReceiver ends up registered for four actions here and in onCreateView; the single
		// unregisterReceiver in onDestroy removes all of them.
		getActivity().registerReceiver(kastReceiver, new IntentFilter("NewMsg"));
		getActivity().registerReceiver(kastReceiver, new IntentFilter("DELETE_REQUEST"));
		this.iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Arguments must be set; channelID drives every reload.
		this.channelId = this.getArguments().getLong("channelID");
		this.getArguments().getString("channelName");
		this.channelServerId = this.getArguments().getLong("channelserverID");

		this.rootView = inflater.inflate(R.layout.fragment_kast_inbox, container, false);
		this.rootView.findViewById(R.id.fki_mainmenuframe).setVisibility(View.GONE);

		getActivity().registerReceiver(kastReceiver, new IntentFilter("KAST.CHAT.NEWMSG"));
		getActivity().registerReceiver(kastReceiver, new IntentFilter("KAST.CHAT.MSG_STAT"));

		return this.rootView;
	}

	public void onDestroy()
	{
		super.onDestroy();
		getActivity().unregisterReceiver(kastReceiver);
	}

	/**
	 * Casts the host to HomeActivity, marks the current screen as MergeKast and sets the toolbar
	 * title to the app name.
	 */
	public void onResume()
	{
		super.onResume();
		((HomeActivity)this.getActivity()).currentScreen = "MergeKast";
		((HomeActivity)this.getActivity()).updateToolbarForScreen(getString(R.string.config_appname));
	}
}
