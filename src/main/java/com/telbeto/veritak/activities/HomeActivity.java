/*
 * Main screen activity that swaps fragments in the ah_container view by a screen key and keeps the
 * toolbar, options menu, bottom tab bar, badges and shopping bag in step with the fragment shown.
 * Tab clicks, launch intent extras, activity results and pending updates all end in showScreen,
 * which resets per-channel state, fills it only for the channel inbox, and commits one fragment
 * transaction. The options menu is rebuilt from currentScreen each time it is invalidated. Delete
 * mode and search mode drive the inbox fragment by casting whatever fragment the container holds.
 * Broadcasts either refresh badges or set updatePending, and onResume then rebuilds the tabs and
 * the current screen.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.cache.SearchResultHolder;
import com.telbeto.veritak.callbacks.ResultListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.core.database.BaseConfig;
import com.telbeto.veritak.dialog.InviteDialog;
import com.telbeto.veritak.fragments.ChannelListFragment;
import com.telbeto.veritak.fragments.ChatThreadListFragment;
import com.telbeto.veritak.fragments.FormGalleryFragment;
import com.telbeto.veritak.fragments.KastInboxFragment;
import com.telbeto.veritak.fragments.KastInboxFragment2;
import com.telbeto.veritak.fragments.SubscribedChannelFragment;
import com.telbeto.veritak.models.Kast;
import com.telbeto.veritak.models.MediaItem;
import com.telbeto.veritak.models.Selection;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.telbeto.veritak.network.request.HttpRequest;
import com.telbeto.veritak.utils.ChannelSearchHandler;
import com.telbeto.veritak.utils.FormDownloadTask;
import com.joanzapata.iconify.widget.IconButton;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as the click listener for the five bottom tab views through onClick, and as a
 * ResultListener that hosted code can report keyed results to through onResult.
 */
public class HomeActivity extends ReceiverBaseActivity implements View.OnClickListener,ResultListener{

    /**
     * Screen key that showScreen, updateToolbarForScreen, onCreateOptionsMenu and onBackPressed
     * switch on. The keys in use are SubscribedChannel, MergeKast, KastInbox, FormGalleryFrag and
     * ChatTHreadList, spelled exactly so. An unknown key takes each switch's default branch.
     */
    public String currentScreen = "SubscribedChannel";
    /**
     * Holds this only between onResume and onPause, so updateReceiver can tell whether the screen
     * is in the foreground.
     */
    private HomeActivity resumedActivity;
    /**
     * True while the inbox selection bar is shown. It makes updateToolbarForScreen do nothing and
     * makes back leave delete mode instead of navigating.
     */
    public boolean deleteMode = false;
    /**
     * Read from the launch intent in onCreate. When true, the tab bar stays hidden, device
     * registration is skipped and back simply finishes the activity.
     */
    public boolean openInbox = false;
    public Activity activity;
    /**
     * The first back press on a top-level screen sets this and shows a toast, and a second press
     * while it is true finishes the activity. onResume clears it, so leaving and returning
     * restarts the two-press count.
     */
    private boolean exitPending = false;
    /**
     * Set by showScreen for FormGalleryFrag when a non-zero channel ID is given. It switches the
     * toolbar, menu, title click and back handling to their per-channel form.
     */
    public boolean hasChannel = false;

    /**
     * Details of the channel opened in the inbox. showScreen resets all of them on every call, and
     * only its KastInbox branch fills them, so on other screens they hold 0, empty or false. The
     * menu, share text, invite dialog, subscriber list and media deletion read them.
     */
    private long channelServerId = 0;
    private long channelId = 0;
    private String channelName = "";
    private String channelHandle = "";
    private int authorType = 0;
    private boolean subscriptionApproved = false;
    private int showSubscriberType = 0;

    Toolbar toolbar;
    /**
     * Static, so every instance shares it. It is set when an inbox or a channel form gallery is
     * shown and is not reset by showScreen, so it keeps the last channel opened. The title click
     * and the gallery menu item use it.
     */
    public static long currentChannelId;
    public View deleteBarView;
    Typeface iconTypeface;
    /**
     * Reloaded from LocalDataStore each time the menu shows the notification bell. The bell's
     * click reads its dataRef, so it reflects the last menu build.
     */
    Selection notificationData;
    /**
     * Picks the screen a tab shows: 2 gives the chat thread list, 3 the form gallery, and any
     * other value the channel list. It is set by onCreate from the intent and by tab clicks, and
     * onResume resets it to 0 when the bottom bar is off.
     */
    int channelType = 0;
    /**
     * Subtitle of the selected tab, kept so that backing out of a channel screen can restore it.
     */
    String tabTitle = "CHANNELS";

