/*
 * Shows a chosen file, checks its size, and stores a copy as an outgoing chat file message.
 * onCreate reads the thread ids and filePath from the intent, wires the cancel and send buttons,
 * and shows the file name through PdfItemView. Send runs validatePdf and then sendPdf, which
 * inserts a message row, copies the file as <messageId>.<extension> under LK/Chat/<pThreadId> with
 * savePdfToChat, records the media name and size, reads the row back into a ChatMessage for
 * MediaManager.updatePdfView, and finishes with result code 5. A failed copy deletes the row
 * again.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import com.telbeto.veritak.views.PdfItemView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ChatPDFEditorActivity extends ReceiverBaseActivity {
    public long kastId, channelId, serverKastId, serverChannelId, pThreadId;
    public int threadType;
    public String threadId;
    public String filePath;
    public String oneToOneDestDid;
    /**
     * Row id of the message inserted by sendPdf; it also names the copied file.
     */
    public long messageId;
    public Activity activity;
    public Typeface iconTypeface;
    /**
     * Byte size of filePath, measured in sendPdf before the copy and saved on the message row.
     */
    public long fileSize;
    /**
     * Text after the file name's last dot, set in sendPdf.
     */
    public String fileExtension;

    /**
     * Copies filePath to LK/Chat/<pthreadId>/<newName> in 1 KB blocks. It returns false on any
     * exception, and the streams are closed in either case.
     */
    public boolean savePdfToChat(String newName, Long pthreadId) {
        // Unlike the image editor's version, newName already includes the extension.
        boolean isSuccess = false;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            File tempdir;

            tempdir = new File(activity.getFilesDir() + "/LK");
            if (!tempdir.exists()) tempdir.mkdir();
            tempdir = new File(activity.getFilesDir() + "/LK/Chat");
            if (!tempdir.exists()) tempdir.mkdir();
            tempdir = new File(activity.getFilesDir() + "/LK/Chat/" + pthreadId);
            if (!tempdir.exists()) tempdir.mkdir();


            // newName "42.pdf" with pthreadId 7 gives LK/Chat/7/42.pdf; an older file under that
            // name is deleted first.
            String duplicatePath = activity.getFilesDir() + "/LK/Chat/" + pthreadId + "/" + newName;
            File duPath = new File(duplicatePath);
            if (duPath.exists()) duPath.delete();


            inStream = new FileInputStream(filePath);

            outStream = new FileOutputStream(duplicatePath);
            byte[] buffer = new byte[1024];
            int length;
            //copy the file content in bytes
            while ((length = inStream.read(buffer)) != -1) {

                // Only the bytes read in this pass are written, since the last read can fill less
                // than 1024.
                outStream.write(buffer, 0, length);

            }

            // The closes come before isSuccess is set, so a failure while flushing or closing the
            // output still returns false; the finally repeats them for the exception path.
            inStream.close();
            outStream.flush();
            outStream.close();
            isSuccess = true;

        } catch (Exception x) {
        } finally {
            try { if (inStream != null) inStream.close(); } catch (Exception e) { }
            try { if (outStream != null) outStream.close(); } catch (Exception e) { }
        }
        return isSuccess;

    }

    /**
     * On success the result code 5 carries "pthreadid"; cancel ends the activity without setting a
     * result.
     */
    public void finishEditing(boolean success) {
        if (success) {
            Intent intent = new Intent();
            intent.putExtra("pthreadid", pThreadId);
            setResult(5, intent);
            finish();
        } else {
            finish();
        }
    }

    public void setupPdfPlayer() {
        findViewById(R.id.pdf_player).setVisibility(View.VISIBLE);
        PdfItemView pdfplayer = new PdfItemView(this, findViewById(R.id.pdf_player), filePath);
        pdfplayer.setupPdfOpen();
        // Shows only the last path segment, for example "/sdcard/docs/report.pdf" shows
        // "report.pdf".
        TextView fileNameView=(TextView) findViewById(R.id.file_Name);
        File result=new File(filePath);
        fileNameView.setText(result.getName());

    }

    public void setupCancelButton() {
        Button btnCancel = (Button) findViewById(R.id.pdf_editor_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishEditing(false);
            }
        });
    }

    public void setupSendButton() {
        Button btnSend = (Button) findViewById(R.id.pdf_editor_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sendPdf runs only after validation passes; on failure validatePdf has already
                // shown a toast.
                if(validatePdf())
                sendPdf();
            }
        });
    }
    /**
     * Accepts only a non-empty path to an existing file of at most 10485760 bytes (10 × 1024 ×
     * 1024); a file of exactly that size passes. An oversized file gets the max-size toast with "
     * 10Mb", and any other failure gets the generic sending-error toast.
     */
    public boolean validatePdf() {
        boolean isSuccess = false;
        String result = "";
        if (!filePath.isEmpty()) {
            File file = new File(filePath);
            if (file.exists()) {
                long fileSize = file.length();
                if (fileSize > 10485760) result = getString(R.string.toast_maxsize) + " 10Mb";
                else isSuccess = true;
            }
        }


        if (!isSuccess) {
            if (result.isEmpty()) LKApp.instance.session.showToast(getString(R.string.error_media_sending), Toast.LENGTH_LONG);
            else LKApp.instance.session.showToast(result, Toast.LENGTH_LONG);
        }
        return isSuccess;
    }
    public void sendPdf() {

        findViewById(R.id.bg_progress).setVisibility(View.VISIBLE);

        if (pThreadId == 0) {
            LocalDataStore threadStore = new LocalDataStore(activity);
            pThreadId = threadStore.findOrCreateChatThread(kastId, channelId, oneToOneDestDid, threadType);

        }

        String msgUID = System.currentTimeMillis() + "_" + LKApp.instance.session.deviceId;
        // The message content is the bare file name.
        messageId = new LocalDataStore(activity).insertChatMessage(pThreadId,(new File(filePath)).getName(), 4, 2, 0, msgUID, 0, "", "");

        File file = new File(filePath);
        fileSize = file.length();
        // The name is split on literal dots and the last piece kept: "report.v2.pdf" gives "pdf",
        // "README" gives "README", and "a." gives "a" because split drops trailing empty pieces.
        fileExtension = file.getName().split("\\.")[file.getName().split("\\.").length - 1];
        // A failed copy removes the row again and closes the editor without a sent result.
        if (!savePdfToChat(Long.toString(messageId) + "." + fileExtension, pThreadId)) {
            new LocalDataStore(activity).deleteChatMessage(messageId);
            LKApp.instance.session.showToast(getString(R.string.error_media_sending), Toast.LENGTH_LONG);
            finishEditing(false);
            return;
        }

        // Records the new file name and the size measured before the copy.
        new LocalDataStore(activity).setChatMessageMedia(messageId + "." + fileExtension, fileSize, messageId);
        Cursor chatCursor = new LocalDataStore(activity).getChatMessages( messageId);
        ChatMessage localthread = new ChatMessage(
                chatCursor.getInt (chatCursor.getColumnIndex("_id")),
                chatCursor.getLong(chatCursor.getColumnIndex("PThreadID")),
                chatCursor.getInt(chatCursor.getColumnIndex("MessageContentType")),
                chatCursor.getString(chatCursor.getColumnIndex("MessageContent")),
                chatCursor.getString(chatCursor.getColumnIndex("MsgFromName")),
                chatCursor.getString(chatCursor.getColumnIndex("MsgFromNo")),
                chatCursor.getString(chatCursor.getColumnIndex("MsgFromPhoto")),
                chatCursor.getString(chatCursor.getColumnIndex("CreatedDate")),
                chatCursor.getString(chatCursor.getColumnIndex("ReceivedDate")),
                chatCursor.getString(chatCursor.getColumnIndex("MediaPath")),
                chatCursor.getInt(chatCursor.getColumnIndex("FromUserType")),
                chatCursor.getInt(chatCursor.getColumnIndex("IsRead")),

                chatCursor.getString(chatCursor.getColumnIndex("MessageUID")),
                chatCursor.getInt(chatCursor.getColumnIndex("MessageDelveryStatus")),
                chatCursor.getInt(chatCursor.getColumnIndex("IsMyMsg")),
                chatCursor.getInt(chatCursor.getColumnIndex("SysMsgType")),
                chatCursor.getInt(chatCursor.getColumnIndex("MediaDLStatus")),
                chatCursor.getInt(chatCursor.getColumnIndex("IsPreviewMedia")),
                chatCursor.getInt(chatCursor.getColumnIndex("MediaSize")),
                chatCursor.getInt(chatCursor.getColumnIndex("MediaStreamingType")),
                chatCursor.getInt(chatCursor.getColumnIndex("ThreadType")),
                chatCursor.getInt(chatCursor.getColumnIndex("MediaUploadStatus")),
                chatCursor.getString(chatCursor.getColumnIndex("MediaURL")),
                chatCursor.getLong(chatCursor.getColumnIndex("MediaDuration")),
                chatCursor.getString(chatCursor.getColumnIndex("MsgFromDID"))
        );

        chatCursor.close();
        MediaManager addNew = new MediaManager(activity);
        // The built message goes to updatePdfView with null as the second argument before the
        // editor closes with the success result.
        addNew.updatePdfView(localthread, null);
        finishEditing(true);

    }

    @Override
    public void onBackPressed() {
        finishEditing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_pdfeditor);

        activity = this;
        iconTypeface = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");

        Toolbar myToolbar = (Toolbar) findViewById(R.id.a_chat_pdfeditor_toolbar);
        setSupportActionBar(myToolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setElevation(0);
        ab.setTitle("");
        DeviceRegistrationRequest.tintNavigationIcon(myToolbar);

        DeviceRegistrationRequest.applyToolbarBackground(myToolbar);

        TextView toolbartextView = (TextView) findViewById(R.id.a_chat_pdfeditor_toolbar_title);
        toolbartextView.setText(getString(R.string.title_activity_pdfeditor));


        Intent intent = getIntent();

        filePath = intent.getStringExtra("selectedmedia");
        kastId = intent.getLongExtra("kastid", 0);
        threadId = intent.getStringExtra("threadid");

        threadType = intent.getIntExtra("threadtype", 0);
        pThreadId = intent.getLongExtra("pthreadid", 0);
        serverKastId = intent.getLongExtra("serverkastid", 0);
        serverChannelId = intent.getLongExtra("serverchannelid", 0);
        oneToOneDestDid = intent.getStringExtra("onetoonedestdid");
        channelId = intent.getLongExtra("channelID", 0);

        // The buttons are wired before the file view is built; all three run only after filePath
        // is read from the intent.
        setupCancelButton();
        setupSendButton();
        setupPdfPlayer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdfeditor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (item.getItemId()) {
            // The toolbar's up arrow cancels the same way as the cancel button.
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
