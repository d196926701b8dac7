/*
 * Shows a paged, searchable list of a channel's or kast's subscribers, fetched from the server ten
 * at a time. onCreate reads the channel and kast IDs, wires the adapter, scroll listener and
 * search box, and then requests the first page. loadNextPage sends each request, and the
 * RequestCallback methods either append a result page or show an error. The loading flag, pageNo
 * and totalCount are shared among these methods to keep a single request in flight and to stop
 * once the total is reached.
 */
package com.telbeto.veritak.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.ContactListAdapter;
import com.telbeto.veritak.cache.SearchResultHolder;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Contact;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.telbeto.veritak.network.request.HttpRequest;
import com.telbeto.veritak.views.AlphaSideSelector;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONObject;

public class SubscriberListActivity extends ReceiverBaseActivity implements RequestCallback {
    ListView listView;
    ContactListAdapter adapter;
    AlphaSideSelector sideSelector;
    ArrayList<Contact> contacts;
    LocalDataStore dataStore;
    AbsListView.OnScrollListener scrollListener;

    /**
     * Set when a request is sent (or a search waits for a stale one) and cleared by a successful
     * response or a dropped stale one; after an error it stays true, which stops all further
     * paging until a new search.
     */
    boolean loading = false;
    String searchText = "";
    /** Set when a new search starts while an older request is still in flight. */
    boolean staleRequest = false;
    int pageNo = 0;
    /**
     * Total subscriber count taken from the page-0 response; it is 0 until then, and -1 is set
     * after an error.
     */
    int totalCount = 0;
    long serverChannelId = 0;
    long serverKastId = 0;
    boolean showLocation = false;

    /**
     * A new search restarts at page 0, clears what an error set, and passes null items with the new
     * text to the adapter. An empty search text after a search reloads the whole list; otherwise it
     * sends no request.
     */
    void onSearchClicked(View v) {
        String text = ((EditText) findViewById(R.id.search_txt)).getText().toString();
        if (text.isEmpty() == false || searchText.isEmpty() == false) {
            staleRequest = loading && totalCount != -1;
            pageNo = 0;
            totalCount = 0;
            loading = staleRequest;
            searchText = text;
            adapter.appendItems(null, searchText);
            TextView tv = (TextView) this.findViewById(R.id.emptyText);
            tv.setText(R.string.no_content_search_result_cabinet);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            listView.setOnScrollListener(scrollListener);
            if (!staleRequest) {
                loadNextPage();
            }
        }
    }

    private boolean dropStaleResponse() {
        if (!staleRequest) {
            return false;
        }
        staleRequest = false;
        loading = false;
        loadNextPage();
        return true;
    }

    // Webservice call back methods
    @Override
    public void onProgress(String tag, long read, long total) {
    }

    @Override
    public void onResult(String tag, JSONObject respObject, String requestMessageKey) {
        if (dropStaleResponse()) {
            return;
        }
        // Only the response for page 0 sets totalCount; later pages keep it and just advance
        // pageNo before appending their items.
        if (respObject.optInt("status") == 1) {
            if (pageNo == 0) {
                totalCount = respObject.optInt("total", 0);
            }

            pageNo++;
            contacts = Contact.parseList(respObject.optJSONArray("Data"));
            adapter.appendItems(contacts, searchText);

            loading = false;
        } else {
            // On a failed status, the server's status_text replaces the empty-view message and the
            // progress indicator is hidden.
            String result = respObject.optString("status_text");
            TextView tv = (TextView) this.findViewById(R.id.emptyText);
            tv.setText(result);
            this.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
            this.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            // Setting totalCount to -1 and loading to true makes loadNextPage do nothing until a
            // new search.
            totalCount = -1;
            loading = true;
        }
    }

    @Override
    public void onError(String tag, int statuscode, String result, String errordetail) {
        if (dropStaleResponse()) {
            return;
        }
        TextView tv = (TextView) this.findViewById(R.id.emptyText);
        tv.setText(result);
        this.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
        this.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        totalCount = -1;
        loading = true;
    }

    void loadNextPage() {
        if (loading == false) {
            // Stops once the fetched pages pass the total and removes the scroll listener so
            // scrolling makes no more calls. Example: a total of 25 fetches pages 0, 1 and 2,
            // after which pageNo is 3 and 30 > 25 ends paging. Before page 0 has returned, this
            // check never blocks a request.
            if (pageNo > 0 && (pageNo * 10) > totalCount) {

                listView.setOnScrollListener(null);

            } else {
                this.findViewById(R.id.emptyText).setVisibility(View.GONE);
                this.findViewById(R.id.emptyProgress).setVisibility(View.VISIBLE);
                RequestParams param = new RequestParams();
                param.put("channelid", serverChannelId);
                // type is 0 when serverKastId is 0 and 1 otherwise, and the kast ID is sent either
                // way.
                param.put("type", serverKastId == 0 ? 0 : 1);
                param.put("kastid", serverKastId);

                param.put("deviceid", LKApp.instance.session.deviceId);
                param.put("limit", 10);
                param.put("pageno", pageNo);
                param.put("searchtext", searchText);

                new HttpRequest(SubscriberListActivity.this, param,
                        LKApp.instance.session.urlSearch, this).execute();
                // Marks a request as in flight; onResult clears the flag only on success.
                loading = true;
            }
        }
    }

    void setupSearch() {
        ((EditText) findViewById(R.id.search_txt)).setText("");
        ((EditText) findViewById(R.id.search_txt)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchClicked(v);
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked(v);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriber_list);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");

        }
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);

        TextView title = findViewById(R.id.a_h_toolbar_title);
        title.setText(getString(R.string.channel_subsr));

        serverChannelId = getIntent().getLongExtra("serverChannelID", 0);
        serverKastId = getIntent().getLongExtra("serverKastID", 0);
        showLocation = getIntent().getBooleanExtra("showlocation", false);

        adapter = new ContactListAdapter(this, null, showLocation, serverChannelId);
        listView = findViewById(R.id.contentList);
        listView.setEmptyView(findViewById(R.id.empty));
        sideSelector = findViewById(R.id.side_selector);
        dataStore = new LocalDataStore(LKApp.instance);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
            }

        });
        listView.setOnScrollListener(scrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Fires when the last visible row is within one of the end. For example, with 10
                // rows, first visible 5 and 4 visible, 9 >= 9 asks for the next page.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount - 1) && !loading)
                    loadNextPage();

            }
        });

        adapter.notifyDataSetChanged();
        // Requests page 0 with an empty search text as soon as the screen opens.
        loadNextPage();
        setupSearch();
    }

    @Override
    protected void onDestroy() {
        // Empties and drops the shared static SearchResultHolder.items when this screen is
        // destroyed, so its contents do not outlive it.
        if (SearchResultHolder.items != null) {
            SearchResultHolder.items.clear();
        }
        SearchResultHolder.items = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts like back, and the superclass call below still runs afterwards.
                onBackPressed();

                break;

        }
        return super.onOptionsItemSelected(item);
    }
}
