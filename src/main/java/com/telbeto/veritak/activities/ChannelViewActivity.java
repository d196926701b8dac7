/*
 * Opens one channel. onCreate reads the local channel id and the subscription flag from the
 * launching Intent and styles the toolbar. loadChannelFragment then reads that channel's row from
 * LocalDataStore into channelArgs and attaches a SubscribeFragment with it. The same pass sets
 * authorType and showSubscriberType, which onCreateOptionsMenu later reads to enable or hide menu
 * items, so the fragment load has to come before the menu is built. Menu actions share the channel
 * through a chooser, open an invite dialog, the subscriber list or the gallery, or delete stored
 * media after a confirm dialog. Back and Up are refused while LKApp.requestInProgress is set.
 */
package com.telbeto.veritak.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.database.BaseRequest;
import com.telbeto.veritak.dialog.InviteDialog;
import com.telbeto.veritak.fragments.SubscribeFragment;
import com.telbeto.veritak.models.MediaItem;

import java.util.ArrayList;

/**
 * Shows a single channel inside a {@link SubscribeFragment}.
 */
public class ChannelViewActivity extends ReceiverBaseActivity{
    /**
     * Local channel row id from the "channelID" extra, 0 when the extra is absent; every database
     * lookup in this screen keys on it.
     */
    public Long channelId ;
    Typeface iconTypeface;
    /**
     * Arguments handed to SubscribeFragment, and also read by shareChannel for the name and
     * handle. It stays null until loadChannelFragment finds the container view.
     */
    Bundle channelArgs;
    private LocalDataStore database;
    /**
     * Copied from the channel row's AuthorType; 1 is the value onCreateOptionsMenu tests for
     * invite and subscriber-list access. It stays 0 if no row is found.
     */
    int authorType =0;
    /**
     * Taken from ShowSubscriberType for subscribed channels and forced to 0 for unsubscribed ones;
     * onCreateOptionsMenu gives the values 1 and 2 their meaning.
     */
    int showSubscriberType =0;
    /**
     * Set from the "isSubscribed" extra, defaulting to true; it picks the subscribed or
     * unsubscribed cursor and decides which menu items show.
     */
    boolean isSubscribed =true;
    /**
     * Bound to the single checkbox in the delete-media dialog and read by deleteMedia.
     */
    boolean deleteChatMedia =true;

    /**
     * Hides the Invite and Share buttons if we dont need it is a particular screen
     */
    void hideShareButtons() {
        findViewById(R.id.a_cv_invite_button).setVisibility(View.GONE);
        findViewById(R.id.a_cv_share_button).setVisibility(View.GONE);
    }

    /**
     * Opens InviteDialog with the server-side channel id looked up from the local one. When the
     * session reports no network, nothing happens and no message is shown.
     */
    void inviteSubscribers() {
        if (LKApp.instance.session.isNetworkConnected()) {

           long serverChannelID = new LocalDataStore(this).getServerChannelId(channelId);
            InviteDialog inviteDiag =
                    new InviteDialog(this, serverChannelID);
            inviteDiag.showDialog();

        }

    }

