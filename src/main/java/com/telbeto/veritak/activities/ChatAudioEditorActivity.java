/*
 * Lets the user preview one audio file and send it to a chat thread. onCreate reads the file path
 * and thread details from the launching Intent and shows an AudioPlayer2 on the file. Send first
 * runs validateMedia. sendAudio then creates the thread if none was given, inserts a message row
 * and copies the file into app storage under the new message id. It records the file name and
 * size, reads the row back as a ChatMessage and hands it to MediaManager. The activity then
 * releases any playing AudioPlayer2 and finishes, returning result code 5 with the thread id only
 * after a send.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.database.BaseRequest;
import com.telbeto.veritak.models.ChatMessage;
import com.telbeto.veritak.utils.MediaManager;
import com.telbeto.veritak.views.AudioPlayer2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Previews a selected audio file and sends it as a chat message.
 */
public class ChatAudioEditorActivity extends ReceiverBaseActivity {
    public Typeface iconTypeface;
    /**
     * Set to this in onCreate and used as the Context for file paths and LocalDataStore.
     */
    public Activity activity;
    /**
     * Path of the chosen audio, from the "selectedmedia" extra.
     */
    public String mediaPath;
    public String mediaExtension;
    public long kastId ;
    public String threadId ;
    public int threadType;
    /**
     * Local thread id; 0 means there is no thread yet, and sendAudio replaces it with a newly
     * created one.
     */
    public long pThreadId ;
    public long serverKastId;
    public long serverChannelId ;
    public String oneToOneDestDid;
    public long channelId ;

    /**
     * Row id of the message inserted by sendAudio; it also names the copied file.
     */
    public long messageId;
    public long mediaSize;


    /**
     * Copies mediaPath into files/LK/Chat/<PThreadId>/<filename>, creating each folder level in
     * turn because mkdir makes only one level. Any exception is swallowed and returns false, and
     * the streams are closed either way.
     */
    public boolean copyMediaToLocal(String filename, Long PThreadId)
    {
        boolean isSuccessful =false;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            File folderLK =new File(activity.getFilesDir()+"/LK");
            if(!folderLK.exists())
                folderLK.mkdir();

            File folderChat =new File(activity.getFilesDir()+"/LK/Chat");
            if(!folderChat.exists())
                folderChat.mkdir();

            File folderThread =new File(activity.getFilesDir()+"/LK/Chat/"+PThreadId);
            if(!folderThread.exists())
                folderThread.mkdir();

            String oldFilePath = mediaPath;
            String newFilePath = activity.getFilesDir()+"/LK/Chat/"+PThreadId+"/"+filename;

            File newFile =new File(newFilePath);
            if (newFile.exists()) newFile.delete();

            int byteread = 0; // read bytes
            inStream = new FileInputStream(oldFilePath); //read file
            outStream = new FileOutputStream(newFilePath);
            byte[] buffer = new byte[1024];
            while ( (byteread = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, byteread);
            }
            inStream.close();

            outStream.flush();
            outStream.close();
            isSuccessful =true;


        }
        catch (Exception ex)
        {}
        finally {
            try { if (inStream != null) inStream.close(); } catch (Exception e) {}
            try { if (outStream != null) outStream.close(); } catch (Exception e) {}
        }

