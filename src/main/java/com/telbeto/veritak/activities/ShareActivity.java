/*
 * Lists the user's channels and chat threads from the local store as targets for an incoming share
 * and, on a tap, opens the matching screen and closes itself. onCreate inflates the layout, fills
 * the list through loadShareTargets and then captures the launching intent with readShareIntent.
 * loadShareTargets packs each database row into a Thread object, reusing its generic fields to
 * carry channel and thread columns. The click handler reads those same fields back to build the
 * extras for the next activity. The shared content is not sent from here; readShareIntent only
 * keeps the ACTION_SEND intent in a static field.
 */
package com.telbeto.veritak.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.ShareListAdapter;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Thread;

import java.util.ArrayList;

public class ShareActivity extends ReceiverBaseActivity {
    /**
     * Static, so its value outlives this activity after finish(); it is null unless the launching
     * intent was ACTION_SEND with a MIME type, and it is reset on every readShareIntent call.
     */
    public static Intent shareIntent = null;
    private Toolbar toolbar;
    private ListView listView;

    /**
     * Builds the list from two queries, channel rows first and then kast thread rows, each in
     * cursor order, and installs the adapter and click handler. The adapter is set only when
     * either cursor has at least one row, while the click listener is attached in every case.
     */
    void loadShareTargets() {
        LocalDataStore dataStore = new LocalDataStore(LKApp.instance);

        Cursor cursor = dataStore.queryKastChannels();

        ArrayList<Thread> threads = null;
        if (cursor.moveToFirst()) {
            threads = new ArrayList<>();

            do {
                Thread thread = new Thread();

                // For a channel row, channelId is the local row _id, title the name, subtitle the
                // handle and imageUrl the logo. The Kast branch of the click handler reads them back
                // with these meanings.
                thread.serverChannelId = cursor.getLong(cursor.getColumnIndex("ChannelServerID"));
                thread.channelId = cursor.getLong(cursor.getColumnIndex("_id"));
                thread.title = cursor.getString(cursor.getColumnIndex("ChannelName"));
                thread.subtitle = cursor.getString(cursor.getColumnIndex("ChannelHandle"));
                thread.imageUrl = cursor.getString(cursor.getColumnIndex("ChannelLogo"));
                // ChannelType picks the entry kind. Types 1, 2, 3, 6 and 7 become Kast entries
                // with category, author types and the raw type copied in, and types 4 and 5 become
                // ChannelChat. Any other value leaves type unassigned here.
                switch (cursor.getInt(cursor.getColumnIndex("ChannelType"))) {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                        thread.type = Thread.ThreadType.Kast;
                        thread.channelCategory = cursor.getString(cursor.getColumnIndex("ChannelCategory"));
                        thread.authorType = cursor.getInt(cursor.getColumnIndex("AuthorType"));
                        thread.subscriberAuthorType = cursor.getInt(cursor.getColumnIndex("SubscriberAuthorType"));
                        // channelType keeps the raw ChannelType so the click handler can derive both
                        // the channelType and kastType extras from it.
                        thread.channelType = cursor.getInt(cursor.getColumnIndex("ChannelType"));

                        break;
                    case 4:
                    case 5:
                        thread.type = Thread.ThreadType.ChannelChat;
                        thread.channelType = cursor.getInt(cursor.getColumnIndex("ChannelType"));

                        break;
                }

                threads.add(thread);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Runs after the channel branch, so kast threads are added whether or not any channel
        // row exists, and they always follow the channels in the list.
        Cursor threadCursor =dataStore.queryKastThreads();
            if (threadCursor.moveToFirst()) {
                if(threads==null)
                threads = new ArrayList<>();

                do {
                    Thread thread = new Thread();

                    thread.serverChannelId = threadCursor.getLong(threadCursor.getColumnIndex("ChannelServerID"));
                    // For thread rows, channelId is localID, threadId the thread _id, kastId the
                    // kastID, and threadType the raw ThreadType, which the click handler later
                    // sends on as threadtype.
                    thread.channelId = threadCursor.getLong(threadCursor.getColumnIndex("localID"));
                    thread.threadId = threadCursor.getLong(threadCursor.getColumnIndex("_id"));
                    thread.kastId = threadCursor.getLong(threadCursor.getColumnIndex("kastID"));
                    thread.threadType = threadCursor.getInt(threadCursor.getColumnIndex("ThreadType"));

                    // ThreadType 5 is a one-to-one chat whose title, subtitle and picture come
                    // from the creator columns. Every other type is listed as a KastChat that uses
                    // the title, handle and media columns.
                    if (threadCursor.getInt(threadCursor.getColumnIndex("ThreadType")) == 5) {
                        thread.title = threadCursor.getString(threadCursor.getColumnIndex("ThreadCreatorName"));
                        thread.subtitle = threadCursor.getString(threadCursor.getColumnIndex("ThreadCreatorNo"));
                        thread.imageUrl = threadCursor.getString(threadCursor.getColumnIndex("ThreadPhotoURL"));
                        thread.type= Thread.ThreadType.OnetoOneChat;

                    } else {
                        thread.title = threadCursor.getString(threadCursor.getColumnIndex("Title"));
                        thread.subtitle = threadCursor.getString(threadCursor.getColumnIndex("ChannelHandle"));
                        thread.urlPath = threadCursor.getInt(threadCursor.getColumnIndex("URLPath"));
                        thread.imageUrl = threadCursor.getString(threadCursor.getColumnIndex("URL"));
                        thread.mediaPath = threadCursor.getString(threadCursor.getColumnIndex("MediaPath"));
                        thread.type = Thread.ThreadType.KastChat;


                    }

                    threads.add(thread);
                } while (threadCursor.moveToNext());
            }
        threadCursor.close();

        if (threads != null) {
            ShareListAdapter listAdapter = new ShareListAdapter(this,threads);
            listView.setAdapter(listAdapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Get the Thread object the user clicked
                Thread messageThreadObject = (Thread) listView.getAdapter().getItem(position);


                // Each branch starts the next screen with extras drawn from the Thread fields set
                // in loadShareTargets, then calls finish() so the picker leaves the back stack.
                switch (messageThreadObject.type) {

                    case Kast:
                        Intent intent = new Intent(ShareActivity.this, NewKastContentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        Bundle bundle = new Bundle();
                        bundle.putString("channelName", messageThreadObject.title);
                        bundle.putString("channelHandle", messageThreadObject.subtitle);

                        bundle.putLong("serverChannelID", messageThreadObject.serverChannelId);
                        bundle.putLong("channelID", messageThreadObject.channelId);
                        bundle.putString("channelcategory", messageThreadObject.channelCategory);
                        bundle.putString("channelIconURL", messageThreadObject.imageUrl);
                        bundle.putInt("subscriberAuthType", messageThreadObject.subscriberAuthorType);
                        bundle.putInt("authorType", messageThreadObject.authorType);
                        bundle.putInt("channelType", messageThreadObject.channelType);
                        // kastType is 1 only for ChannelType 3. For example, a ChannelType of 6
                        // sends kastType 0 while channelType stays 6.
                        bundle.putInt("kastType", (messageThreadObject.channelType == 3) ? 1 : 0);
                        // All Kast values travel inside one nested Bundle under the intentparam
                        // key rather than as top-level extras.
                        intent.putExtra("intentparam", bundle);
                        startActivity(intent);
                        finish();
                        return;
                    case ChannelChat:

                        LocalDataStore dataStore = new LocalDataStore(LKApp.instance);
                        // Looks up existing threads for the channel by its local ID, and the row
                        // count picks the target. No rows opens a new chat with pthreadid 0,
                        // exactly one row opens that thread by its _id, and more than one opens
                        // ChatThreadList.
                        Cursor mThreadCursor = dataStore.queryThreadsForChannel(messageThreadObject.channelId);
                        if (mThreadCursor.getCount() == 0) {
                            Intent intent1 = new Intent(ShareActivity.this, KastChatActivity.class);
                            intent1.putExtra("pthreadid", 0);
                            intent1.putExtra("kastid", 0);
                            intent1.putExtra("title", messageThreadObject.title);
                            intent1.putExtra("channelid", messageThreadObject.channelId);
                            intent1.putExtra("titlesub", messageThreadObject.subtitle);
                            if(messageThreadObject.channelType==4)
                                intent1.putExtra("threadtype", 4);
                            else
                                intent1.putExtra("threadtype", 3);
                            startActivity(intent1);
                        } else if (mThreadCursor.getCount() == 1){

                            // The cursor starts before the first row, so it must be moved before
                            // _id can be read.
                            mThreadCursor.moveToFirst();
                            Intent intent1 = new Intent(ShareActivity.this, KastChatActivity.class);
                            intent1.putExtra("pthreadid", mThreadCursor.getLong(mThreadCursor.getColumnIndex("_id")));
                            intent1.putExtra("kastid", 0);
                            intent1.putExtra("title", messageThreadObject.title);
                            intent1.putExtra("channelid", messageThreadObject.channelId);
                            intent1.putExtra("titlesub", messageThreadObject.subtitle);
                            if(messageThreadObject.channelType== 4)
                                intent1.putExtra("threadtype", 4);
                            else
                                intent1.putExtra("threadtype", 3);

                            startActivity(intent1);
                        } else {
                            Intent intent1 = new Intent(ShareActivity.this, ChatThreadList.class);
                            intent1.putExtra("kastid", 0);
                            intent1.putExtra("title", messageThreadObject.title);
                            intent1.putExtra("channelid", messageThreadObject.channelId);
                            startActivity(intent1);
                        }
                        // Closed after whichever branch ran, since none of them keeps the cursor.
                        mThreadCursor.close();
                        finish();
                        return;
                    case OnetoOneChat:

                        Intent temp1_intent = new Intent(ShareActivity.this, KastChatActivity.class);
                        // A one-to-one chat needs no lookup because threadId already holds the
                        // thread _id from the thread query. threadtype is fixed at 5 to match the
                        // ThreadType that selected this case.
                        temp1_intent.putExtra("pthreadid", messageThreadObject.threadId);
                        temp1_intent.putExtra("kastid", 0);
                        temp1_intent.putExtra("title", messageThreadObject.title);
                        temp1_intent.putExtra("channelid", messageThreadObject.channelId);
                        temp1_intent.putExtra("titlesub", messageThreadObject.subtitle);
                        temp1_intent.putExtra("threadtype", 5);
                        startActivity(temp1_intent);
                        finish();
                        return;
                    case KastChat:

                        LocalDataStore kastDataStore = new LocalDataStore(LKApp.instance);
                        // Makes the same count-based choice as ChannelChat, but the lookup is by
                        // kast ID (kastId), and threadtype passes on the row's original
                        // ThreadType held in threadType.
                        Cursor kastThreadCursor = kastDataStore.queryThreadsForKast(messageThreadObject.kastId);
                        if (kastThreadCursor.getCount() == 0) {
                            Intent intent1 = new Intent(ShareActivity.this, KastChatActivity.class);
                            intent1.putExtra("pthreadid", 0);
                            intent1.putExtra("kastid", 0);
                            intent1.putExtra("title", messageThreadObject.title);
                            intent1.putExtra("channelid", messageThreadObject.channelId);
                            intent1.putExtra("titlesub", messageThreadObject.subtitle);
                            intent1.putExtra("threadtype", messageThreadObject.threadType);
                            startActivity(intent1);
                        } else if (kastThreadCursor.getCount() == 1) {
                            kastThreadCursor.moveToFirst();
                            Intent intent1 = new Intent(ShareActivity.this, KastChatActivity.class);
                            intent1.putExtra("pthreadid", kastThreadCursor.getLong(kastThreadCursor.getColumnIndex("_id")));
                            intent1.putExtra("kastid", 0);
                            intent1.putExtra("title", messageThreadObject.title);
                            intent1.putExtra("channelid", messageThreadObject.channelId);
                            intent1.putExtra("titlesub", messageThreadObject.subtitle);
                            intent1.putExtra("threadtype", messageThreadObject.threadType);
                            startActivity(intent1);
                        } else {
                            Intent intent1 = new Intent(ShareActivity.this, ChatThreadList.class);
                            intent1.putExtra("kastid", 0);
                            intent1.putExtra("title", messageThreadObject.title);
                            intent1.putExtra("channelid", messageThreadObject.channelId);
                            startActivity(intent1);
                        }
                        kastThreadCursor.close();
                        finish();
                        return;

                }
            }
        });

    }

    /**
     * Keeps the launching intent only when it is ACTION_SEND with a non-null MIME type. Any other
     * action, or no intent at all, leaves shareIntent null.
     */
    public void readShareIntent(){
        // Cleared first so a share from an earlier launch never carries over into this one.
        shareIntent = null;
        // Get intent, action and MIME type

        Intent intent = getIntent();
        if (intent == null)
            return;
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            shareIntent = intent;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        listView = findViewById(R.id.list);

        loadShareTargets();
        // shareIntent is set here before any list tap can be handled, because click events are
        // dispatched only after onCreate returns.
        readShareIntent();

    }
}
