/*
 * Shows a picked image, lets the user re-pick and crop it, and then stores it as an outgoing chat
 * image message. onCreate reads the thread and channel ids and the starting image path from the
 * launching intent, builds the preview and wires the cancel and send buttons. Pick and crop
 * results come back through onActivityResult, which replaces mediaPath, the shared field that
 * sendImage later resizes into LK/Chat/<pThreadId>/<messageId>.jpeg through saveToChatFolder.
 * sendImage inserts the message row first, because its id names the file, then either deletes the
 * row when nothing was saved or records the media and finishes with result code 5.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.telbeto.veritak.utils.ImageHelper;
import com.telbeto.veritak.utils.MediaManager;
import com.telbeto.veritak.views.MediaItemView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChatImageEditorActivity extends ReceiverBaseActivity {

    /**
     * Read from the "threadtype" extra (default 0) and only used when sendImage has to find or
     * create the local thread.
     */
    public int threadType;
    /**
     * Set to true each time a crop result replaces mediaPath.
     */
    public boolean imageChanged = false;
    public String threadId;
    /**
     * Path of the image that is shown and later sent: starts as the "selectedmedia" extra and is
     * replaced by pick and crop results.
     */
    public String mediaPath;
    /**
     * Built in setupImagePlayer during onCreate, so it exists before any activity result arrives;
     * the request-code-4 branch swaps in a new instance.
     */
    MediaItemView imagePlayer;

    /**
     * Two separate flows share this callback: the crop library's request codes, and the numeric
     * codes 1 (a picked photo, sent to startCrop) and 4 (the system crop started by startCrop).
     * Any exception in either flow is caught by the outer handler and ends handling of that result
     * silently.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // A successful library pick goes to cropImage, whose square crop comes back later as
            // Crop.REQUEST_CROP.
            if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
                cropImage(intent.getData());
            } else if (requestCode == Crop.REQUEST_CROP) {
                // Passed on for every result code; handleCropResult itself tells success from
                // error and does nothing on cancel.
                handleCropResult(resultCode, intent);
            }

            // A separate if chain from the one above, so request codes 1 and 4 are checked
            // whatever the library branch did.
            if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        startCrop(intent);
                    }
                }

            } else if (requestCode == 4) {
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        // get the returned data
                        Uri imageUri = intent.getData();
                        if (imageUri != null) {
                            String selectedPath = getRealPathFromUri(imageUri);

                            imagePlayer.loadImage(selectedPath, false, "");

                            mediaPath = selectedPath;

                        } else {
                            // get the cropped bitmap
                            Bitmap photo = (Bitmap) intent.getExtras().getParcelable("data");

                            // mkdir creates only the final directory, so this needs LK to exist
                            // already; if it is missing, the stream below fails and the catch
                            // shows the toast.
                            File storageDir = new File(getApplicationContext().getFilesDir() + "/LK/imageprocesser");
                            if (!storageDir.exists()) storageDir.mkdir();
                            // The file name is the current time in milliseconds, for example
                            // "1700000000000.jpeg"; the same name is passed to loadImage and
                            // decides which file survives the cleanup below.
                            String time = System.currentTimeMillis() + ".jpeg";
                            String fullPath = getApplicationContext().getFilesDir() + "/LK/imageprocesser/" + time;

                            FileOutputStream out = null;
                            try {

                                out = new FileOutputStream(fullPath);
                                // JPEG quality 100 is the highest setting.
                                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                imagePlayer.loadImage(fullPath, true, time);

                                mediaPath = fullPath;

                                //Delete all other cropped files
                                for (File tmp : storageDir.listFiles()) {
                                    if (!tmp.getName().equals(time)) {
                                        tmp.delete();
                                    }
                                }


                                imageChanged = true;
                            } catch (Exception e) {
                                Toast.makeText(this, "Could not save the cropped image", Toast.LENGTH_SHORT).show();
                            } finally {
                                try {
                                    // The stream is closed and the bitmap recycled only when the
                                    // stream was opened; recycling comes after compress has
                                    // finished reading it.
                                    if (out != null) {
                                        out.close();
                                        photo.recycle();
                                    }
                                } catch (IOException e) {
                                }
                            }

                        }

                        // After a code-4 result the preview is rebuilt for the new mediaPath, or
                        // the set-photo view is hidden when the path is empty.
                        if (mediaPath.isEmpty()) {
                            findViewById(R.id.a_setting_profile_setphoto).setVisibility(View.GONE);
                        } else {

                            // Unlike setupImagePlayer, this rebuild does not call
                            // setPlayButtonVisible.
                            imagePlayer = new MediaItemView(this, findViewById(R.id.image_player), mediaPath);
                            imagePlayer.loadFullView();
                            imagePlayer.setCropEnabled(true);
                            imagePlayer.squareCrop = false;
                            findViewById(R.id.image_player).setVisibility(View.VISIBLE);
                        }

                    }
                }
            }

        } catch (Exception e) {
        }

    }
    /**
     * All are read from intent extras in onCreate with default 0; a pThreadId of 0 means the local
     * thread is not yet known and sendImage resolves it.
     */
    public long kastId, channelId, serverKastId, serverChannelId, pThreadId;
    public String oneToOneDestDid;
    /**
     * Set to this in onCreate and used as the context for LocalDataStore, MediaManager and the
     * files directory, so onCreate must run before any of those calls.
     */
    public Activity activity;
    public Typeface iconTypeface;

    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            //Get the cropped image path from the result and load it in the image view
            String path = Crop.getOutput(result).toString();
            String[] patharray = path.split("/LK/imageprocesser/");
            String onlyname = patharray[patharray.length - 1];

            String confirmedpath = getFilesDir() + "/LK/imageprocesser/" + onlyname;

            imagePlayer.loadImage(confirmedpath, false, "");
            mediaPath = confirmedpath;
            imageChanged = true;

        }
        else if (resultCode == Crop.RESULT_ERROR) {
            // On a crop error the library's Throwable message is shown as a toast; other result
            // codes, such as cancel, change nothing.
            final Throwable e = Crop.getError(result);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The destination is a millisecond-named file in imageprocesser; the source is first
     * compressed through MediaManager and the crop is forced square, returning as
     * Crop.REQUEST_CROP.
     */
    private void cropImage(Uri sourceUri) {
        Uri destinationUri = Uri.fromFile(new File(getFilesDir() + "/LK/imageprocesser", Long.toString(System.currentTimeMillis()) + ".jpeg"));
        Uri compressedImg = new MediaManager(activity).compressImageToFile(sourceUri, false);
        Crop.of(compressedImg, destinationUri).asSquare().start(this);
    }
    /**
     * Looks up the DATA column of MediaStore for the Uri; the finally closes the cursor even when
     * getColumnIndexOrThrow throws.
     */
    private String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds LK, LK/Chat and LK/Chat/<pthreadId> one level at a time because mkdir makes only the
     * last directory, then resizes mediaPath into <fileName>.jpeg, for example fileName "42" and
     * pthreadId 7 give LK/Chat/7/42.jpeg.
     */
    public long saveToChatFolder(String fileName, Long pthreadId) {
        long size = 0;
        try {

            File mediaStorageDir = new File(activity.getFilesDir() + "/LK");
            if (!mediaStorageDir.exists()) mediaStorageDir.mkdir();
            mediaStorageDir = new File(activity.getFilesDir() + "/LK/Chat");
            if (!mediaStorageDir.exists()) mediaStorageDir.mkdir();
            mediaStorageDir = new File(activity.getFilesDir() + "/LK/Chat/" + pthreadId);
            if (!mediaStorageDir.exists()) mediaStorageDir.mkdir();

            String duplicatePath = activity.getFilesDir() + "/LK/Chat/" + pthreadId + "/" + fileName + ".jpeg";
            File duPath = new File(duplicatePath);
            // Any file left under the same name is removed so the resize writes a fresh file.
            if (duPath.exists()) duPath.delete();


            // Create a media file name
            File mediaFile = new File(mediaStorageDir, fileName + ".jpeg");

            ImageHelper ihelper = new ImageHelper(activity);
            ihelper.resizeImage(mediaPath, mediaFile.getAbsolutePath());


            //Delete all the files in the image processing folder
            File imageprocessor = new File(getApplicationContext().getFilesDir() + "/LK/imageprocesser");
            if (imageprocessor.exists()) {
                for (File file : imageprocessor.listFiles())
                    if (file.exists()) file.delete();
            }


            // This returns the byte size of the saved file. It stays 0 if anything threw before
            // this line, and the caller then drops the message.
            size = mediaFile.length();


        } catch (Exception x) {
        }
        return size;
    }

    /**
     * On success the result code 5 carries "pthreadid", which can be a thread that sendImage just
     * created; otherwise the activity ends without setting a result.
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

    // photo selected
    public void startCrop(Intent intent) {
        // mediaPath is replaced by the picked file's MediaStore path here, before the crop runs.
        Uri selectedImageUri = intent.getData();
        String[] imageUriColofil = {MediaStore.Images.Media.DATA};
        Cursor mCursor = getContentResolver().query(selectedImageUri, imageUriColofil, null, null, null);
        mCursor.moveToFirst();
        int imageColIndex = mCursor.getColumnIndex(imageUriColofil[0]);
        mediaPath = mCursor.getString(imageColIndex);
        mCursor.close();

        // The system crop intent asks for the cropped bitmap back in the result (return-data) and
        // returns as request code 4; an exception while starting it is ignored.
        if (!mediaPath.isEmpty()) {
            try {
                Intent photoPickerIntent = new Intent("com.android.camera.action.CROP");
                File file = new File(mediaPath);
                Uri uri = Uri.fromFile(file);
                photoPickerIntent.setDataAndType(uri, "image/*");
                photoPickerIntent.putExtra("crop", "true");
                photoPickerIntent.putExtra("scale", true);
                photoPickerIntent.putExtra("return-data", true);
                startActivityForResult(photoPickerIntent, 4);
            }

            catch (Exception e) {
            }
        }
    }

    /**
     * Needs mediaPath already read from the intent, so onCreate calls it after the extras.
     */
    public void setupImagePlayer() {
        findViewById(R.id.image_player).setVisibility(View.VISIBLE);
        imagePlayer = new MediaItemView(this, findViewById(R.id.image_player), mediaPath);
        imagePlayer.loadFullView();
        imagePlayer.setCropEnabled(true);
        imagePlayer.setPlayButtonVisible(true);
        imagePlayer.squareCrop = false;
    }

    public void setupCancelButton() {
        Button btnCancel = (Button) findViewById(R.id.image_editor_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishEditing(false);
            }
        });
    }

    public void setupSendButton() {
        Button btnSend = (Button) findViewById(R.id.image_editor_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendImage();
            }
        });
    }

    /**
     * The order is fixed: resolve the thread, insert the message row, save the file named by the
     * row id, record the media, then re-read the row to build the ChatMessage that MediaManager
     * receives.
     */
    public void sendImage() {
        findViewById(R.id.bg_progress).setVisibility(View.VISIBLE);

        // 0 is the default from the intent and means no local thread id was given.
        if (pThreadId == 0) {
            LocalDataStore threadStore = new LocalDataStore(activity);
            pThreadId = threadStore.findOrCreateChatThread(kastId, channelId, oneToOneDestDid, threadType);
        }

        LKApp lk = LKApp.instance;
        // The UID is the current milliseconds joined with the device's unique id, for example
        // "1700000000000_<deviceId>".
        String msgUID = System.currentTimeMillis() + "_" + lk.session.deviceId;
        // Inserted before the file is saved because the returned row id becomes the file name.
        long messageId = new LocalDataStore(activity).insertChatMessage(pThreadId, "", 1, 2, 0, msgUID, 0, "", "");

        long imageSize = saveToChatFolder(Long.toString(messageId), pThreadId);
        // Nothing saved: the message row goes again and the editor closes without a sent result.
        if (imageSize == 0) {
            new LocalDataStore(activity).deleteChatMessage(messageId);
            LKApp.instance.session.showToast(getString(R.string.error_media_sending), Toast.LENGTH_LONG);
            finishEditing(false);
            return;
        }

        // Stores the file name and byte size on the row; row id 42 gives "42.jpeg".
        new LocalDataStore(activity).setChatMessageMedia(messageId + ".jpeg", imageSize, messageId);

        // The row is read back so the ChatMessage carries the values as stored, including the
        // media fields just set.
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
        // The built message goes to updateImageView with null as the second argument before the
        // editor closes with the success result.
        addNew.updateImageView(localthread, null);
        finishEditing(true);

    }

    @Override
    public void onBackPressed() {
        // Back works like cancel: no result is set.
        finishEditing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_image_editor);

        // Set before anything else, since most helpers take this field as their context.
        activity = this;
        iconTypeface = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");

        Toolbar myToolbar = (Toolbar) findViewById(R.id.a_chat_imageeditor_toolbar);
        setSupportActionBar(myToolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setElevation(0);
        ab.setTitle("");
        DeviceRegistrationRequest.tintNavigationIcon(myToolbar);

        DeviceRegistrationRequest.applyToolbarBackground(myToolbar);

        TextView toolbartextView = (TextView) findViewById(R.id.a_chat_imageeditor_toolbar_title);
        toolbartextView.setText(getString(R.string.title_activity_chat_image_editor));


        Intent intent = getIntent();

        // Missing extras fall back to 0 for numbers and null for strings.
        mediaPath = intent.getStringExtra("selectedmedia");
        kastId = intent.getLongExtra("kastid", 0);
        threadId = intent.getStringExtra("threadid");

        threadType = intent.getIntExtra("threadtype", 0);
        pThreadId = intent.getLongExtra("pthreadid", 0);
        serverKastId = intent.getLongExtra("serverkastid", 0);
        serverChannelId = intent.getLongExtra("serverchannelid", 0);
        channelId = intent.getLongExtra("channelID", 0);
        oneToOneDestDid = intent.getStringExtra("onetoonedestdid");

        // Runs after the extras are read because the preview uses mediaPath.
        setupImagePlayer();
        setupCancelButton();
        setupSendButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_image_editor, menu);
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
