/*
 * Lets the user preview a picked video and send it into a chat thread. onCreate reads the thread
 * and source details from the launching intent into public fields. It then shows the video in a
 * VideoPlayerView and wires the cancel and send buttons. Send runs isMediaValid, then sendMedia.
 * sendMedia creates the thread if needed, inserts a message row, and copies the file and a JPEG
 * thumbnail under the app's files directory. It then stores the media name and size on the row,
 * rebuilds the row as a ChatMessage for MediaManager and finishes with a result. Cancel, back and
 * the home arrow all finish without that result.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.ChatMessage;
import com.telbeto.veritak.utils.MediaManager;
import com.telbeto.veritak.views.VideoPlayerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChatVideoEditorActivity extends ReceiverBaseActivity {

    //activity objects
    public Activity activity;

    //local variables
    public boolean isSending = false;
    /**
     * Path of the picked video from the selectedmedia extra; validation, copying, the thumbnail
     * and the player all read it.
     */
    public String mediaPath;
    public long kastId;
    public String threadId;
    public int threadType;
    /**
     * Local chat thread row id; 0 means no thread exists yet, in which case sendMedia creates one,
     * stores its id here and finishEditing returns it.
     */
    public long pThreadId;
    /**
     * Row id of the message inserted by sendMedia; it also names the copied file and its
     * thumbnail.
     */
    public long messageId;
    public long serverKastId;
    public long serverChannelId;
    public long channelId;
    public String oneToOneDestDid;
    /**
     * Set by sendMedia from the source file: the size in bytes and the text after the last dot of
     * its name.
     */
    public long mediaSize;
    public String mediaExtension;

    //Icon type face
    public Typeface iconTypeface;

    /**
     * Writes a MINI_KIND thumbnail of mediaPath as a quality-100 JPEG to
     * LK/Chat/<threadId>/pv<mediaId>.jpeg in the files directory, replacing any earlier file. It
     * returns false when the source file is missing or closing the output throws. sendMedia calls
     * it only after copyMediaToChat has created the thread folder the output stream writes into.
     */
    public boolean createVideoPreview(String mediaId, Long threadId){
        boolean result = false;

        File srcMedia = new File(mediaPath);
        String destFile = activity.getFilesDir() + "/LK/Chat/" + threadId + "/pv" + mediaId + ".jpeg";
        File destMedia = new File(destFile);

        //Delete existing file if exists
        if(destMedia.exists()) destMedia.delete();

        if(srcMedia.exists()){
            Bitmap previewBitmap = ThumbnailUtils.createVideoThumbnail(srcMedia.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(destFile);
                previewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
            } finally {
                try{
                    if (out != null) {
                        out.close();
                        if (previewBitmap != null) previewBitmap.recycle();
                        previewBitmap = null;
                    }
                } catch (IOException e) {
                    return result;
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * With goToChat it finishes with result code 5 and the pthreadid extra, so the caller gets the
     * thread the message went into, including one just created by sendMedia. Otherwise it finishes
     * with no result set.
     */
    public void finishEditing(boolean goToChat){
        if(goToChat){
            Intent ret = new Intent();
            ret.putExtra("pthreadid", pThreadId);
            setResult(5, ret);
            finish();
        }else{
            finish();
        }
    }

    /**
     * Copies mediaPath to LK/Chat/<threadId>/<mediaId> in the files directory. It returns true
     * only when the copy and both closes succeed; any exception yields false. Example: messageId
     * 42 and an mp4 source give LK/Chat/<threadId>/42.mp4.
     */
    public boolean copyMediaToChat(String mediaId, Long threadId){

        boolean result = false;
        try{
            //Create required folders
            File f = new File(activity.getFilesDir() + "/LK");
            if(!f.exists()) f.mkdir();
            f = new File(activity.getFilesDir() + "/LK/Chat");
            if(!f.exists()) f.mkdir();
            f = new File(activity.getFilesDir() + "/LK/Chat/" + threadId);
            if(!f.exists()) f.mkdir();

            String destFile = activity.getFilesDir() + "/LK/Chat/" + threadId + "/" + mediaId;
            File destMedia = new File(destFile);
            //Delete existing file if exists
            if(destMedia.exists()) destMedia.delete();

            InputStream in = new FileInputStream(mediaPath);
            try {
                OutputStream out = new FileOutputStream(destFile);
                try {
                    // Plain 1 KB buffered copy; the streams are closed even if a read or write
                    // error occurs.
                    byte[] buf = new byte[1024];
                    int len;

                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            result = true;
        }catch (Exception e){
        }

        return result;
    }

    public void showVideoPlayer(){
        // The player container is made visible before the VideoPlayerView is built over it.
        findViewById(R.id.video_player).setVisibility(View.VISIBLE);
        VideoPlayerView vw = new VideoPlayerView(this, findViewById(R.id.video_player), mediaPath, 0);
        vw.showIdle();
    }

    public void setupCancelButton(){
        Button btnCancel = (Button)findViewById(R.id.video_editor_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishEditing(false);
            }
        });

    }

    /**
     * A tap validates first; invalid media only shows a toast and leaves the editor open.
     */
    public void setupSendButton(){

        Button btnPlayStop = (Button)findViewById(R.id.video_editor_send);
        btnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isMediaValid())
                    sendMedia();

            }
        });
    }

    /**
     * Passes only for a non-empty path to an existing file of at most 16,777,216 bytes
     * (16*1024*1024). A file of exactly that size passes; one byte more shows the max-size text
     * with " 16Mb" appended. An empty path or missing file shows the generic sending error
     * instead.
     */
    public boolean isMediaValid(){
        boolean result = false;
        String errMsg = "";

        //Validate media path
        if(!mediaPath.isEmpty()){
            File sourceMedia = new File(mediaPath);
            if(sourceMedia.exists()){

                //Reject media larger than 16 MB
                long mxSize = 16*1024*1024;
                if(sourceMedia.length() > mxSize){
                    errMsg = activity.getString(R.string.toast_maxsize) + " 16Mb" ;
                }else{
                    result = true;
                }

            }
        }

        if(!result) {
            if (errMsg.isEmpty()) errMsg = activity.getString(R.string.error_media_sending);
            LKApp.instance.session.showToast(errMsg, Toast.LENGTH_LONG);
        }
        return result;
    }

    /**
     * The steps keep this order. The row is inserted first because its id names the copied file
     * and thumbnail. The row gets that name and size only after the copy succeeds.
     */
    public void sendMedia(){
        findViewById(R.id.bg_progress).setVisibility(View.VISIBLE);

        //Create or Get the threadID
        if(pThreadId == 0){
            pThreadId = new LocalDataStore(activity).createChatThread(kastId, channelId, oneToOneDestDid, threadType);
        }

        long curTime = System.currentTimeMillis();
        // The UID is the current time in milliseconds joined to the device id with an underscore,
        // as in 1234_<deviceId>.
        String msgUid = curTime + "_" + LKApp.instance.session.deviceId;
        int fromType = 2;

        // The row starts with empty content; updateChatMessageMedia fills in the media name and
        // size later.
        messageId = new LocalDataStore(activity).insertChatMessage(pThreadId, "", 2, fromType, 0, msgUid, 0, "", "");

        File mediaFile = new File(mediaPath);
        mediaSize = mediaFile.length();
        // The extension is the last dot-separated part of the name. clip.final.mp4 gives mp4,
        // while a name with no dot, such as clip, gives the whole name.
        String[] mediaNameParts = mediaFile.getName().split("\\.");
        mediaExtension = mediaNameParts[mediaNameParts.length-1];

        // A failed copy removes the row again and closes the editor without a sent result.
        if(!copyMediaToChat(Long.toString(messageId) + "." + mediaExtension, pThreadId)){
            new LocalDataStore(activity).deleteChatMessage(messageId);
            LKApp.instance.session.showToast(activity.getString(R.string.error_media_sending), Toast.LENGTH_LONG);
            finishEditing(false);
            return;
        }
        // The thumbnail's return value is not checked, so a failed preview does not stop the send.
        createVideoPreview(Long.toString(messageId), pThreadId);

        new LocalDataStore(activity).updateChatMessageMedia(messageId + "." + mediaExtension, mediaSize, messageId);

        // The message is read back from its stored row into a ChatMessage and handed to
        // MediaManager before the editor closes with the thread id.
        Cursor cursevent = new LocalDataStore(activity).getChatMessage(messageId);

        ChatMessage msg = new ChatMessage(cursevent.getInt(cursevent.getColumnIndex("_id")),
                cursevent.getLong(cursevent.getColumnIndex("PThreadID")),
                cursevent.getInt(cursevent.getColumnIndex("MessageContentType")),
                cursevent.getString(cursevent.getColumnIndex("MessageContent")),
                cursevent.getString(cursevent.getColumnIndex("MsgFromName")),
                cursevent.getString(cursevent.getColumnIndex("MsgFromNo")),
                cursevent.getString(cursevent.getColumnIndex("MsgFromPhoto")),
                cursevent.getString(cursevent.getColumnIndex("CreatedDate")),
                cursevent.getString(cursevent.getColumnIndex("ReceivedDate")),
                cursevent.getString(cursevent.getColumnIndex("MediaPath")),
                cursevent.getInt(cursevent.getColumnIndex("FromUserType")),
                cursevent.getInt(cursevent.getColumnIndex("IsRead")),
                cursevent.getString(cursevent.getColumnIndex("MessageUID")),
                cursevent.getInt(cursevent.getColumnIndex("MessageDelveryStatus")),
                cursevent.getInt(cursevent.getColumnIndex("IsMyMsg")),
                cursevent.getInt(cursevent.getColumnIndex("SysMsgType")),
                cursevent.getInt(cursevent.getColumnIndex("MediaDLStatus")),
                cursevent.getInt(cursevent.getColumnIndex("IsPreviewMedia")),
                cursevent.getInt(cursevent.getColumnIndex("MediaSize")),
                cursevent.getInt(cursevent.getColumnIndex("MediaStreamingType")),
                cursevent.getInt(cursevent.getColumnIndex("ThreadType")),
                cursevent.getInt(cursevent.getColumnIndex("MediaUploadStatus")),
                cursevent.getString(cursevent.getColumnIndex("MediaURL")),
                cursevent.getLong(cursevent.getColumnIndex("MediaDuration")),
                cursevent.getString(cursevent.getColumnIndex("MsgFromDID")));
        cursevent.close();

        new MediaManager(activity).updateVideoView(msg, null);

        finishEditing(true);
    }

    @Override
    public void onBackPressed(){
        finishEditing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_video_editor);
        activity = this;
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.a_chat_videoeditor_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(0);
        getSupportActionBar().setTitle("");
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);

        DeviceRegistrationRequest.tintNavigationIcon(toolbar);

        TextView tb = (TextView) findViewById(R.id.a_chat_videoeditor_toolbar_title);
        tb.setText(getString(R.string.title_activity_chat_video_editor));

        Intent intent = getIntent();
        // Missing extras leave the string fields null and the numeric ones 0. A pthreadid of 0
        // makes sendMedia create a thread.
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

        showVideoPlayer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat_video_editor, menu);
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(VideoPlayerView.player != null)
            VideoPlayerView.playingView.stopPlayback();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (item.getItemId()){
            // The home arrow closes the editor without a result, as cancel and back do.
            case android.R.id.home:
                finishEditing(false);
                break;
        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
