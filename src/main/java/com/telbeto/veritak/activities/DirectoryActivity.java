package com.telbeto.veritak.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.EntryListAdapter;
import com.telbeto.veritak.cache.SearchResultHolder;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.FormData;
import com.telbeto.veritak.views.AlphaSideSelector;

import java.util.ArrayList;

/**
 * A-Z entry list of one directory (ChannelType 7) channel: ContactActivity's list restricted to
 * the channel's kasts; an entry opens in KastActivity "DIRECTORY" mode, which pages over the
 * listed entries (SearchResultHolder.items, ids in "KASTIDS").
 */
public class DirectoryActivity extends ReceiverBaseActivity {
    EntryListAdapter adapter;
    AlphaSideSelector sideSelector;
    LocalDataStore database;
    ListView contactList;
    String searchText = "";
    long channelId;
    String title;

    public void openKast(long id)
    {
        Intent intent = new Intent(this, KastActivity.class);
        intent.putExtra("requestFrom", "DIRECTORY");
        intent.putExtra("kastID", id);
        intent.putExtra("channelID", channelId);
        intent.putExtra("KASTIDS", adapter.joinEntryIds());
        startActivityForResult(intent, 1);
    }

    void onSearch(View v)
    {
        searchText = ((EditText)findViewById(R.id.search_txt)).getText().toString();
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        adapter.filterEntries(searchText);
        adapter.notifyDataSetChanged();
    }

    /** Loads the channel's entries into the adapter (on the calling thread). */
    void loadEntries()
    {
        final ArrayList<FormData> entries = new ArrayList<FormData>();

        String[] summaryFieldNames = new String[0];
        Cursor curSFN = database.getSummaryFields();
        if (curSFN.moveToFirst()) {
            int sfnIndex = 0;
            // Array size is the cursor row count; with no rows it stays empty, so a search
            // matches by title only.
            summaryFieldNames = new String[curSFN.getCount()];
            do {
                summaryFieldNames[sfnIndex] = curSFN.getString(curSFN.getColumnIndex("SummaryFieldName"));
                sfnIndex++;
            } while (curSFN.moveToNext());
        }
        curSFN.close();

        Cursor cur = database.getKastsByChannel(channelId);
        if (cur.moveToFirst()) {
            do {

                FormData fobj = new FormData(
                        cur.getString(cur.getColumnIndex("Title")),
                        cur.getLong(cur.getColumnIndex("KastServerID")),
                        cur.getLong(cur.getColumnIndex("_id")),
                        cur.getInt(cur.getColumnIndex("URLPath")),
                        cur.getInt(cur.getColumnIndex("URLType")),
                        cur.getString(cur.getColumnIndex("URL")),
                        cur.getString(cur.getColumnIndex("MediaPath")),
                        cur.getInt(cur.getColumnIndex("IsMediaDownloading")),
                        cur.getString(cur.getColumnIndex("Description")), summaryFieldNames,
                        null,
                        cur.getInt(cur.getColumnIndex("IsRead")),
                        cur.getInt(cur.getColumnIndex("IsMarkedRead")),
                        cur.getInt(cur.getColumnIndex("IsBookMarked")),
                        cur.getInt(cur.getColumnIndex("HasNewUpdate")),
                        cur.getLong(cur.getColumnIndex("ChannelID")),
                        cur.getString(cur.getColumnIndex("ChannelName")),
                        cur.getInt(cur.getColumnIndex("KastCategeory")),
                        cur.getInt(cur.getColumnIndex("IsDeleted")),
                        cur.getString(cur.getColumnIndex("ChannelHandle")),
                        cur.getInt(cur.getColumnIndex("IsKastShareable")),
                        cur.getLong(cur.getColumnIndex("KastsChannelServerID")),
                        cur.getInt(cur.getColumnIndex("KastChatType")),
                        cur.getInt(cur.getColumnIndex("KastChatStatus")),
                        cur.getInt(cur.getColumnIndex("KastChatUserStatus")),
                        cur.getInt(cur.getColumnIndex("ChatUnreadCount")),
                        cur.getLong(cur.getColumnIndex("LastChatThreadID")),
                        cur.getString(cur.getColumnIndex("chatmobilenumber")),
                        cur.getInt(cur.getColumnIndex("ChannelType")),
                        cur.getString(cur.getColumnIndex("ReceivedOn")),
                        cur.getInt(cur.getColumnIndex("ChannelDirectoryType")),
                        cur.getInt(cur.getColumnIndex("AuthorType")),
                        cur.getString(cur.getColumnIndex("KastUpdatedOn")),
                        cur.getString(cur.getColumnIndex("LocationLat")),
                        cur.getString(cur.getColumnIndex("LocationLong")),
                        cur.getInt(cur.getColumnIndex("KastContentType"))
                );

                entries.add(fobj);
            } while (cur.moveToNext());
        }
        cur.close();

        adapter.setFilterFields(summaryFieldNames);
        adapter.updateEntries(entries, searchText, true);
        adapter.notifyDataSetChanged();
        sideSelector.setListView(contactList);
        findViewById(R.id.emptyProgress).setVisibility(View.GONE);
        findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
        sideSelector.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null && data.getBooleanExtra("isKastDeleted", false)) {
            loadEntries();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        Intent intent = getIntent();
        channelId = intent.getLongExtra("channelid", 0);
        title = intent.getStringExtra("title");

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title == null ? "" : title);
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);

        contactList = (ListView) findViewById(R.id.contentList);
        SearchResultHolder.items = null;
        contactList.setEmptyView(findViewById(R.id.empty));
        sideSelector = (AlphaSideSelector)findViewById(R.id.side_selector);
        database = new LocalDataStore(LKApp.instance);
        adapter = new EntryListAdapter(this, null, 1);
        adapter.showSortValue = true;
        contactList.setAdapter(adapter);

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View container, int pos, long id)
            {
                FormData fData = (FormData) parent.getItemAtPosition(pos);
                openKast(fData.kastId);
            }
        });

        ((EditText) findViewById(R.id.search_txt)).setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    onSearch(v);
                    return true;
                }
                return false;
            }
        });

        loadEntries();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        if(SearchResultHolder.items != null) SearchResultHolder.items.clear();
        SearchResultHolder.items = null;
        super.onDestroy();
    }
}
