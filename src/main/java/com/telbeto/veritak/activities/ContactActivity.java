/*
 * Lists the user's kasts as a searchable contact list with an alphabet side selector. onCreate
 * wires the list, adapter and item click, then starts loading on a background thread. loadContacts
 * reads the summary field names and every row of getKasts(0) into FormData objects and posts them
 * to the adapter on the UI thread. After that the progress view is hidden and the side selector is
 * shown. The keyboard's search action filters the adapter. Opening an entry starts KastActivity
 * with request code 1, and a returned isKastDeleted flag triggers a reload.
 */
package com.telbeto.veritak.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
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
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.cache.SearchResultHolder;
import com.telbeto.veritak.models.FormData;
import com.telbeto.veritak.views.AlphaSideSelector;

import java.util.ArrayList;

public class ContactActivity extends ReceiverBaseActivity {
    EntryListAdapter adapter;
    AlphaSideSelector sideSelector;
    LocalDataStore database;
    ListView contactList;
    /**
     * Current query; loadContacts passes it to updateEntries so a reload keeps the user's filter.
     */
    String searchText = "";

    //Local variables
    boolean isLoading = false;

    /**
     * Request code 1 is the value onActivityResult checks before deciding on a reload; the kast's
     * local id travels as kastID.
     */
    public void openKast(long id)
    {
        Intent intent = new Intent(this, KastActivity.class);
        intent.putExtra("requestFrom", "CONTACT");
        intent.putExtra("kastID", id);
        startActivityForResult(intent, 1);
    }

    /**
     * An empty query clears the filter, so all contacts are shown again.
     */
    void onSearch(View v)
    {
        searchText = ((EditText)findViewById(R.id.search_txt)).getText().toString();
        // A non-empty query swaps the empty-view text for the no-search-result message and hides
        // the keyboard before filtering.
        if(!searchText.isEmpty())
        {
            ((TextView)findViewById(R.id.emptyText)).setText(R.string.no_content_search_result_cabinet);
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        adapter.filterEntries(searchText);
    }

    void setupToolbar()
    {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
    }

    /**
     * Runs off the UI thread from onCreate; calls are synchronized, so a second call waits until
     * one in progress has finished.
     */
    synchronized void loadContacts()
    {
        // isLoading is set for the length of the read and cleared once the UI update has been
        // posted.
        if(!isLoading) {
            isLoading = true;
            final ArrayList<FormData> entries = new ArrayList<FormData>();

            // Stays null when there are no summary fields; that null then goes into each FormData
            // and to setFilterFields.
            String[] summaryFieldNames = null;
            Cursor curSFN = database.getSummaryFields();
            if (curSFN.moveToFirst()) {
                int sfnIndex = 0;
                // Sized from the cursor count, so the do-while fills each slot in cursor order;
                // three rows give indexes 0, 1 and 2.
                summaryFieldNames = new String[curSFN.getCount()];
                do {
                    summaryFieldNames[sfnIndex] = curSFN.getString(curSFN.getColumnIndex("SummaryFieldName"));
                    sfnIndex++;
                } while (curSFN.moveToNext());
            }
            curSFN.close();

            // Each row of getKasts(0) becomes one FormData in cursor order. Columns are looked up
            // by name, so the query must expose every name used here.
            Cursor cur = database.getKasts(0);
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

            // Copied to a final local so the UI-thread Runnable can capture it.
            final String[] filterFields = summaryFieldNames;

            if (isLoading) {
                // Adapter and view changes are posted to the UI thread because onCreate runs this
                // method on a background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Filter fields are set before updateEntries receives the new list
                        // together with the current query.
                        adapter.setFilterFields(filterFields);
                        adapter.updateEntries(entries, searchText, true);

                        // The side selector is bound and shown, and the progress view swapped for
                        // the empty text, only once entries are in the adapter.
                        sideSelector.setListView(contactList);

                        findViewById(R.id.emptyProgress).setVisibility(View.GONE);
                        findViewById(R.id.emptyText).setVisibility(View.VISIBLE);

                        sideSelector.setVisibility(View.VISIBLE);
                    }
                });
                isLoading = false;
            }else{
                if(SearchResultHolder.items != null) SearchResultHolder.items.clear();
                SearchResultHolder.items = null;
            }
        }
    }

    /**
     * Only the keyboard's search action triggers filtering. Other actions return false, so their
     * default handling applies.
     */
    void setupSearch()
    {
        ((EditText) findViewById(R.id.search_txt)).setText("");
        ((EditText) findViewById(R.id.search_txt)).setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean result = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    onSearch(v);
                    result = true;
                }
                return result;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from openKast are handled, and the list reloads only when KastActivity set
        // isKastDeleted. Called from here, loadContacts runs on the UI thread.
        if (requestCode == 1) {
            boolean isDeleted = data.getBooleanExtra("isKastDeleted", false);
            if(isDeleted)
            {
                loadContacts();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);
        setupToolbar();

        //Bind list view
        contactList = (ListView) findViewById(R.id.contentList);
        // SearchResultHolder.items is static, so it is reset here and cleared again in onDestroy.
        SearchResultHolder.items = null;
        contactList.setEmptyView(findViewById(R.id.empty));
        sideSelector = (AlphaSideSelector)findViewById(R.id.side_selector);
        database = new LocalDataStore(LKApp.instance);
        adapter = new EntryListAdapter(this, null, 1);
        adapter.showSortValue = true;
        contactList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View container, int pos, long id)
            {
                // The clicked position's item is a FormData, and its local kastId opens the kast.
                FormData fData = (FormData) parent.getItemAtPosition(pos);
                openKast(fData.kastId);
            }
        });

        // Loading runs on a plain thread so the database reads stay off the UI thread. The list
        // shows its empty view until the results are posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        }).start();

        setupSearch();
    }

    @Override
    protected void onDestroy()
    {
        if(SearchResultHolder.items != null) SearchResultHolder.items.clear();
        SearchResultHolder.items = null;
        super.onDestroy();
    }
}
