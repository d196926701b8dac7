package com.telbeto.veritak.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.ChatMessageAdapter;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.ChatMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One chat thread: lists the stored messages of the thread with ChatMessageAdapter, sends a typed
 * text message (mtype 25) through the app's ack queue, attaches media through the chat media
 * editors and reloads on the local chat broadcasts.
 * Callers put "pthreadid", "kastid" and "channelid" as int 0 or long, and "onetoonedestdid" as
 * long or String, so those are read type-tolerantly.
 */
public class KastChatActivity extends ReceiverBaseActivity {

    public ListView messageList;
    public ChatMessageAdapter adapter;
    ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

    long pThreadId;
    long kastId;
    long channelId;
    int threadType;
    String title;
    String titleSub;
    String oneToOneDestDid;
    String requestFrom;
    EditText messageText;

    /** Reloads when a message or a status change arrives for this thread. */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = threadKey();
            String ctid = intent.getStringExtra("ctid");
            if (pThreadId == 0 || key.isEmpty() || key.equals(ctid) || intent.getIntExtra("reloadadapter", 0) == 1) {
                if (pThreadId == 0) findThread();
                new LocalDataStore(KastChatActivity.this).markThreadRead(pThreadId);
                reloadMessages(true);
            }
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

    /** A cursor row of getThreadMessages / getChatMessage as the adapter shows it. */
    static ChatMessage toMessage(Cursor c) {
        int i = c.getColumnIndex("MediaDuration");
        return new ChatMessage(num(c, "_id"), c.getLong(c.getColumnIndex("PThreadID")), num(c, "MessageContentType"),
                str(c, "MessageContent"), str(c, "MsgFromName"), str(c, "MsgFromNo"), str(c, "MsgFromPhoto"),
                str(c, "CreatedDate"), str(c, "ReceivedDate"), str(c, "MediaPath"), num(c, "FromUserType"),
                num(c, "IsRead"), str(c, "MessageUID"), num(c, "MessageDelveryStatus"), num(c, "IsMyMsg"),
                num(c, "SysMsgType"), num(c, "MediaDLStatus"), num(c, "IsPreviewMedia"), num(c, "MediaSize"),
                num(c, "MediaStreamingType"), num(c, "ThreadType"), num(c, "MediaUploadStatus"), str(c, "MediaURL"),
                i < 0 ? 0 : c.getLong(i), str(c, "MsgFromDID"));
    }

    /**
     * The id the XMPP handler compares with LKApp.openChatThreadId: the other device id for a
     * one-to-one thread, else the server ThreadID; empty while the thread has none.
     */
    String threadKey() {
        if (threadType == 5 && !oneToOneDestDid.isEmpty()) return oneToOneDestDid;
        if (pThreadId == 0) return "";
        Cursor c = new LocalDataStore(this).getChatThreadInfo(pThreadId);
        String key = "";
        if (c.moveToFirst()) {
            key = str(c, threadType == 5 ? "ThreadCreatorDID" : "ThreadID");
        }
        c.close();
        return key;
    }

    /** A one-to-one chat opened with the other device id only: adopt its stored thread, if any. */
    void findThread() {
        if (threadType == 5 && !oneToOneDestDid.isEmpty()) {
            Cursor c = new LocalDataStore(this).getOneToOneThread(oneToOneDestDid);
            if (c.moveToFirst()) pThreadId = c.getLong(c.getColumnIndex("_id"));
            c.close();
        }
    }

    public void reloadMessages(boolean scrollToEnd) {
        messages.clear();
        if (pThreadId != 0) {
            Cursor c = new LocalDataStore(this).getThreadMessages(pThreadId);
            while (c.moveToNext()) {
                messages.add(toMessage(c));
            }
            c.close();
        }
        adapter.notifyDataSetChanged();
        if (scrollToEnd && !messages.isEmpty()) {
            messageList.setSelection(messages.size() - 1);
        }
    }

