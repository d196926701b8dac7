/*
 * Drives one media row, either a kast picture or a chat picture or video, by wiring its image,
 * transfer buttons and progress views to downloads, uploads, cropping and the player activities. A
 * constructor first looks up the views. Then bind handles a chat message, or setReadOnly handles a
 * kast item when urlType is 2. These call start methods that post Runnables to a Handler. Each
 * Runnable reads a transfer status from LocalDataStore, updates the views, and re-posts itself
 * every one or two seconds while the status says the transfer is still running. stopPolls clears
 * both handlers, and loadImage or loadImageFlagged must set mediaPath before cropImage can use it.
 */
package com.telbeto.veritak.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.MediaPlayerActivity;
import com.telbeto.veritak.activities.VideoFullWindowActivity;
import com.telbeto.veritak.callbacks.RefreshListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.download.DownloadItem;
import com.telbeto.veritak.download.DownloadManager;
import com.telbeto.veritak.models.ChatMessage;
import com.telbeto.veritak.utils.CircleTransform;
import com.telbeto.veritak.utils.MediaManager;
import com.joanzapata.iconify.widget.IconTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * Chat/message item view
 */
public class MediaItemView {
    /**
     * Used for LocalDataStore, MediaManager, file directories and starting activities; cropImage
     * and cropWithFiles cast it to Activity, so cropping works only when it is one.
     */
    public Context context;
    public View itemView;
    public int urlContent;
    /**
     * setReadOnly does its kast binding only when this is 2; the three-argument constructor leaves
     * it at 0, so that path is skipped for chat rows.
     */
    public int urlType;
    /**
     * setReadOnly calls isEmpty on this when urlType is 2, so it must be non-null there; the
     * network preview is fetched from this value with "pv" appended.
     */
    public String url;
    public long channelId;
    public long kastId;
    /**
     * Passed with the channel id to MediaManager in setReadOnly, passed alone in loadFullView, and
     * turned into a File for cropping; downloadPoller replaces it with kastId + ".png" when a
     * download finishes.
     */
    public String mediaPath;
    /**
     * Holds the result of the last MediaManager.loadImage call in setReadOnly or loadFullView;
     * when mediaPath is empty it keeps its previous value.
     */
    public boolean loaded = false;
    public int isPv;
    /**
     * Read from LKApp.instance when the object is built, so that instance must exist before any
     * MediaItemView is created; every poller that checks it treats an offline result as status 3.
     */
    public DeviceRegistrationRequest connectivity = LKApp.instance.session;
    /**
     * Holds whatever MediaManager.startImageDownload returns when the chat download button is
     * pressed.
     */
    public RefreshListener downloadTask;
    /**
     * Size in bytes, used by formatSize and the kast progress percentage; bind overwrites it with
     * message.fileSize.
     */
    public int fileSize;
    public ImageView messageImage;
    public ImageView fullViewImage;
    public IconTextView downloadButton;
    public IconTextView cancelDownloadButton;
    public IconTextView uploadButton;
    public IconTextView cancelUploadButton;
    public Typeface iconFont;
    public LKDonutProgress donutProgress;
    public ProgressBar initialProgress;
    public IconTextView cropButton;
    /**
     * Selects a FileProvider content URI instead of a file URI when cropping; loadImage and
     * loadImageFlagged set it from their rotate argument.
     */
    public boolean useContentUri = false;
    /**
     * Inside the anonymous listeners and Runnables, this refers to the listener, so owner is how
     * they pass this view to MediaManager and reach message.transferKey.
     */
    public MediaItemView owner = this;
    /**
     * When true, both crop routes lock the crop to a 1:1 aspect.
     */
    public boolean squareCrop = false;
    public boolean showPlayButton = false;
    public boolean clickable = false;
    /**
     * Set once the preview thumbnail has been shown, so the pollers do not reload it on every
     * tick.
     */
    public boolean thumbLoaded = false;
    public ChatMessage message;
    public View thumbBackground;
    /**
     * Hides the download and cancel-download buttons in most paths, is passed to
     * MediaManager.loadImage, and in setReadOnly selects the circular Glide preview.
     */
    public boolean readOnly = false;

    /**
     * Shared by the three transfer pollers; each start method replaces it with a new Handler bound
     * to the calling thread's Looper, so those methods must run on a Looper thread such as the UI
     * thread.
     */
    Handler progressHandler;
    /**
     * Shared by thumbnailPoller and uploadCheckPoller; startThumbnailPoll and startUploadCheck
     * each replace it.
     */
    Handler pollHandler;

    /**
     * Holds rotatePath after loadImage or loadImageFlagged is called with rotate true, and an
     * empty string otherwise.
     */
    public String label;

