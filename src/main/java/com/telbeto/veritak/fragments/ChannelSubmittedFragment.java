/*
 * Lists the forms submitted for one channel, read from LocalDataStore, and opens a tapped form in
 * KastActivity. onAttach stores the context first, and onCreateView needs it when it reads the
 * channel id from the arguments and builds the list. Opening a form also passes the ids of every
 * listed form. When KastActivity reports a deletion, the list is reloaded from the store.
 */
package com.telbeto.veritak.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.KastActivity;
import com.telbeto.veritak.adapters.GalleryAdapter;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Kast2;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class ChannelSubmittedFragment extends Fragment {
	private ListView formList;
	private Context context;
	private int position;
	private ArrayList<Kast2> forms;
	private View rootView;
	private long channelServerId = 0;

	private ArrayList<Kast2> loadForms(long channelServerId) {
		LocalDataStore lds = new LocalDataStore(context);
		return lds.getSubmittedForms(channelServerId);
	}

	/**
	 * The idString extra carries every listed form id, not just the tapped one. An empty list
	 * sends "()" because getFormIdsString needs at least one entry.
	 */
	private void openForm(Kast2 form) {
		Intent intent = new Intent(context, KastActivity.class);
		intent.putExtra("kastID", form.kastId);
		intent.putExtra("channelID", 0);
		intent.putExtra("requestFrom", "SubmittedForms");
		if (forms.size() > 0) {
			intent.putExtra("idString", getFormIdsString());
		}
		else {
			intent.putExtra("idString", "()");
		}
		// 1401 is the request code that onActivityResult matches when it decides whether to
		// reload.
		this.startActivityForResult(intent, 1401);
	}

	private void initViews() {
		formList = (ListView)rootView.findViewById(R.id.lv_form_list);
		final IconTextView defaultEmptyView = (IconTextView)rootView.findViewById(R.id.emptyView);
		defaultEmptyView.setText(R.string.no_forms_submitted);
		refreshList();
		formList.setEmptyView(defaultEmptyView);
		formList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				Kast2 form = (Kast2)adapterView.getItemAtPosition(position);
				openForm(form);
			}
		});
	}

	/**
	 * Replaces both forms and the adapter with a fresh read, so the click handler and
	 * getFormIdsString see the same list the user sees.
	 */
	private void refreshList() {
		forms = loadForms(channelServerId);
		GalleryAdapter adapter = new GalleryAdapter(context, false, null,
				forms, channelServerId);
		formList.setAdapter(adapter);		
	}

	/**
	 * Joins the kast ids with commas, then drops the trailing one, so ids 5 and 9 give "(5,9)". On
	 * an empty list substring(0, -1) throws, so callers must check the size first, as openForm
	 * does.
	 */
	public String getFormIdsString() {
		String idsString = "";
		for (Kast2 kast : forms) {
			idsString += kast.kastId + ",";
		}
		idsString = "(" + idsString.substring(0, idsString.length() - 1) + ")";
		return idsString;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1401:
					// Only an OK result that says the form was deleted triggers a reload; any
					// other result leaves the list unchanged.
					if (data.getBooleanExtra("isKastDeleted", false)) {
						refreshList();
					}
					break;
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_form_list, container, false);
		position = this.getArguments().getInt("position", 0);
		// A missing "channelserverid" falls back to 0. Arguments must be set, since getArguments()
		// is dereferenced directly.
		channelServerId = this.getArguments().getLong("channelserverid", 0);
		initViews();
		return rootView;
	}
}