    /**
     * Stores the typed text as the user's own message and announces it like the chat media
     * announcement (MediaManager), with mtype 25, content type 0 and the text URL-encoded, as the
     * receiver URL-decodes "cmc". A one-to-one thread not yet accepted (status != 2) keeps the XML
     * for later instead of sending it.
     */
    public void sendMessage() {
        String text = messageText.getText().toString().trim();
        if (text.isEmpty()) return;
        LocalDataStore db = new LocalDataStore(this);
        if (pThreadId == 0) {
            pThreadId = db.createChatThread(kastId, channelId, oneToOneDestDid, threadType);
        }
        DeviceRegistrationRequest settings = LKApp.instance.session;
        String msgUid = System.currentTimeMillis() + "_" + settings.deviceId;
        long messageId = db.insertChatMessage(pThreadId, text, 0, 2, 0, msgUid, 0, "", "");

        Cursor cursor = db.getMessageRecord(pThreadId);
        cursor.moveToFirst();
        String chatId = cursor.getString(cursor.getColumnIndex("ThreadID"));
        String threadCreatorId = cursor.getString(cursor.getColumnIndex("ThreadCreatorDID"));
        int chatType = cursor.getInt(cursor.getColumnIndex("ThreadType"));
        int oneToOneStatus = cursor.getInt(cursor.getColumnIndex("ChatThreadOneToOneStatus"));
        long serverKastId = cursor.getLong(cursor.getColumnIndex("ServerKastID"));
        long serverChannelId = cursor.getLong(cursor.getColumnIndex("ChannelServerID"));
        cursor.close();

        String encoded;
        try {
            encoded = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encoded = text;
        }
        String displayName = settings.getDisplayName() == null ? null : TextUtils.htmlEncode(settings.getDisplayName());
        String xml = "<lkkast><mtype>25</mtype><ctid>" + chatId + "</ctid>" +
                "<cmct>0</cmct><cmc>" + encoded + "</cmc><cmfn>" + displayName +
                "</cmfn><cmfp>+" + settings.mobileNumber + "</cmfp><cmfu>" + settings.profilePhotoUrl + "</cmfu>" +
                "<cmdt>" + displayName + "</cmdt><cmdid>" + settings.deviceId + "</cmdid>" +
                "<cmtdid>" + threadCreatorId + "</cmtdid><kastid>" + serverKastId + "</kastid>" +
                "<channelid>" + serverChannelId + "</channelid><ctt>" + chatType + "</ctt>" +
                "<cmuid>" + msgUid + "</cmuid></lkkast>";
        if (chatType == 5 && oneToOneStatus != 2) {
            db.saveMessageXml(xml, messageId);
        } else {
            settings.sendAckRequest(xml, 25, msgUid, true, chatId);
        }
        messageText.setText("");
        LKApp.openChatThreadId = threadKey();
        reloadMessages(true);
    }

    /**
     * Avatar tap (one-to-one chat enabled): opens the one-to-one chat with the sender when the
     * sender is a stored chat contact.
     */
    public void openProfile(ChatMessage message) {
        if (message == null || message.creatorPhone == null || message.creatorPhone.isEmpty()) return;
        Cursor cur = new LocalDataStore(this).getContactByPhone(message.creatorPhone);
        if (cur.moveToFirst()) {
            Intent intent = new Intent(this, KastChatActivity.class);
            intent.putExtra("pthreadid", (long) 0);
            intent.putExtra("kastid", (long) 0);
            intent.putExtra("channelid", (long) 0);
            intent.putExtra("title", str(cur, "UserName"));
            intent.putExtra("titlesub", message.creatorPhone);
            intent.putExtra("threadtype", 5);
            intent.putExtra("onetoonedestdid", str(cur, "UserDID"));
            startActivity(intent);
        }
        cur.close();
    }

