package com.telbeto.veritak.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.ChatThreadAdapter;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.ChatThreadItem;

import java.util.ArrayList;

/**
 * Picks one of the chat threads of a kast ("kastid" != 0) or of a chat channel ("channelid") and
 * opens it in KastChatActivity. Callers put kastid/channelid as int 0 or long.
 */
public class ChatThreadList extends ReceiverBaseActivity {

    ListView threadList;
    ChatThreadAdapter adapter;
    ArrayList<ChatThreadItem> items = new ArrayList<ChatThreadItem>();
    long kastId;
    long channelId;
    String title;

    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadThreads();
        }
    };

    static String str(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        String s = i < 0 ? null : c.getString(i);
        return s == null ? "" : s;
    }

    static int num(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getInt(i);
    }

    void loadThreads() {
        LocalDataStore db = new LocalDataStore(this);
        Cursor c = kastId != 0 ? db.getChatThreadForKast(kastId) : db.getChannelThreads(channelId);
        items.clear();
        while (c.moveToNext()) {
            ChatThreadItem item = new ChatThreadItem();
            item.id = num(c, "_id");
            item.threadType = num(c, "ThreadType");
            item.unreadCount = num(c, "UnReadCount");
            item.contentType = num(c, "MessageContentType");
            item.timestamp = str(c, "CreatedDate");
            item.timeAgo = item.timestamp;
            item.text = str(c, "MessageContent");
            item.channelId = c.getLong(c.getColumnIndex("ChannelID"));
            item.urlPath = num(c, "URLPath");
            item.urlType = num(c, "URLType");
            item.localPath = str(c, "MediaPath");
            item.remoteUrl = str(c, "URL");
            item.title = str(c, "Title");
            item.subtitle = str(c, "ChannelName");
            item.channelName = item.subtitle;
            item.kastId = c.getLong(c.getColumnIndex("KastID"));
            item.oneToOneDestId = str(c, "ThreadID");
            item.deliveryStatus = num(c, "MessageDelveryStatus");
            item.isMine = num(c, "IsMyMsg");
            item.creatorId = str(c, "ThreadCreatorDID");
            item.groupName = str(c, "ThreadCreatorName");
            item.senderName = str(c, "MsgFromName");
            item.senderPhone = str(c, "ThreadCreatorNo");
            item.photoUrl = str(c, "ThreadPhotoURL");
            items.add(item);
        }
        c.close();
        adapter.notifyDataSetChanged();
    }

    void openThread(ChatThreadItem item) {
        Intent chat = new Intent(this, KastChatActivity.class);
        chat.putExtra("pthreadid", (long) item.id);
        chat.putExtra("kastid", item.kastId);
        chat.putExtra("title", title);
        chat.putExtra("channelid", item.channelId);
        chat.putExtra("titlesub", item.groupName);
        chat.putExtra("threadtype", item.threadType);
        chat.putExtra("onetoonedestdid", item.oneToOneDestId);
        startActivityForResult(chat, 26);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_thread_list);

        Intent intent = getIntent();
        kastId = intent.getLongExtra("kastid", 0);
        channelId = intent.getLongExtra("channelid", 0);
        title = intent.getStringExtra("title");

        Toolbar toolbar = (Toolbar) findViewById(R.id.a_chatthreads_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title == null ? "" : title);
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);

        threadList = (ListView) findViewById(R.id.a_chatthreads_list);
        threadList.setEmptyView(findViewById(R.id.a_chatthreads_empty));
        adapter = new ChatThreadAdapter(this, items);
        threadList.setAdapter(adapter);
        threadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openThread(items.get(position));
            }
        });
        loadThreads();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 26) {
            loadThreads();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("KAST.CHAT.NEWMSG");
        filter.addAction("KAST.CHAT.MSG_STAT");
        registerReceiver(chatReceiver, filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(chatReceiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