    /**
     * Set by updateReceiver and cleared by setupTabs after it re-clicks the current tab. While it
     * is true, each onResume rebuilds the menu and the screen.
     */
    public boolean updatePending = false;
    /**
     * Registered for LKAPP.UI.CHANGE in onCreate. It always flags updatePending. If the activity
     * is resumed it calls onResume directly so the rebuild happens at once; otherwise the next
     * real resume does it.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePending = true;
            if(resumedActivity != null){
                onResume();
            }
        }
    };


    /**
     * Installs the toolbar as the action bar and styles it and the header buttons through the
     * static DeviceRegistrationRequest helpers. It must run after setContentView, because every
     * view is looked up by ID.
     */
    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.a_h_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.logoblue);

        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintOverflowIcon(toolbar);

        DeviceRegistrationRequest.applyBoldSecondaryText(findViewById(R.id.a_h_toolbar_title));
        DeviceRegistrationRequest.applyBoldSecondaryText(findViewById(R.id.a_h_toolbar_sub_title));

        DeviceRegistrationRequest.applyAccentText(findViewById(R.id.ah_subscribe_icon));
        DeviceRegistrationRequest.applyAccentText(findViewById(R.id.channelNotification));
        DeviceRegistrationRequest.applyAccentText(findViewById(R.id.inb_search_icn));
        DeviceRegistrationRequest.applyAccentText(findViewById(R.id.ah_del_icon));
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.ah_cancel_button), 3);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.ah_del_button), 3);
    }

    /**
     * Moves the floating shopping bag. True gives a right margin of 0 and a bottom margin of 15;
     * false gives right 10 and bottom 200, in pixels as setMargins takes them. List screens and
     * the form gallery pass true; the inbox and chat list pass false.
     */
    private void setShoppingBagMargins(boolean showOnBottomRight){
        FrameLayout fl = (FrameLayout)findViewById(R.id.fl_shopping_bag);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fl.getLayoutParams();
        params.setMargins(0, 0, showOnBottomRight ? 0 : 10,showOnBottomRight ? 15 : 200); //left, top, right, bottom
        fl.setLayoutParams(params);
    }

    /**
     * Asks before deleting the open channel's media. It offers one option, checked at first, whose
     * state lives in deleteChatMedia. The flag is set to true before the dialog is built so it
     * matches that checked item every time. Unchecking sets it to false before Delete runs
     * deleteSelectedMedia.
     */
    void showDeleteMediaDialog(){
        deleteChatMedia = true;
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this,R.style.Base_Theme_AppCompat_Light_Dialog);
        alertDialogBuilder.setTitle(R.string.delete_media_confirm);

        String selectedNotificationTypes[] = new String[1];
        selectedNotificationTypes[0] = getString(R.string.delete_chat_media_confirm);

        final boolean checkedItems[] = {true};

        alertDialogBuilder.setMultiChoiceItems(selectedNotificationTypes, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                deleteChatMedia = b;
            }
        });

        alertDialogBuilder.setPositiveButton(getString(R.string.delete),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteSelectedMedia();
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

    }
    /**
     * Passed as the last argument of getMediaList; only the confirmation dialog above writes it.
     */
    boolean deleteChatMedia = true;
    /**
     * Loads the media for the channelId field, which is 0 outside the inbox, filtered by the given
     * type list and the chat flag. It copies the list into an array and hands that to deleteMedia.
     * A null list deletes nothing; an empty list still reaches deleteMedia as a zero-length array.
     */
    void deleteSelectedMedia(){
        ArrayList<MediaItem> mediaList = new LocalDataStore(this).getMediaList(channelId, "1,2,3,4,7,8,9", deleteChatMedia);
        if(mediaList != null){
            MediaItem mediaItems[] = new MediaItem[mediaList.size()];
            mediaItems = mediaList.toArray(mediaItems);
            new LocalDataStore(this).deleteMedia(mediaItems);
        }
    }

    /**
     * Runs for every fragment attached here, but only in a themed app with the bottom bar does it
     * change anything. In that mode, attaching the channel list sets the tab bar's visibility from
     * openInbox, and view lookup failures there are swallowed.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if(ServerConfig.appTheme != 0 && ServerConfig.showBottomBar != 0){
            //show the tab bar for the channel list unless the inbox was opened directly
            if(fragment instanceof SubscribedChannelFragment){
                try {
                    if (!openInbox) {
                        findViewById(R.id.tabBase).setVisibility(View.VISIBLE);
                        findViewById(R.id.bottom_bar_shadow).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        findViewById(R.id.tabBase).setVisibility(View.GONE);
                        findViewById(R.id.bottom_bar_shadow).setVisibility(View.GONE);

                    }
                }
                catch (Exception ex)
                {

                }
            }
                // These run on every attach in bar mode, not only for the channel list. All five
                // badges are hidden, then those whose tab has unread items are shown again.
                hideBadges();
                updateBadges();

        }
        super.onAttachFragment(fragment);
    }
    /**
     * Rearranges the toolbar for currentScreen and does nothing in delete mode, so the delete bar
     * is left alone. The parameter shadows the channelName field, so callers pass the name to
     * show. The subtitle is visible for any non-zero appTheme.
     */
    public void updateToolbarForScreen(String channelName){
        if(deleteMode == false) {
            toolbar = (Toolbar) findViewById(R.id.a_h_toolbar);
            setSupportActionBar(toolbar);
            TextView tView = (TextView) findViewById(R.id.a_h_toolbar_title);
            RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.title_layout);
            RelativeLayout.LayoutParams relParm = (RelativeLayout.LayoutParams) rLayout.getLayoutParams();
            if(ServerConfig.appTheme != 0) {
                findViewById(R.id.a_h_toolbar_sub_title).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.a_h_toolbar_sub_title).setVisibility(View.GONE);
            }
            // List screens show the logo and app name with a 33 px left title margin and no up
            // arrow. The inbox, and a form gallery tied to a channel, drop the margin, remove
            // elevation and show a tinted up arrow with the channel name.
            switch (this.currentScreen) {
                case "MergeKast":
                case "SubscribedChannel":
                case "ChatTHreadList":
                    toolbar.setLogo(R.drawable.logoblue);
                    tView.setText(LKApp.instance.session.appName);
                    relParm.setMargins(33, 0, 0, 0);
                    rLayout.setLayoutParams(relParm);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle("");
                        getSupportActionBar().setDisplayShowHomeEnabled(false);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                    break;
                case "KastInbox":
                    relParm.setMargins(0, 0, 0, 0);
                    rLayout.setLayoutParams(relParm);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setElevation(0);
                        getSupportActionBar().setTitle("");
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
                    }
                    tView.setVisibility(View.VISIBLE);
                    tView.setText(channelName);
                    break;
                case "FormGalleryFrag":
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle("");
                        if(hasChannel){
                            relParm.setMargins(0, 0, 0, 0);
                            rLayout.setLayoutParams(relParm);
                            getSupportActionBar().setElevation(0);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            getSupportActionBar().setDisplayShowHomeEnabled(true);
                            DeviceRegistrationRequest.tintNavigationIcon(toolbar);
                        }
                        else{
                            toolbar.setLogo(R.drawable.logoblue);
                            tView.setText(LKApp.instance.session.appName);
                            relParm.setMargins(33, 0, 0, 0);
                            rLayout.setLayoutParams(relParm);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            getSupportActionBar().setDisplayShowHomeEnabled(false);
                        }
                    }
                    tView.setVisibility(View.VISIBLE);
                    tView.setText(channelName);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResult(String result, Bundle message) {
        switch (result){
            case "SUBSCRIBEDCHANNELFRG.SHOW_HIDE_UNREADICON":
                break;
        }
    }

    /**
     * Builds and commits one fragment transaction for the given screen key. It adds to
     * ah_container when replace is false and replaces its content otherwise, and does nothing at
     * all when the layout has no ah_container. Before branching, it stores the key and resets
     * every per-channel field, so values from an earlier channel never carry into the next screen.
     */
    public void showScreen(String currentScreen,boolean replace,long channelID,String channelName,long channelServerID,String channelcategory){
        if (findViewById(R.id.ah_container) != null) {
            FragmentTransaction x = getSupportFragmentManager().beginTransaction();
            Bundle bd = new Bundle();
            this.currentScreen = currentScreen;
            channelServerId = 0;
            channelId = 0;
            this.channelName = "";
            channelHandle = "";
            authorType = 0;
            subscriptionApproved = false;
            showSubscriberType = 0;
            hasChannel = false;
            switch (currentScreen) {
                case "SubscribedChannel":
                case "MergeKast":
                // The default label shares this branch, so any unknown key shows a top-level list.
                // Themes 2 to 5 get ChannelListFragment. Other themes get the merged
                // KastInboxFragment2 when channelType is 0 or 1 and mergeBroadcast is 1, and
                // SubscribedChannelFragment otherwise. For example, appTheme 1 with channelType 1
                // and mergeBroadcast 1 gives KastInboxFragment2 with channel ID 0, an empty name
                // and server ID 0.
                default:
                    setShoppingBagMargins(true);
                    setupShoppingBag();
                    if (ServerConfig.appTheme != 0){
                        findViewById(R.id.a_h_toolbar_sub_title).setVisibility(View.VISIBLE);
                        setSubtitle(tabTitle);
                    }

                    // Only the themed bottom-bar mode shows the tab bar here; this branch never
                    // hides it, so a bar hidden earlier stays hidden when that mode is off.
                    if(ServerConfig.appTheme != 0 && ServerConfig.showBottomBar != 0) {
                        findViewById(R.id.tabBase).setVisibility(View.VISIBLE);
                        findViewById(R.id.bottom_bar_shadow).setVisibility(View.VISIBLE);
                    }

                    if (ServerConfig.appTheme != 2 && ServerConfig.appTheme != 3 &&
                            ServerConfig.appTheme != 4 && ServerConfig.appTheme != 5) {
                        if(((channelType == 1) || (channelType == 0)) && ServerConfig.mergeBroadcast == 1){
                            KastInboxFragment2 kastInboxFrag2 = new KastInboxFragment2();
                            bd.putLong("channelID", 0);
                            bd.putString("channelName", "");
                            bd.putLong("channelserverID", 0);
                            kastInboxFrag2.setArguments(bd);
                            if (replace) {
                                x.replace(R.id.ah_container, kastInboxFrag2);
                            } else {
                                x.add(R.id.ah_container, kastInboxFrag2);
                            }
                        }
                        else {
                            SubscribedChannelFragment subscribedChannelFrag = new SubscribedChannelFragment();
                            bd.putInt("channelType", channelType);
                            subscribedChannelFrag.setArguments(bd);
                            if (replace) {
                                x.replace(R.id.ah_container, subscribedChannelFrag);
                            } else {
                                x.add(R.id.ah_container, subscribedChannelFrag);
                            }
                        }
                    } else {
                        ChannelListFragment channelListFrag = new ChannelListFragment();
                        bd.putInt("channelType", channelType);
                        channelListFrag.setArguments(bd);
                        if (replace) {
                            x.replace(R.id.ah_container, channelListFrag);
                        } else {
                            x.add(R.id.ah_container, channelListFrag);
                        }
                    }

                    // Top-level transactions go on the back stack with a null name.
                    x.addToBackStack((String) null);
                    x.commit();
                    break;
                // Hides the tab bar, then loads the local channel row. If the row exists, server
                // ID, ID and name come from the arguments, while handle, author type, approval and
                // subscriber visibility come from the row, where SubscApprovalStatus 1 means
                // approved. If no row matches, the fields stay at their reset values, yet the
                // fragment is still created from the arguments.
                case "KastInbox":
                    setShoppingBagMargins(false);
                    findViewById(R.id.tabBase).setVisibility(View.GONE);
                    findViewById(R.id.bottom_bar_shadow).setVisibility(View.GONE);
                    Cursor channelData = new LocalDataStore(this).getChannel(channelID);
                    if(channelData.moveToFirst()){
                        this.channelServerId = channelServerID;
                        this.channelId = channelID;
                        this.channelName = channelName;
                        this.channelHandle = channelData.getString(channelData.getColumnIndex("ChannelHandle"));
                        this.authorType = channelData.getInt(channelData.getColumnIndex("AuthorType"));
                        this.subscriptionApproved = (channelData.getInt(channelData.getColumnIndex("SubscApprovalStatus")) == 1);
                        this.showSubscriberType = channelData.getInt(channelData.getColumnIndex("ShowSubscriberType"));
                    }
                    else{
                        this.channelServerId = 0;
                        this.channelId = 0;
                        this.channelName = "";
                        this.channelHandle = "";
                        this.authorType = 0;
                        this.subscriptionApproved = false;
                        this.showSubscriberType = 0;
                    }
                    // The cursor is closed before the toolbar update. The row is read through
                    // moveToFirst, so only the first match is used.
                    channelData.close();
                    updateToolbarForScreen(channelName);
                    // The static channel ID comes from the argument even when no row was found.
                    currentChannelId = channelID;
                    bd.putLong("channelID", channelID);
                    bd.putString("channelName", channelName);
                    bd.putString("channelDesc", channelcategory);
                    bd.putLong("channelserverID", channelServerID);
                    KastInboxFragment kastInboxFrag = new KastInboxFragment();
                    kastInboxFrag.setArguments(bd);

                    if (replace) {
                        x.replace(R.id.ah_container, kastInboxFrag);
                    } else {
                        x.add(R.id.ah_container, kastInboxFrag);
                    }

                    // The inbox transaction is named SubscribedChannel on the back stack, while
                    // every other screen uses null.
                    x.addToBackStack("SubscribedChannel");
                    x.commit();
                    break;

                // A non-zero channel ID makes this a per-channel gallery: the tab bar is hidden,
                // the channel toolbar is used and currentChannelId is set. With 0 it is a
                // tab-level screen that keeps the bar. Either way, the four channel arguments are
                // passed to the fragment.
                case "FormGalleryFrag":
                    setShoppingBagMargins(true);
                    if(channelID != 0) {
                        hasChannel = true;
                        findViewById(R.id.tabBase).setVisibility(View.GONE);
                        findViewById(R.id.bottom_bar_shadow).setVisibility(View.GONE);
                        updateToolbarForScreen(channelName);
                        currentChannelId = channelID;
                    }
                    else{
                        hasChannel = false;
                    }
                    bd.putLong("channelID", channelID);
                    bd.putString("channelName", channelName);
                    bd.putString("channelDesc", channelcategory);
                    bd.putLong("channelserverID", channelServerID);
                    FormGalleryFragment formGalleryFrag = new FormGalleryFragment();
                    formGalleryFrag.setArguments(bd);
                    if (replace) {
                        x.replace(R.id.ah_container, formGalleryFrag);
                    } else {
                        x.add(R.id.ah_container, formGalleryFrag);
                    }

                    x.addToBackStack((String) null);
                    x.commit();
                    break;
                // Unlike the list branch, this one leaves the subtitle text as it is and only
                // makes it visible for themed apps.
                case "ChatTHreadList":
                    setShoppingBagMargins(false);
                    if (ServerConfig.appTheme != 0){
                        findViewById(R.id.a_h_toolbar_sub_title).setVisibility(View.VISIBLE);
                    }

                    ChatThreadListFragment chatThreadListFragment = new ChatThreadListFragment();
                    bd.putInt("channelType", channelType);
                    chatThreadListFragment.setArguments(bd);
                    if (replace) {
                        x.replace(R.id.ah_container, chatThreadListFragment);
                    } else {
                        x.add(R.id.ah_container, chatThreadListFragment);
                    }
                    x.addToBackStack((String) null);
                    x.commit();
                    break;
            }
        }
    }

    void setSubtitle(String title) {
        TextView subTitle = (TextView) findViewById(R.id.a_h_toolbar_sub_title);
        subTitle.setText(title);
    }

    /**
     * Swaps the search button's glyph between clear and search and returns its argument unchanged,
     * so a caller can pass a toggle result straight through.
     */
    public boolean setSearchMode(boolean enabled) {
        if (enabled) {
            ((IconButton) findViewById(R.id.inb_search_icn)).setText(R.string.clear_icn);
        } else {
            ((IconButton) findViewById(R.id.inb_search_icn)).setText(R.string.search_icn);
        }
        return enabled;
    }

    /**
     * Handles taps on the five bottom tabs. Tab n reads ServerConfig.tabs entry n minus 1 for its
     * title and channelType, so any tab that can be tapped needs a matching entry. For example, if
     * entry 2 has channelType 3, tapping tab3 makes that entry's text the subtitle and opens
     * FormGalleryFrag with no channel.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tab1:
                tabTitle = ServerConfig.tabs.get(0).text;
                setSubtitle(ServerConfig.tabs.get(0).text);
                channelType = ServerConfig.tabs.get(0).channelType;
                break;
            case R.id.tab2:
                tabTitle = ServerConfig.tabs.get(1).text;
                setSubtitle(ServerConfig.tabs.get(1).text);
                channelType = ServerConfig.tabs.get(1).channelType;
                break;
            case R.id.tab3:
                tabTitle = ServerConfig.tabs.get(2).text;
                setSubtitle(ServerConfig.tabs.get(2).text);
                channelType = ServerConfig.tabs.get(2).channelType;
                break;
            case R.id.tab4:
                tabTitle = ServerConfig.tabs.get(3).text;
                setSubtitle(ServerConfig.tabs.get(3).text);
                channelType = ServerConfig.tabs.get(3).channelType;
                break;
            case R.id.tab5:
                tabTitle = ServerConfig.tabs.get(4).text;
                setSubtitle(ServerConfig.tabs.get(4).text);
                channelType = ServerConfig.tabs.get(4).channelType;
                break;
        }

        // clearTabSelection re-enables every tab first. The tapped tab is then marked selected and
        // made unclickable, so tapping it again does nothing until another tab is picked.
        clearTabSelection();
        v.setSelected(true);
        v.setClickable(false);
        switch (channelType) {
            case 2:
                showScreen("ChatTHreadList",true,0,"",0,"");
                break;
            case 3:
                showScreen("FormGalleryFrag",true,0,"",0,"");
                break;
            default:
                showScreen("SubscribedChannel",true,0,"",0,"");
                break;
        }
    }

    /**
     * Builds the screen once: layout, toolbar and header title; then the first channelType and
     * screen from the intent; then the service, listeners, receivers, tabs and notices. Screens
     * are created only when savedInstanceState is null. After a recreation, the fragment manager
     * restores the fragments and the update check is skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ((LKApp) getApplicationContext()).cancelNotifications();
        if (LKApp.isStarting) {
            LKApp.isStarting = false;
        }
        activity = this;
        // The icon font is used by the subscribe, delete and search buttons, so it must be loaded
        // before their setup calls below.
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        setupToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        TextView tView = (TextView) findViewById(R.id.a_h_toolbar_title);
        tView.setText(LKApp.instance.session.appName);
        Intent i = getIntent();
        boolean replace = false;
        // The intent's ChannelType counts only with a themed app and the bottom bar. 1 or 2 map to
        // 1, 4 or 5 map to 2, and any other non-zero value is used as is, so 3 stays 3. A non-zero
        // extra also sets replace for the list screen. A missing or zero extra gives 1 with
        // replace left false. Without the bar, channelType stays 0.
        if(ServerConfig.appTheme != 0 && ServerConfig.showBottomBar != 0) {
            if (i.getIntExtra("ChannelType", 0) != 0) {
                replace = true;
                switch (i.getIntExtra("ChannelType", 0)) {
                    case 1:
                    case 2:
                        channelType = 1;
                        break;
                    case 4:
                    case 5:
                        channelType = 2;
                        break;
                    default:
                        channelType = i.getIntExtra("ChannelType", 0);
                        break;
                }
            } else {
                channelType = 1;
            }
        }
        // Read before the first screen is built, because onAttachFragment checks it while the
        // channel list attaches.
        openInbox = i.getBooleanExtra("openInbox",false);
        if (savedInstanceState == null) {
            // For the inbox, the channel list is added first and then replaced by the inbox, so
            // two transactions are stacked and back can pop to the list. FormGalleryFrag opens the
            // gallery directly with the intent's channel values; any other value shows the list.
            if(i.getStringExtra("FragmentToPlace").equals("KastInbox")){
                showScreen("SubscribedChannel",false,0,"",0,"");
                showScreen("KastInbox",true,i.getLongExtra("channelID", 0), i.getStringExtra("channelName"),i.getLongExtra("channelServerID", 0),i.getStringExtra("channelDesc"));
            }
            else if(i.getStringExtra("FragmentToPlace").equals("FormGalleryFrag")){
                showScreen("FormGalleryFrag",false,i.getLongExtra("channelID", 0), i.getStringExtra("channelName"),i.getLongExtra("channelServerID", 0),i.getStringExtra("channelDesc"));
            }
            else{
                showScreen("SubscribedChannel",replace,0,"",0,"");
            }

            // The remote update check runs once per fresh creation.
            checkForUpdate();
        }

        // While the service is reconnecting it is not started. Instead, an LKLostInternet
        // broadcast with From set to ErrorOnConnection is sent.
        if(!LimeKastService.isReconnecting){
            LKApp.instance.session.startServiceIfStopped();
        }else{
            Intent mintent = new Intent();
            mintent.setAction("LKLostInternet");
            mintent.putExtra("From", "ErrorOnConnection");
            LKApp.instance.sendBroadcastCompat(mintent, false);
        }
        // Each setup call looks up its own view by ID and binds its click or check listener, so
        // they must follow setContentView and the font load.
        setupChannelTitleClick();
        setupSelectAllCheckbox();
        setupCancelButton();
        setupDeleteButton();
        setupDeleteIcon();
        setupSubscribeButtons();

        ChannelSearchHandler channelSearchHandler = new ChannelSearchHandler(this);
        channelSearchHandler.searchChannel();

        LKApp.instance.session.setStatusBarColorBlack(this);
        // deleteReceiver listens to three app-wide actions and to the local LK.UPDATE.BADGE
        // broadcast; updateReceiver listens to LKAPP.UI.CHANGE. onDestroy unregisters each of
        // them.
        registerReceiver(deleteReceiver, new IntentFilter("KAST.CHAT.NEWMSG"));
        registerReceiver(deleteReceiver,new IntentFilter("DELETE_REQUEST"));
        registerReceiver(deleteReceiver,new IntentFilter("NewMsg"));
        registerReceiver(updateReceiver,new IntentFilter("LKAPP.UI.CHANGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteReceiver,new IntentFilter("LK.UPDATE.BADGE"));
        // Drops any cached search results: the list is emptied, then the static reference is set
        // to null.
        if(SearchResultHolder.items != null)
        {
            SearchResultHolder.items.clear();
        }
        SearchResultHolder.items = null;
        hideBadges();
        // Tabs are built only in bar mode. setupTabs also clicks the tab matching channelType,
        // which shows that tab's screen again through onClick.
        if(ServerConfig.appTheme != 0 && ServerConfig.showBottomBar != 0) {
            setupTabs();
        }

        // When sendMessages is 0, a long toast shows deviceBlockInfo, or the
        // access_denied_send_xmpp string when deviceBlockInfo is empty.
        if(LKApp.instance.session.sendMessages == 0){
            if(LKApp.instance.session.deviceBlockInfo.isEmpty()){
                LKApp.instance.session.showToast(getString(R.string.access_denied_send_xmpp),Toast.LENGTH_LONG);
            }
            else{
                LKApp.instance.session.showToast(LKApp.instance.session.deviceBlockInfo,Toast.LENGTH_LONG);
            }
        }

        // Registration is attempted only when the network is up, the inbox was not opened directly
        // and the local store reports registration pending; registerDevice gets a null argument.
        if(LKApp.instance.session.isNetworkConnected() && !openInbox &&  new LocalDataStore(activity).isRegistrationPending()){
            DeviceRegistrationRequest deviceRegistrationRequest = new DeviceRegistrationRequest(this);
            deviceRegistrationRequest.registerDevice(null);
        }
    }
    /**
     * A DELETE_REQUEST with type 3 clears app data and finishes; the type is taken as 1 when the
     * extra is absent. Every other delivery refreshes the tab badges in bar mode and invalidates
     * the menu, so the notification count is recomputed.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("DELETE_REQUEST") && intent.getIntExtra("type",1) == 3){
                LKApp.instance.clearAppData();
                finish();
            }
            else{
                if(ServerConfig.appTheme != 0 && ServerConfig.showBottomBar != 0) {
                    hideBadges();
                    updateBadges();
                }
                invalidateOptionsMenu();
            }
        }
    };
    /**
     * Inflates the menu, then shows or hides menu items and toolbar header views by currentScreen.
     * The header buttons therefore follow each screen change only after the menu is rebuilt. It
     * ends by rebinding the search button through showSearchIcon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // The inbox shows only the delete and search header buttons and hides the general actions.
        // The share item stays only when config_enablechannelshare is "1".
        switch (currentScreen) {
            case "KastInbox":
                menu.findItem(R.id.m_ah_action_subscribe).setVisible(false);
                findViewById(R.id.ah_subscribe_icon).setVisibility(View.GONE);
                findViewById(R.id.notifiacatopn_container).setVisibility(View.GONE);
                menu.findItem(R.id.m_ah_action_settings).setVisible(false);
                menu.findItem(R.id.m_ah_action_newkast).setVisible(false);
                menu.findItem(R.id.m_ah_action_bm).setVisible(false);

                menu.findItem(R.id.m_ah_action_kast).setVisible(false);
                menu.findItem(R.id.m_ah_action_delete).setVisible(false);
                findViewById(R.id.ah_del_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.inb_search_icn).setVisibility(View.VISIBLE);

                //Share Channel Config
                if(!getString(R.string.config_enablechannelshare).equals("1")){
                    menu.findItem(R.id.menu_item_share).setVisible(false);
                }

                //Hide Menu items if the user is not subscribed
                if(subscriptionApproved){
                    if(authorType != 1){
                        menu.findItem(R.id.menu_item_invite).setEnabled(false);
                    }
                    menu.findItem(R.id.menu_item_subscriber_list).setEnabled(false);
                    if(showSubscriberType == 1){
                        menu.findItem(R.id.menu_item_subscriber_list).setEnabled(true);
                    }
                    else if(showSubscriberType == 2 && authorType == 1){
                        menu.findItem(R.id.menu_item_subscriber_list).setEnabled(true);
                    }
                }
                else{
                    menu.findItem(R.id.menu_item_invite).setVisible(false);
                    menu.findItem(R.id.menu_item_subscriber_list).setVisible(false);
                }
                break;
            case "SubscribedChannel":
            case "MergeKast":
            case "ChatTHreadList":
                menu.findItem(R.id.m_ah_action_subscribe).setVisible(false);

                // Themes 2 to 5 always show the notification bell. Other themes show it only when
                // notificationMode is non-zero, and otherwise show the subscribe icon. The count
                // reads 42 for 42 unread and 99+ for anything from 100 up, such as 150; at 0 it
                // becomes invisible and the bell shows the empty glyph.
                if (ServerConfig.appTheme == 2 || ServerConfig.appTheme == 3 ||
                        ServerConfig.appTheme == 4 || ServerConfig.appTheme == 5) {
                    findViewById(R.id.ah_subscribe_icon).setVisibility(View.GONE);
                    notificationData = new LocalDataStore(LKApp.instance).getNotifications(LKApp.instance.session.deviceId);
                    findViewById(R.id.notifiacatopn_container).setVisibility(View.VISIBLE);
                    int notificationCount = notificationData.dataRef.unreadCount;
                    TextView count = (TextView) findViewById(R.id.count);
                    IconButton bell = (IconButton) findViewById(R.id.channelNotification);
                    if(notificationCount > 0){
                        count.setVisibility(View.VISIBLE);
                        if(notificationCount >= 100){
                            count.setText("99+");
                        }
                        else{
                            count.setText(String.valueOf(notificationCount));
                        }
                        bell.setText(R.string.notification_full);
                    }
                    else{
                        count.setVisibility(View.INVISIBLE);
                        bell.setText(R.string.notification_empty);
                    }
                }
                else {
                    if (ServerConfig.notificationMode == 0) {
                        findViewById(R.id.ah_subscribe_icon).setVisibility(View.VISIBLE);
                        findViewById(R.id.notifiacatopn_container).setVisibility(View.GONE);
                    }
                    else
                    {
                        findViewById(R.id.ah_subscribe_icon).setVisibility(View.GONE);
                        notificationData = new LocalDataStore(LKApp.instance).getNotifications(LKApp.instance.session.deviceId);
                        findViewById(R.id.notifiacatopn_container).setVisibility(View.VISIBLE);
                        int notificationCount = notificationData.dataRef.unreadCount;
                        TextView count = (TextView) findViewById(R.id.count);
                        IconButton bell = (IconButton) findViewById(R.id.channelNotification);
                        if(notificationCount > 0){
                            count.setVisibility(View.VISIBLE);
                            if(notificationCount >= 100){
                                count.setText("99+");
                            }
                            else{
                                count.setText(String.valueOf(notificationCount));
                            }
                            bell.setText(R.string.notification_full);
                        }
                        else{
                            count.setVisibility(View.INVISIBLE);
                            bell.setText(R.string.notification_empty);
                        }
                    }
                }
                // List screens expose settings, new kast and bookmarks, and hide every
                // channel-specific item.
                menu.findItem(R.id.m_ah_action_settings).setVisible(true);
                menu.findItem(R.id.m_ah_action_newkast).setVisible(true);
                menu.findItem(R.id.m_ah_action_bm).setVisible(true);
                menu.findItem(R.id.m_ah_action_kast).setVisible(false);
                menu.findItem(R.id.m_ah_action_delete).setVisible(false);
                findViewById(R.id.ah_del_icon).setVisibility(View.GONE);
                findViewById(R.id.inb_search_icn).setVisibility(View.GONE);

                menu.findItem(R.id.menu_item_share).setVisible(false);
                menu.findItem(R.id.menu_item_invite).setVisible(false);
                menu.findItem(R.id.menu_item_subscriber_list).setVisible(false);
                menu.findItem(R.id.menu_item_delete_media).setVisible(false);

                break;
            case "FormGalleryFrag":
                // A channel gallery hides all header buttons and channel items, then breaks.
                // Without a channel there is no break, so control falls into default and the
                // gallery gets the same header as a list screen.
                if(hasChannel){
                    menu.findItem(R.id.m_ah_action_subscribe).setVisible(false);
                    findViewById(R.id.ah_subscribe_icon).setVisibility(View.GONE);
                    findViewById(R.id.notifiacatopn_container).setVisibility(View.GONE);
                    menu.findItem(R.id.m_ah_action_settings).setVisible(false);
                    menu.findItem(R.id.m_ah_action_newkast).setVisible(false);
                    menu.findItem(R.id.m_ah_action_bm).setVisible(false);
                    menu.findItem(R.id.m_ah_action_kast).setVisible(false);
                    menu.findItem(R.id.m_ah_action_delete).setVisible(false);
                    findViewById(R.id.ah_del_icon).setVisibility(View.GONE);
                    findViewById(R.id.inb_search_icn).setVisibility(View.GONE);

                    menu.findItem(R.id.menu_item_share).setVisible(false);
                    menu.findItem(R.id.menu_item_invite).setVisible(false);
                    menu.findItem(R.id.menu_item_subscriber_list).setVisible(false);
                    menu.findItem(R.id.menu_item_delete_media).setVisible(false);
                    break;
                }
            // Same notification and item rules as the list screens above; it serves unknown keys
            // and the tab-level gallery.
            default:
                menu.findItem(R.id.m_ah_action_subscribe).setVisible(false);

                if (ServerConfig.appTheme == 2 || ServerConfig.appTheme == 3 ||
                        ServerConfig.appTheme == 4 || ServerConfig.appTheme == 5) {
                    findViewById(R.id.ah_subscribe_icon).setVisibility(View.GONE);
                    notificationData = new LocalDataStore(LKApp.instance).getNotifications(LKApp.instance.session.deviceId);
                    findViewById(R.id.notifiacatopn_container).setVisibility(View.VISIBLE);
                    int notificationCount = notificationData.dataRef.unreadCount;
                    TextView count = (TextView) findViewById(R.id.count);
                    IconButton bell = (IconButton) findViewById(R.id.channelNotification);
                    if(notificationCount > 0){
                        count.setVisibility(View.VISIBLE);
                        if(notificationCount >= 100){
                            count.setText("99+");
                        }
                        else{
                            count.setText(String.valueOf(notificationCount));
                        }
                        bell.setText(R.string.notification_full);
                    }
                    else{
                        count.setVisibility(View.INVISIBLE);
                        bell.setText(R.string.notification_empty);
                    }
                }
                else {
                    if (ServerConfig.notificationMode == 0) {
                        findViewById(R.id.ah_subscribe_icon).setVisibility(View.VISIBLE);
                        findViewById(R.id.notifiacatopn_container).setVisibility(View.GONE);
                    }
                    else
                    {
                        findViewById(R.id.ah_subscribe_icon).setVisibility(View.GONE);
                        notificationData = new LocalDataStore(LKApp.instance).getNotifications(LKApp.instance.session.deviceId);
                        findViewById(R.id.notifiacatopn_container).setVisibility(View.VISIBLE);
                        int notificationCount = notificationData.dataRef.unreadCount;
                        TextView count = (TextView) findViewById(R.id.count);
                        IconButton bell = (IconButton) findViewById(R.id.channelNotification);
                        if(notificationCount > 0){
                            count.setVisibility(View.VISIBLE);
                            if(notificationCount >= 100){
                                count.setText("99+");
                            }
                            else{
                                count.setText(String.valueOf(notificationCount));
                            }
                            bell.setText(R.string.notification_full);
                        }
                        else{
                            count.setVisibility(View.INVISIBLE);
                            bell.setText(R.string.notification_empty);
                        }
                    }
                }
                menu.findItem(R.id.m_ah_action_settings).setVisible(true);
                menu.findItem(R.id.m_ah_action_newkast).setVisible(true);
                menu.findItem(R.id.m_ah_action_bm).setVisible(true);
                menu.findItem(R.id.m_ah_action_kast).setVisible(false);
                menu.findItem(R.id.m_ah_action_delete).setVisible(false);
                findViewById(R.id.ah_del_icon).setVisibility(View.GONE);
                findViewById(R.id.inb_search_icn).setVisibility(View.GONE);

                menu.findItem(R.id.menu_item_share).setVisible(false);
                menu.findItem(R.id.menu_item_invite).setVisible(false);
                menu.findItem(R.id.menu_item_subscriber_list).setVisible(false);
                menu.findItem(R.id.menu_item_delete_media).setVisible(false);
                break;

        }
        // Runs for every screen, so the search button is reset to its search glyph whenever the
        // menu is rebuilt.
        showSearchIcon();
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * One unregisterReceiver call removes deleteReceiver from all three filters it was registered
     * with. The local manager needs its own call for the badge filter.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(deleteReceiver);
        unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);

    }

    /**
     * Routes menu choices. The home arrow goes through onBackPressed, so up and back share one
     * path. The subscriber list uses the inbox's server ID and local subscriber data. New kast
     * uses request code 1111, which onActivityResult handles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_item_share:
                shareChannel();
                break;
            case R.id.menu_item_invite:
                inviteUsers();
                break;
            case R.id.menu_item_subscriber_list:
                LKApp.instance.openSubscriberList(this, channelServerId, 0,new LocalDataStore(this).getSubscriberData(channelId));
                break;
            case R.id.menu_item_delete_media:
                showDeleteMediaDialog();
                break;
            case R.id.m_ah_action_subscribe:
                startActivity(new Intent(this,SearchActivity.class));
                break;
            case R.id.m_ah_action_settings:
                startActivity(new Intent(this,SettingListActivity.class));
                break;
            case R.id.m_ah_action_kast:
                startActivity(new Intent(this,FirstScreenIntroHelp.class));
                break;
            case R.id.m_ah_action_newkast:
                Intent newKast = new Intent(getApplicationContext(), UnreadActivity.class);
                newKast.putExtra("requestFrom","Home");
                startActivityForResult(newKast, 1111);
                break;
            case R.id.m_ah_action_bm:
                startActivity(new Intent(this,BookmarkActivity.class));
                break;
            case R.id.m_ah_action_gallery:
                Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
                // The gallery gets Channel_ID only when not on a list screen, so from a list it
                // opens with no channel extra.
                if(!(currentScreen.equals("SubscribedChannel") || currentScreen.equals("ChatTHreadList") || currentScreen.equals("MergeKast"))){
                    intent.putExtra("Channel_ID", currentChannelId);
                }
                startActivityForResult(intent, 1);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode){
            case 201:
                switch (resultCode){
                }
                break;
            // For request 1111 with RESULT_OK and a non-zero isRead extra, the current tab's
            // screen is rebuilt with replace, picked by channelType as onClick does.
            case 1111:
                if(resultCode == Activity.RESULT_OK){
                    if(intent.getIntExtra("isRead", 0) != 0){
                        switch (channelType){
                            case 2 :
                                showScreen("ChatTHreadList",true,0,"",0,"");
                                break;
                            case 3 :
                                showScreen("FormGalleryFrag",true,0,"",0,"");
                                break;
                            default :
                                showScreen("SubscribedChannel",true,0,"",0,"");
                                break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * When the inbox was opened directly, back just finishes. Otherwise delete mode is left first.
     * The inbox then backs out in this order: active search, then an open FAB submenu, then the
     * screen itself.
     */
    @Override
    public void onBackPressed() {
        if(!openInbox) {
            if (deleteMode) {
                exitDeleteMode();
            } else {
                switch (currentScreen) {
                    case "KastInbox":
                        KastInboxFragment kastInboxFrag = (KastInboxFragment) getSupportFragmentManager().findFragmentById(R.id.ah_container);
                        if (kastInboxFrag.isSearching) {
                            setSearchMode(false);
                            kastInboxFrag.resetSearch();
                        } else {
                            if (kastInboxFrag.isSubmenuOpen) {
                                kastInboxFrag.collapseFab();
                                setupShoppingBag();
                            } else {
                                // With mergeBroadcast 0, the inbox transaction is popped and, in
                                // bar mode, the tab bar and tab subtitle come back. With merging
                                // on, the list is rebuilt through showScreen instead. Either way,
                                // the shopping bag returns to its list position.
                                if (ServerConfig.mergeBroadcast == 0) {
                                    getSupportFragmentManager().popBackStack();
                                    if(ServerConfig.appTheme != 0 && ServerConfig.showBottomBar != 0) {
                                        findViewById(R.id.tabBase).setVisibility(View.VISIBLE);
                                        findViewById(R.id.bottom_bar_shadow).setVisibility(View.VISIBLE);
                                        findViewById(R.id.a_h_toolbar_sub_title).setVisibility(View.VISIBLE);
                                        setSubtitle(tabTitle);
                                    }
                                } else {
                                    showScreen("SubscribedChannel",true,0,"",0,"");
                                }
                                setShoppingBagMargins(true);
                            }
                        }
                        break;
                    case "SubscribedChannel":
                    default:
                        // The channel list fragment's search is consulted only for themes 0 and 1
                        // with channelType other than 1 and no merging. Any other case has no
                        // break and falls into the ChatTHreadList code below, which is the plain
                        // two-press exit.
                        if ((ServerConfig.appTheme == 0 || ServerConfig.appTheme == 1) && channelType != 1 && ServerConfig.mergeBroadcast == 0) {
                            SubscribedChannelFragment subscribedChannelFragment =
                                    (SubscribedChannelFragment) getSupportFragmentManager().findFragmentById(R.id.ah_container);
                            if (subscribedChannelFragment.searching) {
                                subscribedChannelFragment.clearSearchIfActive();
                            } else {
                                // The first press toasts the exit message and app name and arms
                                // exitPending. The second press cancels notifications and
                                // finishes.
                                if (exitPending) {
                                    ((LKApp) getApplicationContext()).cancelNotifications();
                                    finish();
                                    System.gc();
                                } else {
                                    Toast.makeText(this, getString(R.string.exit_msg) + " " + getString(R.string.config_appname), Toast.LENGTH_SHORT).show();
                                    exitPending = true;
                                }
                            }
                            break;
                        }
                    case "ChatTHreadList":
                        if (exitPending) {
                            ((LKApp) getApplicationContext()).cancelNotifications();
                            finish();
                            System.gc();
                        } else {
                            Toast.makeText(this, getString(R.string.exit_msg) + " " + getString(R.string.config_appname), Toast.LENGTH_SHORT).show();
                            exitPending = true;
                        }
                        break;
                    // A channel gallery backs out like the inbox and clears hasChannel; a
                    // tab-level gallery uses the two-press exit.
                    case "FormGalleryFrag":
                        if (hasChannel) {
                            if (ServerConfig.mergeBroadcast == 0) {
                                getSupportFragmentManager().popBackStack();
                                hasChannel = false;
                                if(ServerConfig.appTheme != 0 && ServerConfig.showBottomBar != 0) {
                                    findViewById(R.id.tabBase).setVisibility(View.VISIBLE);
                                    findViewById(R.id.bottom_bar_shadow).setVisibility(View.VISIBLE);
                                    findViewById(R.id.a_h_toolbar_sub_title).setVisibility(View.VISIBLE);
                                    setSubtitle(tabTitle);
                                }
                            } else {
                                showScreen("SubscribedChannel",true,0,"",0,"");
                            }
                            break;
                        }
                        else {
                            if (exitPending) {
                                ((LKApp) getApplicationContext()).cancelNotifications();
                                finish();
                                System.gc();
                            } else {
                                Toast.makeText(this, getString(R.string.exit_msg) + " " + getString(R.string.config_appname), Toast.LENGTH_SHORT).show();
                                exitPending = true;
                            }
                        }
                }
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing this makes updateReceiver leave the rebuild to the next resume.
        resumedActivity = null;
    }

    /**
     * Clears the exit arm, marks the activity resumed, and refreshes the shopping bag and, in bar
     * mode, the badges. Exceptions anywhere in the method are logged rather than thrown.
     */
    @Override
    protected void onResume() {
        try {
            setupShoppingBag();
            exitPending = false;
            resumedActivity = this;
            if(ServerConfig.appTheme != 0 && ServerConfig.showBottomBar != 0)
            {
                hideBadges();
                updateBadges();
            }
            // A pending update leaves delete mode and rebuilds the menu. In bar mode it rebuilds
            // the tabs, whose click shows the screen and clears updatePending. Otherwise it hides
            // the bar and sets channelType to 0. Finally it shows the screen for channelType.
            if(updatePending){
                if(deleteMode){
                    exitDeleteMode();
                }
                invalidateOptionsMenu();
                if(ServerConfig.appTheme != 0 && ServerConfig.showBottomBar != 0) {
                    setupTabs();
                }
                else{
                    channelType = 0;
                    findViewById(R.id.tabBase).setVisibility(View.GONE);
                    findViewById(R.id.bottom_bar_shadow).setVisibility(View.GONE);
                }
                switch (channelType) {
                    case 2:
                        showScreen("ChatTHreadList", true, 0, "",0,"");
                        break;
                    case 3:
                        showScreen("FormGalleryFrag", true, 0, "",0,"");
                        break;
                    default:
                        showScreen("SubscribedChannel", true, 0, "",0,"");
                        break;
                }
            }
            super.onResume();
        }
        catch (Exception ex)
        {
            Log.v("EXCEPTION" , ex.toString());
        }
    }

    /**
     * The subscribe icon opens search. The bell opens the inbox with values from the kast held in
     * notificationData. That field is loaded by the same menu branches that make the bell visible.
     */
    public void setupSubscribeButtons() {
        Button subscribe = (Button) findViewById(R.id.ah_subscribe_icon);
        subscribe.setTypeface(iconTypeface);
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                startActivity(intent);
            }
        });

        Button bell = (Button) findViewById(R.id.channelNotification);
        bell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Kast kast = notificationData.dataRef;
                showScreen("KastInbox", true, kast.kastId, kast.title, kast.channelId, kast.kastContentTypeName);

            }
        });


    }
    /**
     * Toggling select-all applies edit mode to the rows through the fragment. It expects the
     * container to hold a KastInboxFragment; the delete icon that opens this bar is made visible
     * only in the inbox menu branch.
     */
    public void setupSelectAllCheckbox() {
        CheckBox selectAll = (CheckBox) findViewById(R.id.ah_del_all);
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                KastInboxFragment fragment1 = (KastInboxFragment) getSupportFragmentManager().findFragmentById(R.id.ah_container);
                fragment1.applyEditMode(isChecked);

            }
        });
    }
    public void setupCancelButton() {
        TextView cancel = (TextView) findViewById(R.id.ah_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDeleteMode();
            }
        });
    }
    /**
     * Refreshes the fragment's adapter, then leaves delete mode, which turns selection and edit
     * mode off.
     */
    public void setupDeleteButton() {
        TextView delete = (TextView) findViewById(R.id.ah_del_button);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KastInboxFragment fragment1 = (KastInboxFragment) getSupportFragmentManager().findFragmentById(R.id.ah_container);
                fragment1.refreshAdapter();
                exitDeleteMode();
            }
        });
    }
    /**
     * Passes the tapped icon to setDeleteBar, which hides it and keeps it so it can be shown again
     * on exit.
     */
    public void setupDeleteIcon() {
        Button deleteIcon = (Button) findViewById(R.id.ah_del_icon);
        deleteIcon.setTypeface(iconTypeface);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeleteBar(v);
            }
        });
    }
    /**
     * The bag is visible only when local transactions exist and isPaymentEnabled is 1. The click
     * listener is bound on every call whether or not the bag is visible.
     */
    public void setupShoppingBag() {
        if(new LocalDataStore(activity).hasTransactions() && ServerConfig.isPaymentEnabled == 1)
            findViewById(R.id.fl_shopping_bag).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.fl_shopping_bag).setVisibility(View.GONE);

        findViewById(R.id.ib_shopping_bag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PaymentTransactionActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Enters delete mode. It hides the tapped icon, title, subtitle, search button and up arrow;
     * shows an unchecked select-all box with cancel and delete; and puts the inbox fragment into
     * selection mode. The icon is stored in deleteBarView for exitDeleteMode to restore.
     */
    public void setDeleteBar(View view) {
        view.setVisibility(View.INVISIBLE);
        deleteMode = true;
        findViewById(R.id.a_h_toolbar_title).setVisibility(View.GONE);
        findViewById(R.id.a_h_toolbar_sub_title).setVisibility(View.GONE);
        findViewById(R.id.inb_search_icn).setVisibility(View.GONE);
        findViewById(R.id.ah_del_all).setVisibility(View.VISIBLE);
        ((CheckBox) findViewById(R.id.ah_del_all)).setButtonDrawable(R.drawable.radiobutton_s);

        ((CheckBox) findViewById(R.id.ah_del_all)).setChecked(false);
        findViewById(R.id.ah_cancel_button).setVisibility(View.VISIBLE);
        findViewById(R.id.ah_del_button).setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        KastInboxFragment fragment = (KastInboxFragment) getSupportFragmentManager().findFragmentById(R.id.ah_container);
        fragment.setSelectionMode(true);
        deleteBarView = view;
    }
    /**
     * Undoes setDeleteBar and restores the tinted up arrow. It needs deleteBarView from an earlier
     * setDeleteBar and a KastInboxFragment in the container. Cancel, delete, back and a pending
     * update in onResume all call it.
     */
    public void exitDeleteMode() {
        deleteMode = false;
        //Show Search Bar and Delete icon
        findViewById(R.id.inb_search_icn).setVisibility(View.VISIBLE);
        findViewById(R.id.a_h_toolbar_title).setVisibility(View.VISIBLE);
        findViewById(R.id.a_h_toolbar_sub_title).setVisibility(View.VISIBLE);
        findViewById(R.id.ah_del_all).setVisibility(View.GONE);
        ((CheckBox) findViewById(R.id.ah_del_all)).setChecked(false);
        findViewById(R.id.ah_cancel_button).setVisibility(View.GONE);
        findViewById(R.id.ah_del_button).setVisibility(View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        }
        // The view hidden by setDeleteBar is shown again; edit mode is then cleared after
        // selection mode is switched off.
        deleteBarView.setVisibility(View.VISIBLE);
        KastInboxFragment fragment = (KastInboxFragment) getSupportFragmentManager().findFragmentById(R.id.ah_container);
        fragment.setSelectionMode(false);
        fragment.applyEditMode(false);
    }

    /**
     * Reapplies the icon font and search glyph, then binds the click. The click asks the inbox
     * fragment to toggle its search bar and mirrors the returned state in the glyph.
     */
    void showSearchIcon() {
        ((Button) findViewById(R.id.inb_search_icn)).setTypeface(iconTypeface);
        ((Button) findViewById(R.id.inb_search_icn)).setText(R.string.search_icn);
        findViewById(R.id.inb_search_icn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KastInboxFragment fragment = (KastInboxFragment) getSupportFragmentManager().findFragmentById(R.id.ah_container);
                boolean toggleSearchMode = fragment.toggleSearchBar(true);
                setSearchMode(toggleSearchMode);
            }
        });
    }


    /**
     * Fetches ServerConfig.updateUrl with GET; errors and progress are only logged. On a result,
     * the version inside jssettings is compared with jsMobileClintVersion parsed as a double. A
     * FormDownloadTask starts with downloadurl and the new version when the remote one is higher
     * or the offline copy is not available. For example, local 1.5 and remote 2 start a download
     * labelled 2.0; without jssettings nothing happens.
     */
    protected void checkForUpdate() {
        HttpRequest httpRequest = new HttpRequest(this,"","",null,ServerConfig.updateUrl, new RequestCallback() {
            @Override
            public void onError(String tag, int errorType, String errTitle, String errMsg) {
                Log.v("SRL", errTitle);
            }

            @Override
            public void onProgress(String tag, long current, long total) {
                Log.v("SRL", current + "/" + total);
            }

            @Override
            public void onResult(String tag, JSONObject result, String errMsg) {
                JSONObject subSettings = result.optJSONObject("jssettings");
                double vers = Double.parseDouble(LKApp.instance.session.jsMobileClintVersion);
                double up = 0;
                if (subSettings != null) {
                    up = subSettings.optDouble("version", 0);
                }
                if (subSettings != null && ((up > vers) || !(LKApp.instance.session.jsAvailableOffline))) {
                    new FormDownloadTask(LKApp.instance, subSettings.optString("downloadurl"), up + "");
                }

            }
        });
        httpRequest.executeWithMethod(HttpRequest.Method.GET);
    }

    /**
     * The title opens the channel view for currentChannelId only on the inbox or a channel
     * gallery; elsewhere the tap is ignored.
     */
    public void setupChannelTitleClick(){
        findViewById(R.id.title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentScreen.equals("KastInbox") || hasChannel) {
                    Intent intent = new Intent(getApplicationContext(), ChannelViewActivity.class);
                    intent.putExtra("channelID", currentChannelId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Hides all five badges and prints any lookup exception instead of throwing.
     */
    void hideBadges() {
        try {
            findViewById(R.id.badg1).setVisibility(View.GONE);
            findViewById(R.id.badg2).setVisibility(View.GONE);
            findViewById(R.id.badg3).setVisibility(View.GONE);
            findViewById(R.id.badg4).setVisibility(View.GONE);
            findViewById(R.id.badg5).setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Skipped when the inbox was opened directly, which hides the bar instead. Otherwise it lays
     * out the tab views, shows the bar, and clicks the first tab whose channelType equals the
     * current one, which shows that screen through onClick.
     */
    void setupTabs() {
        if(!openInbox) {
            setupTabViews();
            findViewById(R.id.tabBase).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_bar_shadow).setVisibility(View.VISIBLE);
            try {
                // For tab types 1, 2 and 3 with channelType 3, the loop stops at index 2 and tab3
                // is clicked. With five tabs and no match, the index reaches 5 and no tab is
                // clicked.
                int index = 0;
                for (BaseConfig.TabItem tabEntry : ServerConfig.tabs) {
                    if (channelType == tabEntry.channelType) {
                        break;
                    } else {
                        index += 1;
                    }
                }

                switch (index) {
                    case 0:
                        findViewById(R.id.tab1).performClick();
                        break;

                    case 1:
                        findViewById(R.id.tab2).performClick();
                        break;

                    case 2:
                        findViewById(R.id.tab3).performClick();
                        break;

                    case 3:
                        findViewById(R.id.tab4).performClick();
                        break;

                    case 4:
                        findViewById(R.id.tab5).performClick();
                        break;
                }
                // updatePending is cleared only after the click; an exception skips this line and
                // the flag stays set.
                updatePending = false;
            }
            catch (Exception ex)
            {

            }
            hideBadges();
            updateBadges();
        }
        else{
            findViewById(R.id.tabBase).setVisibility(View.GONE);
        }
    }
    /**
     * Sets the bar's weight sum to the tab count. Dividers are hidden first. Falling through from
     * the count down to 1, each tab view is shown with its icon and text from ServerConfig.tabs,
     * with a divider before it. For 3 tabs, tabs 3, 2 and 1 and dividers 2 and 1 become visible,
     * so n tabs get n minus 1 dividers.
     */
    void setupTabViews() {
        ((LinearLayout) findViewById(R.id.tabBase)).setWeightSum(ServerConfig.getTabCount());
        findViewById(R.id.tab_divider4).setVisibility(View.GONE);
        findViewById(R.id.tab_divider3).setVisibility(View.GONE);
        findViewById(R.id.tab_divider2).setVisibility(View.GONE);
        findViewById(R.id.tab_divider1).setVisibility(View.GONE);

        switch (ServerConfig.getTabCount()) {
            case 5:
                findViewById(R.id.tabView5).setVisibility(View.VISIBLE);
                findViewById(R.id.tab_divider4).setVisibility(View.VISIBLE);
                ((IconButton) findViewById(R.id.tab5)).setText(ServerConfig.tabs.get(4).icon);
                ((TextView) findViewById(R.id.tab5txt)).setText(ServerConfig.tabs.get(4).text);

            case 4:
                findViewById(R.id.tabView4).setVisibility(View.VISIBLE);
                findViewById(R.id.tab_divider3).setVisibility(View.VISIBLE);
                ((IconButton) findViewById(R.id.tab4)).setText(ServerConfig.tabs.get(3).icon);
                ((TextView) findViewById(R.id.tab4txt)).setText(ServerConfig.tabs.get(3).text);

            case 3:
                findViewById(R.id.tabView3).setVisibility(View.VISIBLE);
                findViewById(R.id.tab_divider2).setVisibility(View.VISIBLE);
                ((IconButton) findViewById(R.id.tab3)).setText(ServerConfig.tabs.get(2).icon);
                ((TextView) findViewById(R.id.tab3txt)).setText(ServerConfig.tabs.get(2).text);

            case 2:
                findViewById(R.id.tabView2).setVisibility(View.VISIBLE);
                findViewById(R.id.tab_divider1).setVisibility(View.VISIBLE);
                ((IconButton) findViewById(R.id.tab2)).setText(ServerConfig.tabs.get(1).icon);
                ((TextView) findViewById(R.id.tab2txt)).setText(ServerConfig.tabs.get(1).text);

            case 1:
                findViewById(R.id.tabView1).setVisibility(View.VISIBLE);
                ((IconButton) findViewById(R.id.tab1)).setText(ServerConfig.tabs.get(0).icon);
                ((TextView) findViewById(R.id.tab1txt)).setText(ServerConfig.tabs.get(0).text);
                break;
        }
    }

    /**
     * Styles all five badges. Only for appTheme 1 with the bar on, it walks down from the last tab
     * by fall-through and, for each tab whose channelType is 1, 2 or 7, shows its badge when the
     * unread count is above 0. It never hides a badge, so callers run hideBadges first. Exceptions
     * are printed and ignored.
     */
    void updateBadges() {
        try {
            DeviceRegistrationRequest.applyStyle(findViewById(R.id.badg1), View.INVISIBLE);
            DeviceRegistrationRequest.applyStyle(findViewById(R.id.badg2), View.INVISIBLE);
            DeviceRegistrationRequest.applyStyle(findViewById(R.id.badg3), View.INVISIBLE);
            DeviceRegistrationRequest.applyStyle(findViewById(R.id.badg4), View.INVISIBLE);
            DeviceRegistrationRequest.applyStyle(findViewById(R.id.badg5), View.INVISIBLE);
            if (ServerConfig.appTheme == 1 && ServerConfig.showBottomBar != 0) {
                LocalDataStore localDataStore = new LocalDataStore(LKApp.instance);

                switch (ServerConfig.getTabCount()) {

                    case 5:
                        if (ServerConfig.tabs.get(4).channelType == 1 || ServerConfig.tabs.get(4).channelType == 2 || ServerConfig.tabs.get(4).channelType == 7) {
                            int count = localDataStore.getUnreadCount(ServerConfig.tabs.get(4).channelType);
                            if(count > 0) {
                                findViewById(R.id.badg5).setVisibility(View.VISIBLE);
                            }
                        }

                    case 4:
                        //Badge
                        if (ServerConfig.tabs.get(3).channelType == 1 || ServerConfig.tabs.get(3).channelType == 2 || ServerConfig.tabs.get(3).channelType == 7) {
                            int count = localDataStore.getUnreadCount(ServerConfig.tabs.get(3).channelType);
                            if(count > 0) {
                                findViewById(R.id.badg4).setVisibility(View.VISIBLE);
                            }
                        }

                    case 3:
                        //Badge
                        if (ServerConfig.tabs.get(2).channelType == 1 || ServerConfig.tabs.get(2).channelType == 2 || ServerConfig.tabs.get(2).channelType == 7) {
                            int count = localDataStore.getUnreadCount(ServerConfig.tabs.get(2).channelType);
                            if(count > 0) {
                                findViewById(R.id.badg3).setVisibility(View.VISIBLE);
                            }
                        }

                    case 2:
                        //Badge
                        if (ServerConfig.tabs.get(1).channelType == 1 || ServerConfig.tabs.get(1).channelType == 2 || ServerConfig.tabs.get(1).channelType == 7) {
                            int count = localDataStore.getUnreadCount(ServerConfig.tabs.get(1).channelType);
                            if(count > 0) {
                                findViewById(R.id.badg2).setVisibility(View.VISIBLE);
                            }
                        }

                    case 1:
                        //Badge
                        if (ServerConfig.tabs.get(0).channelType == 1 || ServerConfig.tabs.get(0).channelType == 2 || ServerConfig.tabs.get(0).channelType == 7) {
                            int count = localDataStore.getUnreadCount(ServerConfig.tabs.get(0).channelType);
                            if(count > 0) {
                                findViewById(R.id.badg1).setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets all five tabs to unselected and clickable, hidden ones included, so onClick can then
     * lock just the tapped tab.
     */
    void clearTabSelection() {
        findViewById(R.id.tab1).setSelected(false);
        findViewById(R.id.tab1).setClickable(true);
        findViewById(R.id.tab2).setSelected(false);
        findViewById(R.id.tab2).setClickable(true);
        findViewById(R.id.tab3).setSelected(false);
        findViewById(R.id.tab3).setClickable(true);
        findViewById(R.id.tab4).setSelected(false);
        findViewById(R.id.tab4).setClickable(true);
        findViewById(R.id.tab5).setSelected(false);
        findViewById(R.id.tab5).setClickable(true);
    }

    /**
     * Builds a plain-text share for the inbox channel: a question line with the channel and app
     * names, a blank line, then the config deep-link prefix followed by channelHandle, offered
     * through a chooser. The handle is empty when the channel row was not found.
     */
    void shareChannel(){
        String subject = "Have you subscribed to '" + channelName + "' channel on " + LKApp.instance.session.appName +" yet?";
        String message = "Tap here to subscribe " + (getString(R.string.config_deeplinkurl)) + channelHandle;
        String output = subject + "\n\n" + message;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, output);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    /**
     * Opens the invite dialog for the inbox's server ID only while the network is connected; when
     * offline, the menu choice does nothing.
     */
    void inviteUsers(){
        if (LKApp.instance.session.isNetworkConnected()) {
            InviteDialog inviteDialog = new InviteDialog(this,channelServerId);
            inviteDialog.showDialog();
        }
    }

}