    //Poll kast picture download status
    private Runnable downloadPoller = new Runnable(){
        public void run() {

            // Defaults to 3 when there is no network, so when offline the poller shows the
            // download button and stops rescheduling itself.
            int downloadStatus = 3;

            if(connectivity.isNetworkConnected()) {
                LocalDataStore dataStore = new LocalDataStore(context);
                downloadStatus = dataStore.getMediaDownloading(kastId);
            }

            switch (downloadStatus){
                case 1:
                    // Partial bytes sit in <filesDir>/LK/<channelId>/<kastId>temp.png; the length
                    // of that file measured against fileSize gives the progress.
                    String mPathName = context.getFilesDir() + "/LK/" + channelId + "/" + kastId + "temp.png";
                    File  tempImage = new File (mPathName);

                    // A fileSize of 0 means the total is unknown, so the indeterminate spinner is
                    // shown instead of the donut; this also avoids dividing by zero.
                    if(fileSize != 0){
                        initialProgress.setVisibility(View.GONE);
                        donutProgress.setVisibility(View.VISIBLE);
                         // Example: 512,000 bytes on disk out of 2,048,000 gives 51,200,000 /
                         // 2,048,000 = 25 percent; the multiplication is done in long, so large
                         // files do not overflow int.
                         int percentComplete = (int) ((tempImage.length() * 100L )/ fileSize);
                         donutProgress.setProgress(percentComplete);
                    }
                    else{
                        initialProgress.setVisibility(View.VISIBLE);
                        donutProgress.setVisibility(View.GONE);
                    }

                    break;

                case 2:
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    MediaManager mgr = new MediaManager(context);
                    // The finished image is loaded from the channel folder as <kastId>.png, and
                    // mediaPath is updated so the player and cropping use the final file.
                    mgr.loadImage(messageImage, Long.toString(channelId), kastId+".png", readOnly);
                    mediaPath = kastId+ ".png";
                    break;

                case 3:
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    // Restores the size label because this case also covers the offline path;
                    // nothing is rescheduled afterwards.
                    downloadButton.setText("{fa-download} " + formatSize());
                    if(!readOnly)
                        downloadButton.setVisibility(View.VISIBLE);
            }

            // Re-run again after 2 seconds
            if(downloadStatus == 1) {
                // Only status 1 re-posts; for 2, 3 or any unlisted value the loop ends, and an
                // unlisted value leaves the views as they were.
                progressHandler.postDelayed(this, 2000L);
            }
        }
    };
    //Poll pictures chat screen download status
    private Runnable chatDownloadPoller = new Runnable(){
        public void run() {

            // Falls back to 3 when offline, which shows the download button and ends the loop.
            int downloadStatus = 3;

            if(connectivity.isNetworkConnected()) {
                LocalDataStore dataStore = new LocalDataStore(context);
                downloadStatus = dataStore.getMediaDownloadStatus(message.id);
            }

            String mPathName;
            File  tempFile;

            MediaManager mgr = new MediaManager(context);

            switch (downloadStatus){
                case 1:
                    // Copies each status onto message.downloadState, so a later bind of the same
                    // message picks the matching branch.
                    message.downloadState = 1;
                    // While the full file is still arriving, the preview is shown once its stored
                    // flag reaches 1 or more; thumbLoaded keeps it from reloading every two
                    // seconds.
                    if(!thumbLoaded){
                        LocalDataStore dataStore = new LocalDataStore(context);
                         int thumbFlag =  dataStore.getPreviewMediaFlag(message.id);
                        if(thumbFlag >= 1) {
                            message.previewFlag = thumbFlag;
                            mgr.loadImage(messageImage, "Chat/" + Long.toString(message.chatId), "pv" + message.id + ".jpeg", readOnly);
                            thumbLoaded = true;
                        }
                    }
                    // The progress file is the final file name under <filesDir>/LK/Chat/<chatId>/.
                    // Example: 3,000,000 bytes on disk of 4,000,000 gives 75 percent.
                    mPathName = context.getFilesDir() + "/LK/Chat/"  + message.chatId + "/" + message.fileName;
                    tempFile = new File (mPathName);

                    if(message.fileSize != 0){
                        initialProgress.setVisibility(View.GONE);
                        donutProgress.setVisibility(View.VISIBLE);
                        if(!readOnly)
                            cancelDownloadButton.setVisibility(View.VISIBLE);
                        int percentComplete = (int) ((tempFile.length() * 100L )/ message.fileSize);
                        donutProgress.setProgress(percentComplete);
                    }
                    else{
                        initialProgress.setVisibility(View.VISIBLE);
                        donutProgress.setVisibility(View.GONE);
                        cancelDownloadButton.setVisibility(View.GONE);
                    }

                    break;

                case 2:
                    message.downloadState = 2;
                    // For mediaType 1 the downloaded file is shown as <id>.jpeg; other types keep
                    // the pv<id>.jpeg preview.
                    if(message.mediaType == 1)
                        mgr.loadImage(messageImage, "Chat/" + Long.toString(message.chatId), message.id + ".jpeg", readOnly);
                    else
                        mgr.loadImage(messageImage, "Chat/" + Long.toString(message.chatId), "pv" + message.id + ".jpeg", readOnly);
                    downloadButton.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    break;

                case 3:
                    message.downloadState = 3;
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    if(!readOnly)
                        downloadButton.setVisibility(View.VISIBLE);
                    break;

            }

            // Re-run again after 2 seconds
            if(downloadStatus == 1)
                progressHandler.postDelayed(this, 2000L);
        }
    };