    /** Picker requests 41 image, 42 video, 43 audio, 44 document; 40 = a chat media editor. */
    void chooseMedia() {
        CharSequence[] kinds = {getString(R.string.title_activity_chat_image_editor),
                getString(R.string.title_activity_chat_video_editor),
                getString(R.string.title_activity_chat_audio_editor),
                getString(R.string.title_activity_pdfeditor)};
        new AlertDialog.Builder(this).setItems(kinds, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 41);
                        break;
                    case 1:
                        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 42);
                        break;
                    case 2:
                        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), 43);
                        break;
                    default:
                        startActivityForResult(new Intent(KastChatActivity.this, DocBrowserActivity.class), 44);
                        break;
                }
            }
        }).show();
    }

    /** The file path of a picked media Uri (MediaStore DATA column, else the Uri's path). */
    String pickedPath(Uri uri) {
        Cursor c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        String path = null;
        if (c != null) {
            if (c.moveToFirst()) path = c.getString(0);
            c.close();
        }
        return path == null ? uri.getPath() : path;
    }

    /** Opens the chat editor of the media type with the thread's extras. */
    void openEditor(Class<?> editor, String path) {
        LocalDataStore db = new LocalDataStore(this);
        String threadId = "";
        long serverKastId = 0;
        long serverChannelId = db.getServerChannelId(channelId);
        if (pThreadId != 0) {
            Cursor c = db.getMessageRecord(pThreadId);
            if (c.moveToFirst()) {
                threadId = str(c, "ThreadID");
                serverKastId = c.getLong(c.getColumnIndex("ServerKastID"));
                serverChannelId = c.getLong(c.getColumnIndex("ChannelServerID"));
            }
            c.close();
        } else if (kastId != 0) {
            Cursor c = db.getKast(kastId);
            if (c.moveToFirst()) serverKastId = c.getLong(c.getColumnIndex("KastServerID"));
            c.close();
        }
        Intent intent = new Intent(this, editor);
        intent.putExtra("selectedmedia", path);
        intent.putExtra("kastid", kastId);
        intent.putExtra("threadid", threadId);
        intent.putExtra("threadtype", threadType);
        intent.putExtra("pthreadid", pThreadId);
        intent.putExtra("serverkastid", serverKastId);
        intent.putExtra("serverchannelid", serverChannelId);
        intent.putExtra("channelID", channelId);
        intent.putExtra("onetoonedestdid", oneToOneDestDid);
        startActivityForResult(intent, 40);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 40) {
            // Result 5: sent; an editor opened on a new chat created the thread
            if (resultCode == 5 && data != null) {
                pThreadId = data.getLongExtra("pthreadid", pThreadId);
                LKApp.openChatThreadId = threadKey();
                reloadMessages(true);
            }
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        switch (requestCode) {
            case 41:
                openEditor(ChatImageEditorActivity.class, pickedPath(data.getData()));
                break;
            case 42:
                openEditor(ChatVideoEditorActivity.class, pickedPath(data.getData()));
                break;
            case 43:
                openEditor(ChatAudioEditorActivity.class, pickedPath(data.getData()));
                break;
            case 44:
                openEditor(ChatPDFEditorActivity.class, data.getData().getPath());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kast_chat);

        Intent intent = getIntent();
        pThreadId = intent.getLongExtra("pthreadid", 0);
        kastId = intent.getLongExtra("kastid", 0);
        channelId = intent.getLongExtra("channelid", 0);
        threadType = intent.getIntExtra("threadtype", 0);
        title = intent.getStringExtra("title");
        titleSub = intent.getStringExtra("titlesub");
        requestFrom = intent.getStringExtra("requestFrom");
        Object dest = intent.getExtras() == null ? null : intent.getExtras().get("onetoonedestdid");
        oneToOneDestDid = dest == null ? "" : String.valueOf(dest);
        if (pThreadId == 0) findThread();

        Toolbar toolbar = (Toolbar) findViewById(R.id.a_kastchat_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        ((TextView) findViewById(R.id.a_kastchat_toolbar_title)).setText(title == null ? "" : title);
        ((TextView) findViewById(R.id.a_kastchat_toolbar_subtitle)).setText(titleSub == null ? "" : titleSub);

        messageList = (ListView) findViewById(R.id.a_kastchat_list);
        adapter = new ChatMessageAdapter(this, messages);
        adapter.chatActivity = this;
        messageList.setAdapter(adapter);

        messageText = (EditText) findViewById(R.id.a_kastchat_msgtext);
        findViewById(R.id.a_kastchat_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseMedia();
            }
        });
        findViewById(R.id.a_kastchat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        reloadMessages(true);

        // Content shared from another app (ShareActivity): its text into the field, an image through the image editor
        if (ShareActivity.shareIntent != null) {
            messageText.setText(ShareActivity.shareIntent.getStringExtra(Intent.EXTRA_TEXT));
            Uri image = ShareActivity.shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (image != null && ShareActivity.shareIntent.getType().startsWith("image/")) {
                openEditor(ChatImageEditorActivity.class, pickedPath(image));
            }
            ShareActivity.shareIntent = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("KAST.CHAT.NEWMSG");
        filter.addAction("KAST.CHAT.MSG_STAT");
        registerReceiver(chatReceiver, filter);
        // Suppresses the notification for this thread while it is on screen
        LKApp.openChatThreadId = threadKey();
        if (pThreadId != 0) {
            new LocalDataStore(this).markThreadRead(pThreadId);
        }
        reloadMessages(false);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(chatReceiver);
        LKApp.openChatThreadId = "";
        super.onPause();
    }

    /** Opened from a notification in a task of its own: back goes to the home screen. */
    @Override
    public void onBackPressed() {
        if ("Notification".equals(requestFrom) && isTaskRoot()) {
            Intent home = new Intent(this, HomeActivity.class);
            home.putExtra("FragmentToPlace", "SubscribedChannel");
            startActivity(home);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