        return isSuccessful;

    }



    /**
     * After a send, result code 5 carries the thread id as "pthreadid", which matters when
     * sendAudio has just created the thread. Cancelling finishes without setting a result.
     */
    public void closeEditor(boolean sent) {
        if (sent) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("pthreadid", pThreadId);
            setResult(5, resultIntent);
            finish();
        } else finish();

    }

    public void showAudioPlayer() {


        findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
        // Plays the local file for preview; sendAudio and onDestroy release the player.
        AudioPlayer2 audiPlayer = new AudioPlayer2(this, findViewById(R.id.audio_player), mediaPath, 0);
        audiPlayer.setupLocalFile();
    }

    public void setupCancelButton() {

        Button cancelButton = (Button) findViewById(R.id.audio_editor_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    closeEditor(false);
                }
            }
        });

    }

    public void setupSendButton() {

        Button sendButton = (Button) findViewById(R.id.audio_editor_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is sent if validation fails; validateMedia has already shown the toast.
                if(validateMedia())
                { sendAudio(); }
            }
        });

    }

    /**
     * Accepts the file only if the path is non-empty, the file exists and its size is at most 10
     * MB, which is 10,485,760 bytes. A 12 MB file of 12,582,912 bytes gets the size toast; an
     * empty path or a missing file gets the generic sending error.
     */
    public boolean validateMedia() {

        boolean isValid = false;
        String msg = "";
        long maxAllowedSize = 10 * 1024 * 1024;//10 mb

        if (!mediaPath.isEmpty()) {
            File mediaFile = new File(mediaPath);
            if (mediaFile.exists()) {
                if (mediaFile.length() > maxAllowedSize) {

                    msg = getString(R.string.toast_maxsize)+" "+"10Mb";

                } else {
                    isValid = true;
                }
            }
        }

        if (!isValid) {

            if (msg.isEmpty())
                LKApp.instance.session.showToast(getString(R.string.error_media_sending), Toast.LENGTH_LONG);
            else
                LKApp.instance.session.showToast(msg, Toast.LENGTH_LONG);

        }

        return isValid;
    }

    public void sendAudio()
    {
        // Shows the progress overlay; it is never hidden because every path ends by finishing the
        // activity.
        findViewById(R.id.bg_progress).setVisibility(View.VISIBLE);

        if(pThreadId ==0) {

            // Thread creation comes before the insert because the message row needs a thread id.
            pThreadId = new LocalDataStore(activity).createThread(kastId, channelId, oneToOneDestDid, threadType);
        }

        // Unique id made from the current time in milliseconds, an underscore and the device id.
        String messageUID= System.currentTimeMillis()+"_"+ LKApp.instance.session.deviceId;
        // The message row is inserted with an empty media name; the name is filled in only after
        // the copy succeeds.
        messageId =
                new LocalDataStore(activity).insertMessage(pThreadId,
                        "",
                        3,
                        2,
                        0,
                        messageUID,
                        0,
                        "",
                        "");

        //copy file
        File mediafile=new File(mediaPath);
        mediaSize =mediafile.length();
        String tempVar= mediafile.getName();
        // Takes the text after the last dot: "clip.mp3" gives "mp3", and a name with no dot gives
        // the whole name.
        mediaExtension =tempVar.split("\\.")[tempVar.split("\\.").length-1];
        // The copy is stored as <messageId>.<ext>, matching the name recorded just below. If the
        // copy failed, the row goes again and the editor closes without a sent result.
        if(!copyMediaToLocal(Long.toString(messageId)+"."+mediaExtension,pThreadId)) {
            new LocalDataStore(activity).deleteChatMessage(messageId);
            LKApp.instance.session.showToast(getString(R.string.error_media_sending), Toast.LENGTH_LONG);
            closeEditor(false);
            return;
        }
        new LocalDataStore(activity).updateMessageMedia(messageId+"."+mediaExtension,mediaSize,messageId);

        // Reads the stored row back so the ChatMessage holds every column as saved, including the
        // media name and size just written.
        Cursor aCursor = new LocalDataStore(activity).getMessageCursor(messageId);
        ChatMessage chatMessage =
                new ChatMessage(aCursor.getInt(aCursor.getColumnIndex("_id")),
                        aCursor.getLong(aCursor.getColumnIndex("PThreadID")),
                        aCursor.getInt(aCursor.getColumnIndex("MessageContentType")),
                        aCursor.getString(aCursor.getColumnIndex("MessageContent")),
                        aCursor.getString(aCursor.getColumnIndex("MsgFromName")),
                        aCursor.getString(aCursor.getColumnIndex("MsgFromNo")),
                        aCursor.getString(aCursor.getColumnIndex("MsgFromPhoto")),
                        aCursor.getString(aCursor.getColumnIndex("CreatedDate")),
                        aCursor.getString(aCursor.getColumnIndex("ReceivedDate")),
                        aCursor.getString(aCursor.getColumnIndex("MediaPath")),
                        aCursor.getInt(aCursor.getColumnIndex("FromUserType")),
                        aCursor.getInt(aCursor.getColumnIndex("IsRead")),
                        aCursor.getString(aCursor.getColumnIndex("MessageUID")),
                        aCursor.getInt(aCursor.getColumnIndex("MessageDelveryStatus")),
                        aCursor.getInt(aCursor.getColumnIndex("IsMyMsg")),
                        aCursor.getInt(aCursor.getColumnIndex("SysMsgType")),
                        aCursor.getInt(aCursor.getColumnIndex("MediaDLStatus")),
                        aCursor.getInt(aCursor.getColumnIndex("IsPreviewMedia")),
                        aCursor.getInt(aCursor.getColumnIndex("MediaSize")),
                        aCursor.getInt(aCursor.getColumnIndex("MediaStreamingType")),
                        aCursor.getInt(aCursor.getColumnIndex("ThreadType")),
                        aCursor.getInt(aCursor.getColumnIndex("MediaUploadStatus")),
                        aCursor.getString(aCursor.getColumnIndex("MediaURL")),
                        aCursor.getLong(aCursor.getColumnIndex("MediaDuration")) ,
                        aCursor.getString(aCursor.getColumnIndex("MsgFromDID")));

        aCursor.close();

        MediaManager medManager =new MediaManager(activity);
        // Passes no player view, only the message.
        medManager.updateAudioView(chatMessage,(AudioPlayer2) null);

        // Stops preview playback before leaving; the check uses the static mediaPlayer but
        // releases currentPlayer.
        if(AudioPlayer2.mediaPlayer !=null )
            AudioPlayer2.currentPlayer.releasePlayer();
        closeEditor(true);
    }

    @Override
    public void onBackPressed() {

        closeEditor(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_audio_editor);

        activity = this;
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_chat_audioeditor_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");

        BaseRequest.applyToolbarBackground(toolbar);
        BaseRequest.tintOverflowIcon(toolbar);

        ((TextView) findViewById(R.id.a_chat_audioeditor_toolbar_title)).setText(getString(R.string.title_activity_chat_audio_editor));

        Intent intent = getIntent();

        mediaPath = intent.getStringExtra("selectedmedia");
        kastId = intent.getLongExtra("kastid", 0);
        threadId = intent.getStringExtra("threadid");
        threadType = intent.getIntExtra("threadtype", 0);
        pThreadId = intent.getLongExtra("pthreadid", 0);
        serverKastId = intent.getLongExtra("serverkastid", 0);
        serverChannelId = intent.getLongExtra("serverchannelid", 0);
        oneToOneDestDid = intent.getStringExtra("onetoonedestdid");
        channelId = intent.getLongExtra("channelID", 0);


        setupCancelButton();
        setupSendButton();
        showAudioPlayer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_chat_audio_editor, menu);
        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Also releases on destroy, so playback stops when the screen closes through Back, Cancel
        // or Up.
        if(AudioPlayer2.mediaPlayer !=null )
            AudioPlayer2.currentPlayer.releasePlayer();

    }

/**
 * Up behaves like Cancel and closes without a result.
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
            closeEditor(false);
            break;


    }

    return super.onOptionsItemSelected(item);
}
}