    //Poll upload status
    private Runnable uploadPoller = new Runnable() {
        @Override
        public void run() {
            // Falls back to 3 when offline, which brings back the upload button.
            int uploadStatus = 3;

            if(connectivity.isNetworkConnected()) {
                LocalDataStore dataStore = new LocalDataStore(context);
                uploadStatus =  dataStore.getMediaUploadStatus(message.id);
            }

            switch (uploadStatus){
                case 1:
                    LocalDataStore dataStore = new LocalDataStore(context);
                    // Bytes sent so far, as stored for this message; this local value is separate
                    // from the fileSize field.
                    long fileSize = dataStore.getMediaUploadSize(message.id);

                    // Both numbers must be non-zero: 0 sent shows the spinner, and a total of 0
                    // would divide by zero. Example: 1,000,000 of 4,000,000 gives 25 percent.
                    if(fileSize != 0 && message.fileSize != 0){
                        initialProgress.setVisibility(View.GONE);
                        donutProgress.setVisibility(View.VISIBLE);
                        cancelUploadButton.setVisibility(View.VISIBLE);
                        uploadButton.setVisibility(View.GONE);
                        int percentComplete = (int) ((fileSize * 100L )/ message.fileSize);
                        donutProgress.setProgress(percentComplete);
                    }
                    else{
                        initialProgress.setVisibility(View.VISIBLE);
                        donutProgress.setVisibility(View.GONE);
                        uploadButton.setVisibility(View.GONE);
                        cancelUploadButton.setVisibility(View.GONE);
                    }
                    break;

                case 2:
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    cancelUploadButton.setVisibility(View.GONE);
                    // A finished upload hides every transfer control.
                    uploadButton.setVisibility(View.GONE);
                    break;

                case 3:
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    cancelUploadButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);

            }

            // Re-run again after 2 seconds
            if(uploadStatus == 1)
                progressHandler.postDelayed(this, 2000L);
        }
    };

    private Runnable thumbnailPoller = new Runnable(){
        public void run() {

            // Unlike the transfer pollers, this one does not check the network and reads the flag
            // directly.
            int flag = 0;

            MediaManager mgr = new MediaManager(context);

            LocalDataStore dataStore = new LocalDataStore(context);
            flag =  dataStore.getPreviewMediaFlag(message.id);

            // A flag of 0 keeps polling every two seconds; any other value stops the loop, but
            // only 1 or more loads the preview, so a negative flag stops without loading.
            if(flag >= 1 && !thumbLoaded){
                message.previewFlag = flag;
                mgr.loadImage(messageImage, "Chat/"+Long.toString(message.chatId), "pv"+message.id+".jpeg", readOnly);
                thumbLoaded = true;
            }
            // Re-run again after 2 seconds
            if(flag == 0)
                pollHandler.postDelayed(this, 2000);
        }
    };


    /**
     * Constructor
     * @param itemView message view
     * @param urlContent url content
     * @param urlType url type
     * @param url image url
     * @param channelId channel id
     * @param kastId kast id
     * @param mediaPath local path
     * @param isPv preview flag
     * @param fileSize file size
     */
    public MediaItemView(Context context, View itemView, int urlContent, int urlType, String url, long channelId, long kastId, String mediaPath, int isPv, int fileSize){
        // Kast constructor. Each lookup must find its view, because setTypeface is called on the
        // results directly and would throw on a missing one.
        this.context = context;
        this.itemView = itemView;
        this.urlContent = urlContent;
        this.urlType = urlType;
        this.url = url;
        this.channelId = channelId;
        this.kastId = kastId;
        this.mediaPath = mediaPath;
        this.isPv = isPv;
        this.fileSize = fileSize;
        messageImage = (ImageView) itemView.findViewById(R.id.ip_Msgimage);
        fullViewImage = (ImageView) itemView.findViewById(R.id.ip_imgfv);
        downloadButton = (IconTextView) itemView.findViewById(R.id.ip_download);
        cancelDownloadButton = (IconTextView) itemView.findViewById(R.id.ip_canceldownload);

        uploadButton = (IconTextView) itemView.findViewById(R.id.ip_upload);
        cancelUploadButton = (IconTextView) itemView.findViewById(R.id.ip_cancelupload);

        // The font is loaded from assets for each instance and applied to the four transfer
        // buttons and the crop button.
        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        downloadButton.setTypeface(iconFont);
        cancelDownloadButton.setTypeface(iconFont);
        uploadButton.setTypeface(iconFont);
        cancelUploadButton.setTypeface(iconFont);
        donutProgress = (LKDonutProgress) itemView.findViewById(R.id.ip_donut_progress);
        initialProgress = (ProgressBar) itemView.findViewById(R.id.ip_initialpbar);

        cropButton = (IconTextView) itemView.findViewById(R.id.ip_imgcroper);
        cropButton.setTypeface(iconFont);

        thumbBackground = itemView.findViewById(R.id.vp_thumpimagebg);
    }

    /**
     * Chat constructor. The kast fields keep their defaults (urlType 0, url null, fileSize 0), so
     * setReadOnly only stores the flag, and bind fills in fileSize later.
     */
    public MediaItemView(Context context, View itemView, String mediaPath) {
        this.context = context;
        this.itemView = itemView;
        this.mediaPath = mediaPath;

        messageImage = (ImageView) itemView.findViewById(R.id.ip_Msgimage);
        fullViewImage = (ImageView) itemView.findViewById(R.id.ip_imgfv);
        downloadButton = (IconTextView) itemView.findViewById(R.id.ip_download);
        cancelDownloadButton = (IconTextView) itemView.findViewById(R.id.ip_canceldownload);

        uploadButton = (IconTextView) itemView.findViewById(R.id.ip_upload);
        cancelUploadButton = (IconTextView) itemView.findViewById(R.id.ip_cancelupload);

        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        downloadButton.setTypeface(iconFont);
        cancelDownloadButton.setTypeface(iconFont);
        uploadButton.setTypeface(iconFont);
        cancelUploadButton.setTypeface(iconFont);
        donutProgress = (LKDonutProgress) itemView.findViewById(R.id.ip_donut_progress);
        initialProgress = (ProgressBar) itemView.findViewById(R.id.ip_initialpbar);

        cropButton = (IconTextView) itemView.findViewById(R.id.ip_imgcroper);
        cropButton.setTypeface(iconFont);

        thumbBackground = itemView.findViewById(R.id.vp_thumpimagebg);
    }

    /**
     * Format file size
     */
    public String formatSize(){
        // Uses integer division, so values are truncated. Example: 500 or exactly 1024 bytes gives
        // "1 Kb", 2048 gives "2 Kb", and 3,500,000 gives 3417 KB and then "3 Mb".
        String size = "1 Kb";
        if(fileSize > 1024){
            int kSize = fileSize / 1024;
            if(kSize >= 1024){
                size = kSize / 1024 +" Mb";
            }else{
                size = kSize + " Kb";
            }
        }
        return size;
    }

    /**
     * Bind chat message data
     * @param message chat message
     */
    public void bind(final ChatMessage message) {

        // Pollers and listeners read this field when they run, so call stopPolls before binding a
        // different message or a running poller will report on the new one.
        this.message = message;

        // Resets every control first so a reused view keeps no state from its previous message;
        // each branch below then turns on only what it needs.
        downloadButton.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
        thumbBackground.setVisibility(View.GONE);
        cancelUploadButton.setVisibility(View.GONE);
        donutProgress.setVisibility(View.GONE);
        initialProgress.setVisibility(View.GONE);

        // Set before the labels are built so formatSize reflects this message.
        fileSize = message.fileSize;

        // Clears the previous picture before MediaManager loads the new one.
        messageImage.setImageBitmap(null);
        downloadButton.setText("{fa-download} " + formatSize());

        uploadButton.setText("{fa-upload} " + formatSize());

        final MediaManager mediaManager = new MediaManager(context);

        if(message.mediaType == 2) {
            thumbBackground.setVisibility(View.VISIBLE);
        }

        // Hosted media
        if(message.outgoing == 1){
            // Outgoing media: for mediaType 1 the local file is shown by its fileName, and other
            // types show the pv<id>.jpeg preview.
            if(message.mediaType == 1) {
                mediaManager.loadImage(messageImage, "Chat/" + Long.toString(message.chatId), message.fileName, readOnly);
            }else{
                mediaManager.loadImage(messageImage, "Chat/"+Long.toString(message.chatId), "pv"+message.id+".jpeg", readOnly);
            }

            switch (message.uploadState){
                case 0:
                    // With uploadState 0, the upload button is shown and uploadCheckPoller watches
                    // the store, switching to the in-progress view once an upload begins.
                    uploadButton.setVisibility(View.VISIBLE);
                    cancelUploadButton.setVisibility(View.GONE);
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    startUploadCheck();
                    break;

                case 1:
                    // The store is read again. If the status is 1 and LKApp holds an entry under
                    // transferKey, live polling starts. If the status is 1 without that entry, the
                    // cancel button and donut are shown with no polling. Any other status leaves
                    // every control hidden.
                    int status = new LocalDataStore(context).getMediaUploadStatus(message.id);
                    if(status == 1 && LKApp.containsItem(owner.message.transferKey)){
                        startUpload();
                    }else if(status == 1){
                        uploadButton.setVisibility(View.GONE);
                        cancelUploadButton.setVisibility(View.VISIBLE);
                        donutProgress.setVisibility(View.VISIBLE);
                        initialProgress.setVisibility(View.GONE);
                    }
                    break;

                case 2:
                    uploadButton.setVisibility(View.GONE);
                    cancelUploadButton.setVisibility(View.GONE);
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    break;

                case 3:
                    uploadButton.setVisibility(View.VISIBLE);
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    cancelUploadButton.setVisibility(View.GONE);
                    break;
            }

            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the spinner at once, then MediaManager restarts the transfer by media
                    // type, receiving owner so it can drive this view.
                    initialProgress.setVisibility(View.VISIBLE);
                    uploadButton.setVisibility(View.GONE);
                    if(message.mediaType == 1){
                        mediaManager.updateImageView(message, owner);
                    }else {
                        mediaManager.updateVideoView(message, owner);
                    }
                }
            });

            cancelUploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the AsyncHttpClient registered under transferKey; cancelRequests
                    // with true also interrupts requests already running. The controls are reset
                    // even when no client is found.
                    AsyncHttpClient client = (AsyncHttpClient) LKApp.getItemValue(owner.message.transferKey);
                    if(client != null)
                        client.cancelRequests(context, true);
                    cancelUploadButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                }
            });
        }
        else {
            // Picture thumbnail
            if (message.previewFlag == 1){
                // Only a flag of exactly 1 shows the preview here, while the pollers accept 1 or
                // more.
                mediaManager.loadImage(messageImage, "Chat/" + Long.toString(message.chatId), "pv" + message.id + ".jpeg", readOnly);
                thumbLoaded = true;
            }

            switch (message.downloadState){
                case 0:
                    if(!readOnly)
                        downloadButton.setVisibility(View.VISIBLE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    // Polls for the preview so it appears as soon as its flag is stored, even
                    // before the user downloads.
                    startThumbnailPoll();
                    break;

                case 1:
                    // Same check as for uploads, but status 0 or below also counts as in progress
                    // here.
                    int status = new LocalDataStore(context).getMediaDownloadStatus(message.id);
                    if(status <= 1 && LKApp.containsItem(owner.message.transferKey)){
                        startChatDownload();
                    }else if(status <= 1){
                        downloadButton.setVisibility(View.GONE);

                        if(!readOnly)
                            cancelDownloadButton.setVisibility(View.VISIBLE);
                        donutProgress.setVisibility(View.VISIBLE);
                        initialProgress.setVisibility(View.GONE);
                    }
                    break;

                case 2:
                    if (message.mediaType == 1)
                        mediaManager.loadImage(messageImage, "Chat/" + Long.toString(message.chatId), message.fileName, readOnly);
                    else
                        mediaManager.loadImage(messageImage, "Chat/" + Long.toString(message.chatId), "pv" + message.id + ".jpeg", readOnly);
                    downloadButton.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    break;

                case 3:
                    if(!readOnly)
                        downloadButton.setVisibility(View.VISIBLE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                    break;
            }

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initialProgress.setVisibility(View.VISIBLE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                    MediaManager mgr = new MediaManager(context);
                    // The returned task is kept in downloadTask; the spinner stays until
                    // MediaManager updates this view through owner.
                    downloadTask = mgr.startImageDownload(message.mediaType, false, false, owner, message);
                }
            });

            cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the ImageDownloader registered under transferKey to stop via onRefresh;
                    // the controls are reset whether or not one was found.
                    MediaManager.ImageDownloader task = (MediaManager.ImageDownloader) LKApp.getItemValue(owner.message.transferKey);
                    if(task != null)
                        task.onRefresh();
                    cancelDownloadButton.setVisibility(View.GONE);
                    if(!readOnly)
                        downloadButton.setVisibility(View.VISIBLE);
                    donutProgress.setVisibility(View.GONE);
                    initialProgress.setVisibility(View.GONE);
                }
            });
        }

        messageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens a viewer only when the file is local: for any outgoing message, or an
                // incoming one with downloadState 2. mediaType 1 goes to MediaPlayerActivity with
                // an absolute path; other types go to VideoFullWindowActivity with a Bundle under
                // "intentparam".
                if(message.outgoing == 1) {

                    if(message.mediaType == 1){
                        Intent intent = new Intent(context, MediaPlayerActivity.class);
                        intent.putExtra("isFromOtherAppDir", 1);
                        intent.putExtra("mediaPath", context.getFilesDir() + "/LK/Chat/" + message.chatId + "/" + message.fileName);
                        context.startActivity(intent);
                    }
                    else{
                        Bundle mBundle = new Bundle();
                        mBundle.putInt("isotherapp", 1);
                        mBundle.putString("filepathname", context.getFilesDir() + "/LK/Chat/" + message.chatId + "/" + message.fileName);
                        Intent videoFullScreenIntent = new Intent(context,
                                VideoFullWindowActivity.class);
                        videoFullScreenIntent
                                .putExtra("intentparam", mBundle);
                        context.startActivity(videoFullScreenIntent);

                    }
                }
                else if(message.downloadState == 2){
                    if(message.mediaType == 1){
                        Intent intent = new Intent(context, MediaPlayerActivity.class);
                        intent.putExtra("isFromOtherAppDir", 1);
                        intent.putExtra("mediaPath", context.getFilesDir() + "/LK/Chat/" + message.chatId + "/" + message.fileName);
                        context.startActivity(intent);
                    }
                    else{
                        Bundle mBundle = new Bundle();
                        mBundle.putInt("isotherapp", 1);
                        mBundle.putString("filepathname", context.getFilesDir() + "/LK/Chat/"+message.chatId+ "/" +message.fileName);
                        Intent videoFullScreenIntent = new Intent(context,
                                VideoFullWindowActivity.class);
                        videoFullScreenIntent
                                .putExtra("intentparam", mBundle);
                        context.startActivity(videoFullScreenIntent);
                    }
                }
            }
        });

        messageImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so the normal click handling
                // still follows on release.
                return false;
            }
        });
    }

    /**
     * Load image to view
     * @param path
     */
    public void loadImage(String path, boolean rotate, String rotatePath){
        MediaManager mediaManager = new MediaManager(context);
        // Records the path and, when rotate is set, switches cropping to a content URI and keeps
        // rotatePath in label.
        mediaManager.loadImage(messageImage, path);
        mediaPath = path;
        useContentUri = rotate;
        if(rotate)
            label = rotatePath;
        else
            label = "";
    }

    /**
     * Load image to view
     * @param path
     */
    public void loadImageFlagged(String path, boolean rotate, String rotatePath, boolean flagged){
        MediaManager mediaManager = new MediaManager(context);
        // Same as loadImage, but the flag is passed through to MediaManager.
        mediaManager.loadImage(messageImage, path, flagged);
        mediaPath = path;
        useContentUri = rotate;
        if(rotate)
            label = rotatePath;
        else
            label = "";
    }

    /**
     * Set view as read only
     * @param readOnly
     */
    public void setReadOnly(boolean readOnly){
        // Stored first because the Glide choice, button visibility and listeners read it. Only
        // urlType 2 goes further, and then mediaPath and url must be non-null.
        this.readOnly = readOnly;
        if (urlType == 2) {
            clickable = true;
            showPlayButton = false;
            if(!mediaPath.isEmpty()){
                // Tries the local file first; loaded records whether that worked.
                loaded = new MediaManager(context).loadImage(messageImage, Long.toString(channelId), mediaPath, readOnly);
            }
            // Falls back to the network preview only when online and no local image loaded;
            // readOnly adds a CircleTransform.
            if(!url.isEmpty() && !loaded){
                if(connectivity.isNetworkConnected()) {
                    String mUrl = url + "pv";
                    if(readOnly)
                        Glide.with(context).load(mUrl).transform(new BitmapTransformation[]{new CircleTransform(context)}).into(messageImage);
                    else
                        Glide.with(context).load(mUrl).into(messageImage);
                }
            }

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Queues a DownloadItem keyed by kastId in folder channelId, with type 2 and
                    // status 0, and updatePath derives its path. This listener only queues;
                    // progress polling runs through startDownload.
                    if(!readOnly)
                        cancelDownloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.INVISIBLE);

                    DownloadItem mQueueItem = new DownloadItem();
                    mQueueItem.url = url;
                    mQueueItem.itemId = kastId;
                    mQueueItem.folder = ""+channelId;
                    mQueueItem.type = 2;
                    mQueueItem.status = 0;
                    mQueueItem.updatePath();
                    DownloadManager.replaceAndStart(mQueueItem, true, ServerConfig.awsConfigured);
                }
            });

            cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the same item identity with status 2 and passes it to enqueue, then
                    // resets the controls; INVISIBLE on the donut keeps its layout space.
                    DownloadItem mQueueItem = new DownloadItem();
                    mQueueItem.url = url;
                    mQueueItem.itemId = kastId;
                    mQueueItem.folder = ""+channelId;
                    mQueueItem.type = 2;
                    mQueueItem.status = 2;
                    mQueueItem.updatePath();
                    DownloadManager.enqueue(mQueueItem, ServerConfig.awsConfigured);
                    cancelDownloadButton.setVisibility(View.GONE);

                    if(!readOnly)
                        downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setText("{fa-download} " + formatSize());

                    donutProgress.setVisibility(View.INVISIBLE);
                    initialProgress.setVisibility(View.GONE);

                }
            });

            if(showPlayButton)
                fullViewImage.setVisibility(View.VISIBLE);
            fullViewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MediaPlayerActivity.class);
                    intent.putExtra("kastID", kastId);
                    intent.putExtra("channelID", channelId);
                    intent.putExtra("urlContent", urlContent);
                    intent.putExtra("urlType", urlType);
                    intent.putExtra("url", url);
                    intent.putExtra("mediaPath", mediaPath);
                    context.startActivity(intent);
                }
            });

            // clickable was set true above, so this listener is installed on every pass through
            // this branch.
            if(clickable) {
                messageImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MediaPlayerActivity.class);
                        intent.putExtra("kastID", kastId);
                        intent.putExtra("channelID", channelId);
                        intent.putExtra("urlContent", urlContent);
                        intent.putExtra("urlType", urlType);
                        intent.putExtra("url", url);
                        intent.putExtra("mediaPath", mediaPath);
                        intent.putExtra("isPV", isPv);
                        context.startActivity(intent);
                        // For preview items, opening the player also presses the download button
                        // so the full download is queued.
                        if(isPv == 1)
                            downloadButton.performClick();
                    }
                });
            }

            if(isPv == 1|| !loaded) {
                // Polling resumes only if the stored status is 1 and LKApp holds an entry under
                // the kast id as a string; otherwise the download button (unless readOnly) shows
                // with the size.
                int status = new LocalDataStore(context).getMediaDownloading(kastId);
                if(status == 1 && LKApp.containsItem(Long.toString(kastId))){
                    startDownload();
                }
                else {
                    if(!readOnly) {
                        downloadButton.setVisibility(View.VISIBLE);
                    }
                    downloadButton.setText("{fa-download} " + formatSize());
                }
            }
        }
    }

    /**
     * Start picture download on visible
     */
    public void startDownload() {
        // Shows the donut and cancel button at once; post runs downloadPoller on the next pass of
        // the looper, so the first update follows straight away.
        downloadButton.setVisibility(View.GONE);
        initialProgress.setVisibility(View.GONE);
        donutProgress.setVisibility(View.VISIBLE);
        if(!readOnly)
            cancelDownloadButton.setVisibility(View.VISIBLE);
        donutProgress.setMax(100);
        progressHandler = new Handler();
        progressHandler.post(this.downloadPoller);
    }

    /**
     * Enable/disable image cropping
     *
     * @param enabled enable cropping
     */
    public void setCropEnabled(boolean enabled) {
        // The click listener is attached only when enabling; disabling just hides the button.
        if (enabled) {
            cropButton.setVisibility(View.VISIBLE);
            cropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cropImage();
                }
            });
        } else {
            cropButton.setVisibility(View.GONE);
        }
    }

    /**
     * Start image download from chat
     */
    public void startChatDownload() {
        // Hides every control and lets the first run of chatDownloadPoller decide which ones to
        // show.
        downloadButton.setVisibility(View.GONE);
        initialProgress.setVisibility(View.GONE);
        donutProgress.setVisibility(View.GONE);
        cancelDownloadButton.setVisibility(View.GONE);
        donutProgress.setMax(100);
        progressHandler = new Handler();
        progressHandler.post(this.chatDownloadPoller);
    }

    /**
     * Enable/disable video play visible
     * @param visible visible
     */
    public void setPlayButtonVisible(boolean visible){
        showPlayButton = visible;
        // INVISIBLE rather than GONE keeps the play button's space in the layout.
        if(visible){
            fullViewImage.setVisibility(View.VISIBLE);
        }
        else{
            fullViewImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Start upload
     */
    public void startUpload() {
        // Hides every control and lets the first run of uploadPoller choose between the spinner
        // and the donut.
        uploadButton.setVisibility(View.GONE);
        initialProgress.setVisibility(View.GONE);
        donutProgress.setVisibility(View.GONE);
        cancelUploadButton.setVisibility(View.GONE);
        donutProgress.setMax(100);
        progressHandler = new Handler();
        progressHandler.post(this.uploadPoller);
    }

    /**
     * Load image used in full view
     */
    public void loadFullViewFlagged(boolean flagged) {
        // Uses mediaPath as a full path; if it is empty, loaded keeps its earlier value and can
        // still decide whether the play listener is set.
        if(!mediaPath.isEmpty()){
            loaded = new MediaManager(context).loadImage(messageImage, mediaPath, flagged);
        }
        if(loaded)
        {
            if(showPlayButton)
                fullViewImage.setVisibility(View.VISIBLE);
            fullViewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MediaPlayerActivity.class);
                    intent.putExtra("isFromOtherAppDir", 1);
                    intent.putExtra("mediaPath", mediaPath);
                    context.startActivity(intent);
                }
            });
        }
    }

    public void cropImage(){
        try {
            // From SDK 10 up, cropping goes through cropWithFiles. Otherwise the system crop
            // intent is started with request code 4 and return-data, and its result reaches the
            // activity's onActivityResult.
            if(Build.VERSION.SDK_INT >= 10){
                cropWithFiles();
            }else{
                Intent landscapeIntent = new Intent("com.android.camera.action.CROP");

                // A content URI comes from the FileProvider authority with read permission
                // granted; otherwise a plain file URI is used.
                if(useContentUri){
                    Uri rotateUri = FileProvider.getUriForFile(context, "com.telbeto.veritak.fileprovider", new File(mediaPath));
                    landscapeIntent.setDataAndType(rotateUri, "image/*");
                    landscapeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.grantUriPermission("com.android.camera.action.CROP", rotateUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }else{
                    Uri imageUri = Uri.fromFile( new File(mediaPath));
                    landscapeIntent.setDataAndType(imageUri, "image/*");
                }

                landscapeIntent.putExtra("crop", "true");
                if(squareCrop){
                    landscapeIntent.putExtra("aspectX", 1);
                    landscapeIntent.putExtra("aspectY", 1);
                }
                landscapeIntent.putExtra( "scale", true );
                landscapeIntent.putExtra( "return-data", true );
                ((Activity) context).startActivityForResult( landscapeIntent , 4);

            }
        } catch (Exception e) {

        }
    }

    /**
     * Crop image with files
     */
    public void cropWithFiles(){
        // mkdir creates one level only, so /LK must be created before /LK/imageprocesser; this
        // order matters.
        File note = new File(context.getFilesDir() + "/LK");
        if(!note.exists()){
            note.mkdir();
        }

        File pictures = new File(context.getFilesDir() + "/LK/imageprocesser");
        if(!pictures.exists()){
            pictures.mkdir();
        }

        // The output is named by the current time in milliseconds, so each crop writes a new file.
        Uri outputUri = Uri.fromFile(new File(context.getFilesDir() + "/LK/imageprocesser",System.currentTimeMillis()+".jpeg"));

        // The source is first compressed by MediaManager into a new URI; Crop then starts its
        // activity, and the result returns to the Activity passed to start.
        if(useContentUri){
            Uri rotateUri = FileProvider.getUriForFile(context, "com.telbeto.veritak.fileprovider", new File(mediaPath));
            Uri compressedUri = new MediaManager(context).compressImageToFile(rotateUri, false);
            if(squareCrop){
                Crop.of(compressedUri, outputUri).asSquare().start((Activity)context);
            }else{
                Crop.of(compressedUri, outputUri).start((Activity)context);
            }
        }else{
            Uri imageriUri = Uri.fromFile(new File(mediaPath));
            Uri compressedUri = new MediaManager(context).compressImageToFile(imageriUri, false);

            if(squareCrop){
                Crop.of(compressedUri, outputUri).asSquare().start((Activity)context);
            }else{
                Crop.of(compressedUri, outputUri).start((Activity)context);
            }
        }
    }

    /**
     * Load image used in full view
     */
    public void loadFullView() {
        if(!mediaPath.isEmpty()){
            // Uses mediaPath as a full path; if it is empty, loaded keeps its earlier value.
            loaded = new MediaManager(context).loadImage(messageImage, mediaPath);
        }
        if(loaded) {
            if(showPlayButton)
                fullViewImage.setVisibility(View.VISIBLE);
            fullViewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MediaPlayerActivity.class);
                    intent.putExtra("isFromOtherAppDir", 1);
                    intent.putExtra("mediaPath", mediaPath);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Start thumbnail as soon as the flags are set for preview media uploaded
     */
    public void startThumbnailPoll() {
        // Replaces pollHandler; thumbnailPoller runs once on the next pass and then every two
        // seconds while the flag is 0.
        pollHandler = new Handler();
        pollHandler.post(thumbnailPoller);
    }

    /**
     * Ends this view's polls, for when its row is bound to another message.
     */
    public void stopPolls() {
        // Removes everything posted to the two current handlers; the null checks are needed
        // because the handlers exist only after a start method has run.
        if(pollHandler != null)
            pollHandler.removeCallbacksAndMessages(null);
        if(progressHandler != null)
            progressHandler.removeCallbacksAndMessages(null);
    }

    public void startUploadCheck() {
        // Replaces pollHandler and starts uploadCheckPoller, which bind uses for messages whose
        // uploadState is 0.
        pollHandler = new Handler();
        pollHandler.post(uploadCheckPoller);
    }

    //Poll until the upload has started
    private Runnable uploadCheckPoller = new Runnable(){
        public void run() {

            // Does not check the network and polls every second. A status of 1 or more marks
            // uploadState 1, shows the in-progress controls and hands off to uploadPoller through
            // startUpload. A status of 0 reschedules, and a negative status stops polling.
            int uploadStatus = 0;

            LocalDataStore dataStore = new LocalDataStore(context);
            uploadStatus =  dataStore.getMediaUploadStatus(message.id);

            if(uploadStatus >= 1) {
                message.uploadState = 1;
                uploadButton.setVisibility(View.GONE);
                cancelUploadButton.setVisibility(View.VISIBLE);
                donutProgress.setVisibility(View.VISIBLE);
                initialProgress.setVisibility(View.GONE);
                startUpload();
            }

            if(uploadStatus == 0)
                pollHandler.postDelayed(this, 1000);
        }
    };
}