    /**
     * Gives the share button the icon font and sends taps to shareChannel.
     */
    public void setupShareButton(){
        Button shareButton = (Button) findViewById(R.id.a_cv_share_button);
        shareButton.setTypeface(iconTypeface);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareChannel();
            }
        });
    }

    /**
     * Share the channel to other apps. Text message has the subscription link
     */
    void shareChannel() {
        // Builds the message from channelArgs, so loadChannelFragment must have run first. For a
        // channel named News with handle news, the text reads "Have you subscribed to 'News'
        // channel on <app name> yet?", then a blank line, then "Tap here to subscribe " with the
        // configured deep-link prefix and news appended directly, with no separator added.
        String shareBody = "Have you subscribed to '"+channelArgs.getString("channelName")+"' channel on "+LKApp.instance.session.appName+" yet?";
        shareBody =shareBody+"\n\nTap here to subscribe "+getString(R.string.config_deeplinkurl)+channelArgs.getString("channelHandle");



        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sendIntent.setType("text/plain");

        // The chooser lets the user pick any app that accepts plain text, with "Share using" as
        // its title.
        Intent shareIntent = Intent.createChooser(sendIntent, "Share using");
        startActivity(shareIntent);
    }

    /**
     * Asks for confirmation before deleting the channel's stored media. It offers one checkbox,
     * checked by default, for also removing chat media.
     */
    void showDeleteMediaDialog()
    {
        // Reset so the flag matches the checkbox, which starts checked each time the dialog opens;
        // otherwise an earlier untick would carry over.
        deleteChatMedia =true;
        AlertDialog.Builder b = new AlertDialog.Builder(this,R.style.Base_Theme_AppCompat_Light_Dialog);

        b.setTitle(R.string.delete_media_confirm);
        b.setMultiChoiceItems(new String[]{getString(R.string.delete_chat_media_confirm)}, new boolean[]{true},new
                DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        deleteChatMedia =isChecked;
                    }
                });
        // Only the Delete button acts; Cancel just dismisses the dialog.
        b.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               deleteMedia();
            }
        });

        b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

            }
        });
        final AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * Fetches the channel's media items for the fixed comma-separated type list, including chat
     * media only when deleteChatMedia is true, and passes them as an array to deleteMediaItems. A
     * null list deletes nothing.
     */
    void deleteMedia()
    {
        ArrayList<MediaItem> media =
                database.getChannelMedia(channelId,
                        "1,2,3,4,7,8,9",
                        deleteChatMedia);
        if(media !=null)
        {
            MediaItem[] mediaList = media.toArray(new MediaItem[media.size()]);
            database.deleteMediaItems(mediaList);
        }

    }

    @Override
    public void onBackPressed() {

        // While LKApp.requestInProgress is set, Back only shows a brief toast and the screen
        // stays open; it is cancelled after 500 ms so repeated presses do not queue long toasts.
        if(!LKApp.requestInProgress)
            closeScreen();
        else
        {
            final Toast tag = Toast.makeText(this, getString(R.string.request_in_progress), Toast.LENGTH_SHORT);
            tag.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {tag.cancel();
                }
            }, 500);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_view);
        iconTypeface = Typeface.createFromAsset(getAssets(),"fontawesome-webfont.ttf");
        database = new LocalDataStore(this);

        //Setting values and variables from Intent

        Intent intent = getIntent();
        // Missing extras give channel id 0 and a subscribed view.
        channelId=intent.getLongExtra("channelID", 0);
        isSubscribed=intent.getBooleanExtra("isSubscribed",true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.a_cv_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");

        // Applies the app's shared toolbar, icon and button styling through BaseRequest.
        BaseRequest.applyToolbarBackground(toolbar);
        BaseRequest.tintNavigationIcon(toolbar);
        BaseRequest.tintOverflowIcon(toolbar);
        BaseRequest.applyBoldSecondaryText(findViewById(R.id.a_cv_toolbar_title));
        BaseRequest.applyStyle(findViewById(R.id.a_cv_share_button), 3);
        BaseRequest.applyStyle(findViewById(R.id.a_cv_invite_button), 3);

        // Must run before the menu is built, because it fills authorType and showSubscriberType.
        loadChannelFragment();

        LKApp.instance.session.setStatusBarColorBlack(this);
        // The share button is shown only when config_enablechannelshare is exactly "1".
        Button shareButton = (Button) findViewById(R.id.a_cv_share_button);
        shareButton.setTypeface(iconTypeface);
        //checking for share enable
        if(getString(R.string.config_enablechannelshare).equals("1"))
        {
            findViewById(R.id.a_cv_share_button).setVisibility(View.VISIBLE);
            setupShareButton();
        }
        else
        {
            findViewById(R.id.a_cv_share_button).setVisibility(View.GONE);

        }

        // Called last, so the share and invite buttons both end up gone whatever the config check
        // set; sharing and inviting stay reachable through the options menu.
        hideShareButtons();

    }
    /**
     * For a subscribed channel, invite stays enabled only when authorType is 1. The subscriber
     * list is enabled when showSubscriberType is 1, or when it is 2 and authorType is 1; for
     * example, showSubscriberType 2 with authorType 0 leaves the list disabled. For an
     * unsubscribed channel the invite, subscriber list, delete media and gallery items are hidden
     * rather than disabled. Share is disabled whenever config_enablechannelshare is not "1".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_channel_view, menu);
        if(!getString(R.string.config_enablechannelshare).equals("1"))
           menu.findItem(R.id.menu_item_share).setEnabled(false);

        if(isSubscribed){
            if(authorType !=1) {
                menu.findItem(R.id.menu_item_invite).setEnabled(false);
            }
            // Disabled first, then re-enabled by the cases below.
            menu.findItem(R.id.menu_item_subscriber_list).setEnabled(false);
            if(showSubscriberType ==1)
            menu.findItem(R.id.menu_item_subscriber_list).setEnabled(true);
            else if(showSubscriberType ==2)
            { if(authorType ==1) {
                menu.findItem(R.id.menu_item_subscriber_list).setEnabled(true);
            } }

        }
        else  {
            menu.findItem(R.id.menu_item_invite).setVisible(false);
            menu.findItem(R.id.menu_item_subscriber_list).setVisible(false);
            menu.findItem(R.id.menu_item_delete_media).setVisible(false);
            menu.findItem(R.id.menu_item_gallery).setVisible(false);

        }
        return true;
    }

    /**
     * Home mirrors onBackPressed: while a request is running, it shows a brief toast that is
     * cancelled after 500 ms and returns false without closing. Every other handled item, and home
     * when it does close, falls through to the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                if(LKApp.requestInProgress)
                {
                    final Toast tag = Toast.makeText(this, getString(R.string.request_in_progress), Toast.LENGTH_SHORT);
                    tag.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {tag.cancel();
                        }
                    }, 500);
                    return false;
                }
                else
                    closeScreen();
                break;
            case R.id.menu_item_share:
                shareChannel();
                break;
            case R.id.menu_item_invite:
                inviteSubscribers();
                break;
            case R.id.menu_item_subscriber_list:
                // Opens the subscriber list with the server channel id, a zero long and the
                // locally stored subscriber data.
                LKApp.instance.openSubscriberList(this, database.getServerChannelId(channelId), (long) 0, database.getSubscriberData(channelId));
                break;
            case R.id.menu_item_delete_media:
                showDeleteMediaDialog();
                break;
            case R.id.menu_item_gallery:
                openGallery();
                break;

            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    void openGallery()
    {
        Intent intent = new Intent(this, GalleryActivity.class);
        // The gallery receives the local channel id under "Channel_ID", a different key from the
        // "channelID" this activity reads.
        intent.putExtra("Channel_ID",channelId);

        startActivity(intent);
    }

    /**
     * Finishes directly instead of popping the fragment back stack, so Back and Up leave the whole
     * screen in one step.
     */
    public void closeScreen() {
        finish();
    }

    /**
     * Fills channelArgs from the first row of the channel's cursor and adds a SubscribeFragment
     * with them; isSubscribed chooses the subscribed or unsubscribed query. It does nothing when
     * the layout lacks the container view. When the cursor has no row, no fragment is added, a
     * toast says "Unable to Process." and authorType and showSubscriberType keep their earlier
     * values.
     */
    public void loadChannelFragment(){
        if(findViewById(R.id.a_cv_container) != null) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            channelArgs = new Bundle();

            boolean dataPopulated = false;
            if(isSubscribed) {
                // Subscribed rows supply ShowSubscriberType, but the intro text is sent empty on
                // this path.
                Cursor aCursor = database.getChannelCursor(channelId);
                if (aCursor.moveToFirst()) {
                    channelArgs.putString("requestFrom", "ChannelViewActivity");
                    channelArgs.putLong("serverChannelID", aCursor.getLong(aCursor.getColumnIndex("ChannelServerID")));
                    channelArgs.putString("channelName", aCursor.getString(aCursor.getColumnIndex("ChannelName")));
                    channelArgs.putString("channelDescription", aCursor.getString(aCursor.getColumnIndex("ChannelDesc")));
                    channelArgs.putInt("isSubscribed", 1);
                    channelArgs.putString("channelIconURL", aCursor.getString(aCursor.getColumnIndex("ChannelLogo")));
                    channelArgs.putString("channelHandle", aCursor.getString(aCursor.getColumnIndex("ChannelHandle")));
                    channelArgs.putInt("subscriberCount", aCursor.getInt(aCursor.getColumnIndex("TotalSubscriberCount")));
                    channelArgs.putInt("isMobileVerifcationRequired", aCursor.getInt(aCursor.getColumnIndex("IsMVR")));
                    channelArgs.putInt("SubsApprRequired", aCursor.getInt(aCursor.getColumnIndex("SubscApprovalType")));
                    channelArgs.putString("pwd", aCursor.getString(aCursor.getColumnIndex("PWD")));
                    // getString returns null for a NULL column, so a NULL PWD is checked first and
                    // counts as no password.
                    if (aCursor.isNull(aCursor.getColumnIndex("PWD")) || aCursor.getString(aCursor.getColumnIndex("PWD")).equals(""))
                        channelArgs.putInt("isPWD", 0);
                    else
                        channelArgs.putInt("isPWD", 1);
                    channelArgs.putString("catIcon", "");
                    authorType =aCursor.getInt(aCursor.getColumnIndex("AuthorType"));
                    showSubscriberType =aCursor.getInt(aCursor.getColumnIndex("ShowSubscriberType"));
                    channelArgs.putInt("authorType", authorType);
                    channelArgs.putInt("subscriberAuthType", aCursor.getInt(aCursor.getColumnIndex("SubscriberAuthorType")));
                    // A ShowSubCount of 0 hides the count: with TotalSubscriberCount 250, the
                    // fragment gets total_records -1 while subscriberCount still holds 250.
                    if (aCursor.getInt(aCursor.getColumnIndex("ShowSubCount")) == 0) {
                        channelArgs.putInt("total_records", -1);
                    } else {
                        channelArgs.putInt("total_records", aCursor.getInt(aCursor.getColumnIndex("TotalSubscriberCount")));
                    }
                    channelArgs.putString("channelcategory",aCursor.getString(aCursor.getColumnIndex("ChannelCategory")));
                    channelArgs.putInt("ChannelType",aCursor.getInt(aCursor.getColumnIndex("ChannelType")));
                    channelArgs.putInt("islocr",aCursor.getInt(aCursor.getColumnIndex("isLocationReq")));
                    channelArgs.putInt("isshareable",aCursor.getInt(aCursor.getColumnIndex("IsKastShareable")));
                    channelArgs.putInt("mandtype",aCursor.getInt(aCursor.getColumnIndex("MandatorySubType")));
                    channelArgs.putInt("isEmailReq",aCursor.getInt(aCursor.getColumnIndex("IsEmailReq")));
                    channelArgs.putInt("hasgroups",aCursor.getInt(aCursor.getColumnIndex("HasSubscriptionFilter")));
                    channelArgs.putString("groupalias",aCursor.getString(aCursor.getColumnIndex("SubscriptionFilterName")));
                    channelArgs.putLong("introFormID",aCursor.getLong(aCursor.getColumnIndex("ChannelIntroFromId")));
                    channelArgs.putString("introtext","");
                    channelArgs.putInt("reqregintloc",aCursor.getInt(aCursor.getColumnIndex("ReqRegularIntervalLoc")));
                    channelArgs.putInt("showlocation",aCursor.getInt(aCursor.getColumnIndex("ShowLocation")));
                    channelArgs.putString("purl",aCursor.getString(aCursor.getColumnIndex("PreviewUrl")));
                    channelArgs.putInt("pctype",aCursor.getInt(aCursor.getColumnIndex("PreviewContent")));

                    dataPopulated = true;
                }
                // Closed on both the found and not-found paths.
                aCursor.close();
            }
            //unsubscribed
            else
            {
                // Unsubscribed rows also pass HasIntro and IntroText, and showSubscriberType is
                // forced to 0.
                Cursor aCursor = database.getUnsubscribedChannelCursor(channelId);
                if (aCursor.moveToFirst()) {
                    channelArgs.putString("requestFrom", "ChannelViewActivity");
                    channelArgs.putLong("serverChannelID", aCursor.getLong(aCursor.getColumnIndex("ChannelServerID")));
                    channelArgs.putString("channelName", aCursor.getString(aCursor.getColumnIndex("ChannelName")));
                    channelArgs.putString("channelDescription", aCursor.getString(aCursor.getColumnIndex("ChannelDesc")));
                    channelArgs.putInt("isSubscribed", 1);
                    channelArgs.putString("channelIconURL", aCursor.getString(aCursor.getColumnIndex("ChannelLogo")));
                    channelArgs.putString("channelHandle", aCursor.getString(aCursor.getColumnIndex("ChannelHandle")));
                    channelArgs.putInt("subscriberCount", aCursor.getInt(aCursor.getColumnIndex("TotalSubscriberCount")));
                    channelArgs.putInt("isMobileVerifcationRequired", aCursor.getInt(aCursor.getColumnIndex("IsMVR")));
                    channelArgs.putInt("SubsApprRequired", aCursor.getInt(aCursor.getColumnIndex("SubscApprovalType")));
                    channelArgs.putString("pwd", aCursor.getString(aCursor.getColumnIndex("PWD")));
                    if (aCursor.isNull(aCursor.getColumnIndex("PWD")) || aCursor.getString(aCursor.getColumnIndex("PWD")).equals(""))
                        channelArgs.putInt("isPWD", 0);
                    else
                        channelArgs.putInt("isPWD", 1);
                    channelArgs.putString("catIcon", "");

                    authorType =aCursor.getInt(aCursor.getColumnIndex("AuthorType"));
                    showSubscriberType =0;
                    channelArgs.putInt("authorType", authorType);
                    channelArgs.putInt("subscriberAuthType", aCursor.getInt(aCursor.getColumnIndex("SubscriberAuthorType")));
                    if (aCursor.getInt(aCursor.getColumnIndex("ShowSubCount")) == 0) {
                        channelArgs.putInt("total_records", -1);
                    } else {
                        channelArgs.putInt("total_records", aCursor.getInt(aCursor.getColumnIndex("TotalSubscriberCount")));
                    }
                    channelArgs.putString("channelcategory",aCursor.getString(aCursor.getColumnIndex("ChannelCategory")));
                    channelArgs.putInt("ChannelType",aCursor.getInt(aCursor.getColumnIndex("ChannelType")));
                    channelArgs.putInt("islocr",aCursor.getInt(aCursor.getColumnIndex("isLocationReq")));
                    channelArgs.putInt("isshareable",aCursor.getInt(aCursor.getColumnIndex("IsKastShareable")));
                    channelArgs.putInt("mandtype",aCursor.getInt(aCursor.getColumnIndex("MandatorySubType")));
                    channelArgs.putInt("isEmailReq",aCursor.getInt(aCursor.getColumnIndex("isEmailReq")));
                    channelArgs.putInt("hasgroups",aCursor.getInt(aCursor.getColumnIndex("HasSubscriptionFilter")));
                    channelArgs.putString("groupalias",aCursor.getString(aCursor.getColumnIndex("SubscriptionFilterName")));
                    channelArgs.putLong("introFormID",aCursor.getLong(aCursor.getColumnIndex("ChannelIntroFromId")));
                    channelArgs.putInt("hasintro",aCursor.getInt(aCursor.getColumnIndex("HasIntro")));
                    channelArgs.putString("introtext",aCursor.getString(aCursor.getColumnIndex("IntroText")));
                    channelArgs.putInt("reqregintloc",aCursor.getInt(aCursor.getColumnIndex("ReqRegularIntervalLoc")));
                    channelArgs.putInt("showlocation",aCursor.getInt(aCursor.getColumnIndex("ShowLocation")));
                    channelArgs.putString("purl",aCursor.getString(aCursor.getColumnIndex("PreviewUrl")));
                    channelArgs.putInt("pctype",aCursor.getInt(aCursor.getColumnIndex("PreviewContent")));

                    dataPopulated = true;
                }
                aCursor.close();
            }



            if(dataPopulated) {
                SubscribeFragment subscribeFragment = new SubscribeFragment();

                subscribeFragment.setArguments(channelArgs);
                fragmentTransaction.add(R.id.a_cv_container, subscribeFragment);
                // Back-stack entry named SubscribedChannel; onBackPressed never calls the
                // superclass, so Back finishes the activity rather than popping this entry.
                fragmentTransaction.addToBackStack("SubscribedChannel");
                fragmentTransaction.commit();
            }
            else
                LKApp.instance.session.showToast("Unable to Process.",Toast.LENGTH_SHORT);

        }

    }



}
