/*
 * Runs a channel search screen that shows either a tabbed pager of channel groups or a flat result
 * list, and switches between them with setChannelListVisible. onCreate sets up the toolbar, the
 * category drawer, the clear and search controls and the result adapter, then starts either the
 * initial gallery or list search or a special-channel task. Loader callbacks land in the three
 * listener methods: onContactsLoaded and onGroupsLoaded install pager adapters and leave the list,
 * while onMessagesLoaded fills resultAdapter only while the list is showing. progressTask holds
 * the one pending special-channel task, and it is cancelled before it is replaced, in search, when
 * state is saved and on destroy. selectedCategoryId is set from the drawer and passed to search
 * and to drawer-triggered loads.
 */
package com.telbeto.veritak.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.AllChannelsPagerAdapter;
import com.telbeto.veritak.adapters.ChannelTabsPagerAdapter;
import com.telbeto.veritak.adapters.DrawerCategoryAdapter;
import com.telbeto.veritak.adapters.SearchResultAdapter;
import com.telbeto.veritak.callbacks.ContactsListener;
import com.telbeto.veritak.callbacks.GroupsListener;
import com.telbeto.veritak.callbacks.MessagesListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.LKStorage;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.Category;
import com.telbeto.veritak.models.ContactDetails;
import com.telbeto.veritak.models.Triad;
import com.telbeto.veritak.utils.ChannelLoader;
import com.telbeto.veritak.utils.ChannelSearchLoader;
import com.telbeto.veritak.utils.ChannelSearcher;
import com.telbeto.veritak.views.SlidingTabLayout;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class SearchActivity extends ReceiverBaseActivity implements ContactsListener, GroupsListener, MessagesListener {
    /**
     * Set back to null in onGroupsLoaded. It is cancelled before any replacement, so a non-null
     * value means a task whose group results have not arrived yet.
     */
    private ChannelSearcher progressTask = null;
    public SearchActivity.SearchTextWatcher textWatcher;
    public Typeface iconTypeface;
    /**
     * Session shared across the app, used here for network checks, toasts and the status bar
     * color.
     */
    public DeviceRegistrationRequest appSettings = LKApp.instance.session;
    ChannelTabsPagerAdapter channelPagerAdapter;
    AllChannelsPagerAdapter searchPagerAdapter;
    ViewPager viewPager;
    public SlidingTabLayout slidingTabs;
    public ListView channelList;
    public SearchResultAdapter resultAdapter;
    public AsyncTask searchTask = null;
    /**
     * 0 means no category filter, and the drawer's "-All-" entry also carries id 0.
     */
    public int selectedCategoryId = 0;
    /**
     * Written only by setChannelListVisible. The callbacks read it to decide whether to switch
     * views or drop their results.
     */
    public boolean showingChannelList = false;
    /**
     * Holds the trimmed text of the latest accepted search, which the not-found toast echoes.
     */
    public String lastQuery = "";
    /**
     * Lets the anonymous listeners pass this activity as both the context and the callback target.
     */
    public SearchActivity activity = this;

    /**
     * Installs the toolbar as the action bar with no title and an up arrow. It then applies the
     * shared style with code 4 to the search button, the clear button and the search text.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_search_toolbar);
        this.setSupportActionBar(toolbar);
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        this.getSupportActionBar().setElevation(0);
        this.getSupportActionBar().setTitle("");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        DeviceRegistrationRequest.applyStyle(this.findViewById(R.id.asc_serchbutton), 4);
        DeviceRegistrationRequest.applyStyle(this.findViewById(R.id.asc_clearbutton), 4);
        DeviceRegistrationRequest.applyStyle(this.findViewById(R.id.asc_searchText), 4);
    }

    /**
     * Cancels any pending special-channel task first, so its later group callback can't swap the
     * pager back over fresh results. The query is trimmed, so "  news " is searched and echoed as
     * "news". Nothing happens unless appTheme is 2 or a connection check passes.
     */
    public void search(String query) {
        if(this.progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }

        String trimmedQuery = query.trim();
        // appTheme 2 skips the network check, so in that mode a search starts even when
        // ensureNetwork would fail.
        if(ServerConfig.appTheme == 2 || this.appSettings.ensureNetwork()) {
            this.lastQuery = trimmedQuery;
            this.setChannelListVisible(true);
            this.findViewById(R.id.asc_progress).setVisibility(View.VISIBLE);
            // The old rows are cleared and redrawn before the loader starts, so stale results
            // don't show under the progress bar.
            this.resultAdapter.items.clear();
            this.resultAdapter.notifyDataSetChanged();
            this.resultAdapter.query = trimmedQuery;
            // The adapter's viewMode receives the category id, not a separate mode value.
            this.resultAdapter.viewMode = this.selectedCategoryId;
            (new ChannelSearchLoader()).startSearch(0, this.findViewById(R.id.asc_progress), trimmedQuery, this.selectedCategoryId, this, null);
        }

    }

    /**
     * Builds an all-channels pager from the loaded list, attaches the tabs and opens tab index 1
     * with a smooth scroll. If the result list was showing, it switches back to the pager.
     */
    @Override
    public void onContactsLoaded(ArrayList<Triad> result) {
        this.searchPagerAdapter = new AllChannelsPagerAdapter(this.getSupportFragmentManager(), this, result);
        this.viewPager = (ViewPager)this.findViewById(R.id.asc_otherspchannelpager);
        this.viewPager.setAdapter(this.searchPagerAdapter);
        this.slidingTabs = (SlidingTabLayout)this.findViewById(R.id.asc_sliding_tabs);
        this.slidingTabs.setDistributeEvenly(true);
        // Only this one app code gets the custom tab layout here. Other codes keep the tab
        // layout's default tab views.
        if(LKApp.instance.session.appCode.equals("LIMEKAST")) {
            this.slidingTabs.setCustomTabView(R.layout.searchtab, R.id.st_title);
        }

        this.slidingTabs.setViewPager(this.viewPager);
        this.searchPagerAdapter.notifyDataSetChanged();
        this.viewPager.setCurrentItem(1, true);
        if(this.showingChannelList) {
            this.setChannelListVisible(false);
        }

    }

    /**
     * Builds a five-list group pager filtered by the current category, always with the custom tab
     * layout, and opens tab index 1. It then clears progressTask, so later cancel calls skip a
     * task that has already delivered.
     */
    @Override
    public void onGroupsLoaded(ArrayList<Triad> popularGroups, ArrayList<Triad> nearbyGroups, ArrayList<Triad> invitedGroups, ArrayList<Triad> recentGroups, ArrayList<Triad> featuredGroups) {
        this.channelPagerAdapter = new ChannelTabsPagerAdapter(this.getSupportFragmentManager(), this, popularGroups, nearbyGroups, invitedGroups, recentGroups, featuredGroups, this.selectedCategoryId);
        this.viewPager = (ViewPager)this.findViewById(R.id.asc_otherspchannelpager);
        this.viewPager.setAdapter(this.channelPagerAdapter);
        this.slidingTabs = (SlidingTabLayout)this.findViewById(R.id.asc_sliding_tabs);
        this.slidingTabs.setDistributeEvenly(true);
        this.slidingTabs.setCustomTabView(R.layout.searchtab, R.id.st_title);
        this.slidingTabs.setViewPager(this.viewPager);
        this.channelPagerAdapter.notifyDataSetChanged();
        this.viewPager.setCurrentItem(1, true);
        if(this.showingChannelList) {
            this.setChannelListVisible(false);
        }

        this.progressTask = null;
    }

    /**
     * Fills the result list from search results. It returns early when the pager is showing, for
     * example when the box was emptied before the results arrived.
     */
    @Override
    public void onMessagesLoaded(ArrayList<ContactDetails> result) {
        if(!this.showingChannelList) {
            return;
        }

        // Any exception while hiding the keyboard or updating the list is swallowed, and the list
        // keeps whatever state it reached.
        try {
            // The keyboard is hidden only when some view has focus, because the window token comes
            // from that view.
            View focusedView = this.getCurrentFocus();
            if(focusedView != null) {
                InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }

            // Null and empty results are treated alike: the list is cleared and a not-found toast
            // names the query, for example "- 'news'".
            if(result != null && result.size() > 0) {
                this.resultAdapter.items.clear();
                this.resultAdapter.items.addAll(result);
            } else {
                this.resultAdapter.items.clear();
                this.appSettings.showToast(this.getString(R.string.toast_chnlnotfound) + "- \'" + this.lastQuery + "\'", Toast.LENGTH_SHORT);
            }

            this.resultAdapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }

    }

    /**
     * Switches between the result list and the pager. Showing the list hides the tabs, and hiding
     * the list restores the pager and the tabs.
     */
    public void setChannelListVisible(boolean visible) {
        if(visible) {
            this.showingChannelList = true;
            this.findViewById(R.id.asc_otherspchannelpager).setVisibility(View.GONE);
            this.findViewById(R.id.asc_sliding_tabs).setVisibility(View.GONE);
            this.findViewById(R.id.asc_chnlList).setVisibility(View.VISIBLE);
        } else {
            this.showingChannelList = false;
            this.findViewById(R.id.asc_otherspchannelpager).setVisibility(View.VISIBLE);
            this.findViewById(R.id.asc_sliding_tabs).setVisibility(View.VISIBLE);
            this.findViewById(R.id.asc_chnlList).setVisibility(View.GONE);
        }

    }

    /**
     * Setting the text to "" fires the watcher, which empties the list and shows the pager. In
     * gallery-is-list mode the empty search that follows turns the list back on and refills it.
     */
    public void setupClearButton() {
        this.findViewById(R.id.asc_clearbutton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((TextView)SearchActivity.this.findViewById(R.id.asc_searchText)).setText("");
                if(SearchActivity.this.getString(R.string.config_gallery_is_list).equals("1")) {
                    SearchActivity.this.search("");
                }

            }
        });
    }

    /**
     * The drawer button shows only when the local store has categories and show_category is "1".
     * Otherwise the drawer is locked closed, so it can't be swiped open either.
     */
    public void setupDrawerButton() {
        ((Button)this.findViewById(R.id.asc_drawerbutton)).setTypeface(this.iconTypeface);
        if((new LocalDataStore(this)).hasCategories() && this.getString(R.string.show_category).equals("1")) {
            ((Button)this.findViewById(R.id.asc_drawerbutton)).setVisibility(View.VISIBLE);
            this.setupCategoryDrawer();
        } else {
            ((Button)this.findViewById(R.id.asc_drawerbutton)).setVisibility(View.GONE);
            ((DrawerLayout)this.findViewById(R.id.cat_drawer)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

    }

    /**
     * Builds the category drawer from local database rows. A pick updates the category icon,
     * reruns the search or reloads channels for that category, then closes the drawer.
     */
    public void setupCategoryDrawer() {
        final IconTextView caticon = (IconTextView)this.findViewById(R.id.asc_caticon);
        caticon.setTypeface(this.iconTypeface);

        final ImageView caticonImage = (ImageView)this.findViewById(R.id.asc_caticonimage);
        final ListView drawerList = (ListView)this.findViewById(R.id.asc_drawerlist);
        // The header takes list position 0. The list then reports id -1 for it, which the click
        // handler skips, and getItem on the parent's adapter accounts for the offset.
        drawerList.addHeaderView(this.getLayoutInflater().inflate(R.layout.drawer_header, null, false));

        LocalDataStore ldb = new LocalDataStore(this);
        Cursor cursor = ldb.getCategories();
        ArrayList<Category> categories = new ArrayList<>();
        // With no rows, no "-All-" entry is added and the drawer holds only the header.
        if(cursor.getCount() > 0) {
            // Reads each row's columns by name, moving forward until the cursor passes the last
            // row.
            cursor.moveToFirst();
            do {
                int _id = cursor.getInt(cursor.getColumnIndex("ServerCatID"));
                String name = cursor.getString(cursor.getColumnIndex("ChannelCategory"));
                String iconText = cursor.getString(cursor.getColumnIndex("IconText"));
                String iconColor = cursor.getString(cursor.getColumnIndex("IconColor"));
                int isIconUrl = cursor.getInt(cursor.getColumnIndex("IsIconURL"));
                categories.add(new Category(_id, name, iconText, iconColor, isIconUrl));
                cursor.moveToNext();
            } while(!cursor.isAfterLast());
            // Entry that shows channels of every category
            categories.add(0, new Category(0, "-All-", "", "#ff9badd1", 0));
        }

        cursor.close();
        drawerList.setAdapter(new DrawerCategoryAdapter(this, categories));
        drawerList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // -1 is the header's id, so taps on the header do nothing.
                if(id != -1L) {
                    try {
                        Category item = (Category)parent.getAdapter().getItem(position);
                        SearchActivity.this.selectedCategoryId = item.id;
                        // With isIconUrl 1, iconText is an image address loaded with Glide.
                        // Otherwise it is an icon name wrapped in braces, so "star" becomes
                        // "{star}", and iconColor gives its color. An item id of 0 leaves both
                        // icons hidden.
                        if(item.isIconUrl == 1) {
                            caticon.setVisibility(View.GONE);
                            caticonImage.setVisibility(View.GONE);
                            if(id != 0L) {
                                Glide.with(SearchActivity.this.activity).load(item.iconText).into(caticonImage);
                                caticonImage.setVisibility(View.VISIBLE);
                            } else {
                                caticonImage.setVisibility(View.GONE);
                            }
                        } else {
                            caticonImage.setVisibility(View.GONE);
                            caticon.setVisibility(View.GONE);
                            if(id != 0L && !item.iconText.isEmpty()) {
                                caticon.setText("{" + item.iconText + "}");
                                // An iconColor that Color.parseColor can't read throws here. The
                                // catch then skips the rerun and leaves the drawer open.
                                caticon.setTextColor(Color.parseColor(item.iconColor));
                                caticon.setVisibility(View.VISIBLE);
                            } else {
                                caticon.setVisibility(View.GONE);
                            }
                        }

                        // Choosing a category reruns the current non-blank search with it. With an
                        // empty box, appTheme 2 reloads the tabbed groups for the category, and
                        // other modes start a fresh special-channel task.
                        if(!((TextView)SearchActivity.this.findViewById(R.id.asc_searchText)).getText().toString().trim().isEmpty()) {
                            SearchActivity.this.search(((TextView)SearchActivity.this.findViewById(R.id.asc_searchText)).getText().toString().trim());
                        } else if(ServerConfig.appTheme == 2) {
                            ChannelLoader loader = new ChannelLoader();
                            loader.load(0, SearchActivity.this.findViewById(R.id.asc_progressspecial), SearchActivity.this.activity, SearchActivity.this.activity, SearchActivity.this.selectedCategoryId);
                        } else {
                            // The pending task is cancelled first so its results can't replace
                            // those of the new category task.
                            if(SearchActivity.this.progressTask != null) {
                                SearchActivity.this.progressTask.cancel();
                                SearchActivity.this.progressTask = null;
                            }

                            SearchActivity.this.progressTask = new ChannelSearcher();
                            SearchActivity.this.progressTask.start(0, 0, SearchActivity.this.findViewById(R.id.asc_progressspecial), SearchActivity.this.activity, SearchActivity.this.selectedCategoryId);
                        }

                        DrawerLayout drawerLayout = (DrawerLayout)SearchActivity.this.findViewById(R.id.cat_drawer);
                        drawerLayout.closeDrawers();
                    } catch (Exception ignored) {
                    }

                }
            }
        });
        ((Button)this.findViewById(R.id.asc_drawerbutton)).setOnClickListener(new OnClickListener() {
            // Toggles the drawer: it closes if open and opens if closed.
            public void onClick(View v) {
                DrawerLayout drawerLayout = (DrawerLayout)SearchActivity.this.findViewById(R.id.cat_drawer);
                if(drawerLayout.isDrawerOpen(drawerList)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(drawerList);
                }

            }
        });
    }

    /**
     * Wires the text watcher, the keyboard search key, the search button and the result list. Both
     * search paths pass the raw text, and search trims it. The button ignores blank text in every
     * mode, while the key allows it in gallery-is-list mode.
     */
    public void setupSearchViews() {
        this.textWatcher = new SearchActivity.SearchTextWatcher(this);
        ((TextView)this.findViewById(R.id.asc_searchText)).addTextChangedListener(this.textWatcher);
        this.channelList = (ListView)this.findViewById(R.id.asc_chnlList);
        ((EditText)this.findViewById(R.id.asc_searchText)).setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key starts a search. A blank query is searched only in
                // gallery-is-list mode. Returning false lets the editor keep its default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH && (!((TextView)SearchActivity.this.findViewById(R.id.asc_searchText)).getText().toString().trim().isEmpty() || SearchActivity.this.getString(R.string.config_gallery_is_list).equals("1"))) {
                    SearchActivity.this.search(((TextView)SearchActivity.this.findViewById(R.id.asc_searchText)).getText().toString());
                }

                return false;
            }
        });
        this.findViewById(R.id.asc_serchbutton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!((TextView)SearchActivity.this.findViewById(R.id.asc_searchText)).getText().toString().trim().isEmpty()) {
                    SearchActivity.this.search(((TextView)SearchActivity.this.findViewById(R.id.asc_searchText)).getText().toString());
                }

            }
        });
        // search and the callbacks use resultAdapter, so this method must run before any search
        // starts, as onCreate arranges.
        this.resultAdapter = new SearchResultAdapter(this, new ArrayList(), true);
        this.channelList.setAdapter(this.resultAdapter);
        this.channelList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the subscription screen for the tapped channel with its id, position, the
                // whole result list and a "Search Result" tag. onActivityResult checks that tag
                // under request code 1.
                Intent myIntent = new Intent(view.getContext(), SubscribeActivity.class);
                myIntent.putExtra("serverChannelID", id);
                myIntent.putExtra("position", position);
                myIntent.putExtra("SearchArrayList", SearchActivity.this.resultAdapter.items);
                myIntent.putExtra("requestFrom", "Search Result");
                SearchActivity.this.startActivityForResult(myIntent, 1);
            }
        });
    }

    /**
     * A config_gallery_is_list of "0" loads the tabbed groups with no category. Any other value
     * runs an empty search that fills the list.
     */
    public void startInitialSearch() {
        if(this.getString(R.string.config_gallery_is_list).equals("0")) {
            ChannelLoader loader = new ChannelLoader();
            loader.load(0, this.findViewById(R.id.asc_progressspecial), this, this, 0);
        } else {
            this.search("");
        }

    }

    /**
     * Replaces any pending task with a fresh one for category 0, so only the newest task's results
     * rebuild the pager.
     */
    public void loadSpecialChannels() {
        if(this.progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }

        this.progressTask = new ChannelSearcher();
        this.progressTask.start(0, 0, this.findViewById(R.id.asc_progressspecial), this, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1) {
            // The result bundle maps each channel id, as a string, to 1 or 2. A 1 sets isSubscribed to 1,
            // a 2 sets it to 0, and an absent key reads as 0 and changes nothing. For example, key
            // "42" with value 2 sets item 42's isSubscribed to 0.
            String requestFrom = data.getStringExtra("requestFrom");
            if(requestFrom.equals("Search Result")) {
                Bundle extras = data.getExtras();
                if(extras.size() > 0) {
                    // Checks every current result item against the returned extras.
                    for(int i = 0; i <= this.resultAdapter.items.size() - 1; ++i) {
                        int value = extras.getInt(Long.toString(this.resultAdapter.items.get(i).id));
                        if(value == 1) {
                            this.resultAdapter.items.get(i).isSubscribed = 1;
                        } else if(value == 2) {
                            this.resultAdapter.items.get(i).isSubscribed = 0;
                        }
                    }

                    // The list is redrawn only when the result carried extras.
                    this.resultAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Each back press does one step: it closes an open drawer, else it empties a non-empty box,
     * else it leaves the screen. With the drawer open and "news" typed, three presses are needed
     * to exit.
     */
    @Override
    public void onBackPressed() {
        ListView drawerList = (ListView)this.findViewById(R.id.asc_drawerlist);
        DrawerLayout drawerLayout = (DrawerLayout)this.findViewById(R.id.cat_drawer);
        if(drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawers();
        } else if(!((TextView)this.findViewById(R.id.asc_searchText)).getText().toString().isEmpty()) {
            ((TextView)this.findViewById(R.id.asc_searchText)).setText("");
        } else {
            // Clears the static channel caches so the next visit loads fresh data. The receivers
            // are stopped only in appTheme 3.
            ChannelTabsPagerAdapter.popularChannels = null;
            ChannelTabsPagerAdapter.nearbyChannels = null;
            ChannelTabsPagerAdapter.recentChannels = null;
            ChannelTabsPagerAdapter.invitedChannels = null;
            ChannelTabsPagerAdapter.featuredChannels = null;
            AllChannelsPagerAdapter.allChannels = null;
            if(ServerConfig.appTheme == 3) {
                if(LKApp.instance.secondaryReceiver != null) {
                    LKApp.instance.secondaryReceiver.unregister();
                }

                if(LKApp.instance.primaryReceiver != null) {
                    LKApp.instance.primaryReceiver.unregister();
                }
            }

            // resultAdapter is dropped before finishing, so nothing here touches it after this
            // point.
            this.resultAdapter = null;
            System.gc();
            // When opened from the intro, settings are reloaded from the database before the
            // screen closes.
            if(this.getIntent().getBooleanExtra("isFromIntro", false)) {
                LKApp.instance.session.loadSettingsFromDb();
            }

            this.finish();
            super.onBackPressed();
        }

    }

    /**
     * setContentView must come before any findViewById. The typeface must be loaded before
     * setupDrawerButton uses it. setupSearchViews must run before the initial search, because
     * search needs resultAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search);
        this.iconTypeface = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");
        this.setupToolbar();
        // Calls completeStep with "H" only when the screen was opened from the intro.
        if(this.getIntent().getBooleanExtra("isFromIntro", false)) {
            (new LKStorage(this.activity)).completeStep("H");
        }

        this.setupDrawerButton();
        ((ProgressBar)this.findViewById(R.id.asc_progressspecial)).getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.darkblue), PorterDuff.Mode.SRC_IN);
        this.setupClearButton();
        this.setupSearchViews();
        // appTheme 2 starts with the configured gallery or list view. Other modes load special
        // channels with no category filter.
        if(ServerConfig.appTheme == 2) {
            this.startInitialSearch();
        } else {
            this.loadSpecialChannels();
        }

        this.appSettings.setStatusBarColorBlack(this);
        // The soft keyboard stays hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Cancels the pending special-channel task before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if(this.progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }

        super.onDestroy();
    }

    /**
     * Home runs the same stepwise back handling as the back key, then reaches the default branch.
     * action_settings is consumed, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
            default:
                return id == R.id.action_settings ? true : super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the network check on each resume and ignores its result.
        this.appSettings.ensureNetwork();
    }

    /**
     * Cancels the pending task when state is saved. Only the overload that takes a
     * PersistableBundle is overridden here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        if(this.progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }

        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Resets the screen when the search box becomes empty and shows the clear button whenever it
     * has text.
     */
    class SearchTextWatcher implements TextWatcher {
        SearchActivity activity;

        public SearchTextWatcher(SearchActivity activity) {
            this.activity = activity;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only length zero triggers the reset, so whitespace-only text counts as content and
            // keeps the clear button visible. The reset hides the progress bar, empties the list,
            // cancels searchTask if set and returns to the pager.
            if(s.length() < 1) {
                SearchActivity.this.findViewById(R.id.asc_progress).setVisibility(View.GONE);
                SearchActivity.this.resultAdapter.items.clear();
                SearchActivity.this.resultAdapter.query = s.toString();
                if(SearchActivity.this.searchTask != null) {
                    SearchActivity.this.searchTask.cancel(true);
                }

                SearchActivity.this.resultAdapter.notifyDataSetChanged();
                SearchActivity.this.setChannelListVisible(false);
                SearchActivity.this.findViewById(R.id.asc_clearbutton).setVisibility(View.GONE);
            } else {
                SearchActivity.this.findViewById(R.id.asc_clearbutton).setVisibility(View.VISIBLE);
            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    }
}
