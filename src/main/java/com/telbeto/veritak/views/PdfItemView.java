/*
 * Binds one list row that stands for a PDF. The row is either a folder document (kind 2, set up by
 * setupDownloadControls) or a chat attachment (set up by bindFile), and it toggles size-labelled
 * download and upload buttons, their cancel buttons, a spinner and a progress ring. Each state
 * shown comes from a LocalDataStore status code (0 not started, 1 running, 2 finished, 3 to be
 * started again) and from whether LKApp holds an entry under the task's key. While a transfer
 * runs, Runnables re-post themselves on a Handler every two seconds, turning bytes on disk or
 * bytes sent into a percentage, and stop at the first status other than 1. Opening a file builds a
 * FileProvider URI and starts an ACTION_VIEW intent, reporting failures by toast. A constructor
 * must run first because it looks up every control, and bindFile must set item before the chat and
 * upload pollers read it.
 */
package com.telbeto.veritak.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.callbacks.RefreshListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.ChatMessage;
import com.telbeto.veritak.utils.MediaManager;
import com.joanzapata.iconify.widget.IconTextView;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;

public class PdfItemView {

    public View view;

    /** Context used for resources and file access. */
    public Context context;

    /** Reference to this instance for use in listeners. */
    public PdfItemView self = this;

    // Controls
    public IconTextView pdfIcon;
    public TextView fileNameView;
    public IconTextView chatIcon;
    public IconTextView downloadButton;
    public IconTextView cancelDownloadButton;
    public IconTextView uploadButton;
    public IconTextView cancelUploadButton;
    public ProgressBar spinner;
    public LKDonutProgress progressRing;

    /** Handler used for progress polling. */
    Handler progressHandler;
    /**
     * Drives only uploadWaiter, kept apart from progressHandler, which startUploadProgress
     * replaces when the wait ends.
     */
    Handler uploadHandler;

    /** The download task handler. */
    public RefreshListener downloadTask;

    /** Local reference to LK pdf file id. */
    public long fileId;

    /** Remote name passed to the download task. */
    public String remoteName;

    /** Reference to the settings. */
    public DeviceRegistrationRequest settings = LKApp.instance.session;

    /** Reference to this view, passed to the download task. */
    public PdfItemView owner = this;

    /** Local reference to file. */
    public String localPath;

    /** Kind of item; download controls are set up only for kind 2. */
    public int kind;

    /** Local reference to LK folder id. */
    public long folderId;

    /** Indicates if local file is specified and available to open. */
    public boolean pdfReady = false;

    public Typeface iconFont;

    /**
     * Size in bytes, read by getSizeLabel and the progress math; 0 makes the pollers show the
     * spinner instead of the ring.
     */
    public int fileSize;

    /** Position of the item. */
    public int index;

    /**
     * Set by bindFile and read by uploadPoller, uploadWaiter, chatPoller and openChatFile.
     */
    public ChatMessage item;

    /**
     * Constructor for a view bound to a local file path.
     * @param c
     * @param v
     * @param filePath
     */
    public PdfItemView(Context c, View v, String filePath){
        context = c;
        view = v;
        localPath = filePath;

        // Set font awesome
        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        // Grab the main controls
        pdfIcon = (IconTextView) v.findViewById(R.id.pp_pdficon);
        chatIcon = (IconTextView) v.findViewById(R.id.pp_pdfchaticon);
        fileNameView = (TextView) v.findViewById(R.id.pp_fileName);
        downloadButton = (IconTextView) v.findViewById(R.id.pp_download);
        cancelDownloadButton = (IconTextView) v.findViewById(R.id.pp_canceldownload);
        uploadButton = (IconTextView) v.findViewById(R.id.pp_upload);
        cancelUploadButton = (IconTextView) v.findViewById(R.id.pp_cancelupload);

        // Set font awesome
        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        downloadButton.setTypeface(iconFont);
        pdfIcon.setTypeface(iconFont);
        uploadButton.setTypeface(iconFont);
        cancelUploadButton.setTypeface(iconFont);
        chatIcon.setTypeface(iconFont);
        cancelDownloadButton.setTypeface(iconFont);

        // Grab the donut and progress spinner
        progressRing = (LKDonutProgress) v.findViewById(R.id.pp_donut_progress);
        spinner = (ProgressBar) v.findViewById(R.id.pp_initialpbar);
    }

    /**
     * Constructor for folder PDFs: folderId and fileId build the expected path
     * LK/<folderId>/<fileId>.pdf and the LKApp key used for the download task;
     * setupDownloadControls is expected to follow.
     */
    public PdfItemView(Context c, View v, int index, int kind, String remoteName, long folderId, long pdfId, String pdfPath, int size){
        context = c;
        view = v;

        this.index = index;
        this.kind = kind;
        this.remoteName = remoteName;
        this.folderId = folderId;
        fileId = pdfId;
        localPath = pdfPath;
        fileSize = size;

        // Grab the main controls
        pdfIcon = (IconTextView) v.findViewById(R.id.pp_pdficon);
        fileNameView = (TextView) v.findViewById(R.id.pp_fileName);
        chatIcon = (IconTextView) v.findViewById(R.id.pp_pdfchaticon);
        downloadButton = (IconTextView) v.findViewById(R.id.pp_download);
        cancelDownloadButton = (IconTextView) v.findViewById(R.id.pp_canceldownload);
        uploadButton = (IconTextView) v.findViewById(R.id.pp_upload);
        cancelUploadButton = (IconTextView) v.findViewById(R.id.pp_cancelupload);

        // Set font awesome
        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        downloadButton.setTypeface(iconFont);
        pdfIcon.setTypeface(iconFont);
        uploadButton.setTypeface(iconFont);
        cancelUploadButton.setTypeface(iconFont);
        chatIcon.setTypeface(iconFont);
        cancelDownloadButton.setTypeface(iconFont);

        // Grab the donut and progress spinner
        progressRing = (LKDonutProgress) v.findViewById(R.id.pp_donut_progress);
        spinner = (ProgressBar) v.findViewById(R.id.pp_initialpbar);
    }

    /**
     * Turns fileSize into a label with truncating integer division: 3,500,000 bytes gives 3417 Kb,
     * which is at least 1024, so 3417/1024 yields "3 Mb"; 500,000 bytes gives "488 Kb". Any size
     * up to 1024, including 0 or a negative value, shows "1 Kb".
     */
    public String getSizeLabel(){
        String label;

        if (fileSize > 1024){
            int kb = fileSize / 1024;
            if (kb >= 1024){
                label = kb/1024 + " Mb";
            }
            else {
                label = kb + " Kb";
            }
        } else {
            label = "1 Kb";
        }

        return label;
    }

    /**
     * Hides every control first, then shows the ones that match the message's direction and stored
     * state. Outgoing messages (outgoing == 1) use uploadState and the upload buttons; all others
     * use downloadState and the download buttons. A state outside 0 to 3 leaves every transfer
     * control hidden. Listeners are attached anew on each call, replacing those set on the
     * previous bind.
     */
    public void bindFile(final ChatMessage message){

        chatIcon.setVisibility(View.VISIBLE);
        fileNameView.setVisibility(View.VISIBLE);
        fileNameView.setText(message.creatorName);
        pdfIcon.setVisibility(View.GONE);
        // Same object as message, so the pollers' writes to item.downloadState and
        // item.uploadState are seen by the listeners below, which read message.
        this.item =message;

        // set all others to default state
        downloadButton.setVisibility(View.GONE);
        cancelDownloadButton.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
        cancelUploadButton.setVisibility(View.GONE);
        progressRing.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);

        // Must come before the two labels below, since getSizeLabel reads fileSize.
        fileSize = message.fileSize;

        // Display size
        downloadButton.setText("{fa-download} " + getSizeLabel());
        uploadButton.setText("{fa-upload} " + getSizeLabel());

        final MediaManager mediaManager = new MediaManager(context);

        // if outgoing
        if (message.outgoing == 1){
            // If has local file.
            chatIcon.setTextColor(Color.parseColor("#FFCC5E56"));

            // check upload status
            switch (message.uploadState){
                // Not yet uploaded: besides the button, uploadWaiter starts checking once a second
                // until the stored status leaves 0 and then switches to progress polling.
                case 0:
                    // ready to upload
                    uploadButton.setVisibility(View.VISIBLE);
                    cancelUploadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    startUploadWait();
                    break;
                case 1:
                    // uploading check for tasks
                    LocalDataStore ds = new LocalDataStore(context);
                    // The stored status is checked again. Polling resumes only if it is still 1
                    // and LKApp holds an entry under taskKey; status 1 without an entry shows the
                    // cancel button and ring without polling, and any other status leaves the
                    // controls hidden.
                    int state = ds.getUploadStatus(message.id);
                    if( state == 1 && LKApp.containsItem(self.item.taskKey)){
                        startUploadProgress();
                    } else {
                        // show upload dialog and indicate busy
                        if (state == 1){
                            uploadButton.setVisibility(View.GONE);
                            cancelUploadButton.setVisibility(View.VISIBLE);
                            progressRing.setVisibility(View.VISIBLE);
                            spinner.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 2:
                    // completed  upload
                    uploadButton.setVisibility(View.GONE);
                    cancelUploadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    break;
                // Unlike case 0, this starts no uploadWaiter, so after a tap the row does not
                // switch to progress on its own.
                case 3:
                    // set to ask to upload again
                    uploadButton.setVisibility(View.VISIBLE);
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    cancelUploadButton.setVisibility(View.GONE);
                    break;
            }

            // Replaces the button with the spinner and hands the message and this row to
            // MediaManager.updatePdfView; nothing in this listener hides the spinner again.
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spinner.setVisibility(View.VISIBLE);
                    uploadButton.setVisibility(View.GONE);
                    mediaManager.updatePdfView(message, self);
                }
            });

            cancelUploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the client registered under taskKey and cancels its requests for
                    // this context, interrupting running ones (the true argument); with no entry
                    // the cancel is skipped, but the controls still go back to the upload button.
                    AsyncHttpClient client  = (AsyncHttpClient) LKApp.getItemValue(self.item.taskKey);
                    if (client != null){
                        client.cancelRequests(context, true);
                    }
                    cancelUploadButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                }
            });

        } else {

            // check download status
            switch (message.downloadState ){
                case 0:
                    // has no local file set the download button back to default
                    downloadButton.setVisibility(View.VISIBLE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    chatIcon.setTextColor(Color.GRAY);
                    break;
                case 1:
                    // Download running. Resume polling
                    LocalDataStore ds = new LocalDataStore(context);
                    // Status 0 also counts as running here (status <= 1). Polling resumes only
                    // with an LKApp entry under taskKey; otherwise the cancel button and ring are
                    // shown, or nothing for a higher status.
                    final int status = ds.getChatDownloadStatus(message.id);
                    if ( status <= 1 && LKApp.containsItem(self.item.taskKey)){
                        startChatDownloadPolling();
                    } else {
                        if (status <= 1){
                            downloadButton.setVisibility(View.GONE);
                            cancelDownloadButton.setVisibility(View.VISIBLE);
                            progressRing.setVisibility(View.VISIBLE);
                            spinner.setVisibility(View.GONE);
                        }
                    }
                    chatIcon.setTextColor(Color.GRAY);
                    break;
                case 2:
                    // downloaded indicate has local file
                    chatIcon.setTextColor(Color.parseColor("#FFCC5E56"));
                    downloadButton.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    break;
                case 3:
                    // show ready color to start download again
                    chatIcon.setTextColor(Color.GRAY);
                    downloadButton.setVisibility(View.VISIBLE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    break;
            }

            // Hides both buttons behind the spinner and keeps the listener returned by
            // startPdfDownload in downloadTask; the cancel listener does not read that field and
            // looks the task up by taskKey instead.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spinner.setVisibility(View.VISIBLE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                    MediaManager mediaManager = new MediaManager(context);
                    downloadTask = mediaManager.startPdfDownload(false, self, message);
                }
            });

            cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls onRefresh on the listener registered under taskKey and restores the
                    // download button at once, without waiting for the task to react.
                    RefreshListener task =  (RefreshListener) LKApp.getItemValue(self.item.taskKey);
                    if (task != null){
                        task.onRefresh();
                    }
                    cancelDownloadButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                }
            });
        }

        // attach listener to view for opening file
        view.setOnClickListener(new View.OnClickListener() {
            // Outgoing files open in any state; incoming ones open only once downloadState is 2.
            // Because chatPoller writes that field on the same object, a download that finishes
            // while the row is bound enables opening without a rebind.
            @Override
            public void onClick(View v) {
                // try to open pdf
                if (message.outgoing == 1){
                    // if has outgoing mark, then try to open it
                    openChatFile();
                } else {
                    // if incoming and downloaded, try to open it
                    if (message.downloadState == 2 ){
                        openChatFile();
                    }
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    /**
     * Opens localPath through the FileProvider, as the other open paths do.
     */
    public void setupPdfOpen() {
            // Set active color
            pdfIcon.setTextColor(Color.parseColor("#FFCC5E56"));
            // No existence check is made here: a missing file only shows up when tapped, through
            // the catch blocks below.
            pdfReady = true;
            pdfIcon.setClickable(true);

            pdfIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        String fileName = localPath;

                        // getUriForFile throws IllegalArgumentException for a path outside the
                        // provider's configured roots, which lands in the generic catch and shows
                        // toast_pdfnoopen.
                        Uri pdfUri = FileProvider.getUriForFile(context,
                                "com.telbeto.veritak.fileprovider",
                                new File(fileName));

                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setDataAndType(pdfUri, "application/pdf");
                        // Without this grant the receiving viewer could not read the content URI.
                        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // With no installed activity for application/pdf this throws
                        // ActivityNotFoundException, which is handled separately with
                        // toast_pdfunable.
                        context.startActivity(pdfIntent);
                    }

                    catch(ActivityNotFoundException e){
                        //No Application Available to View PDF
                        settings.showToast(context.getString(R.string.toast_pdfunable), Toast.LENGTH_LONG);

                    }
                    catch (Exception e){
                        settings.showToast(context.getString(R.string.toast_pdfnoopen), Toast.LENGTH_LONG);
                    }
                }
            });
    }

    /**
     * Does nothing unless kind is 2. The row is marked ready when the file exists at
     * filesDir/LK/<folderId>/<fileId>.pdf; folderId 7 and fileId 42 give .../LK/7/42.pdf. The
     * check uses that derived path; localPath only decides, by being empty or not, whether the
     * check runs.
     */
    public void setupDownloadControls() {
        if (kind == 2) {

            if (!localPath.isEmpty()) {
                MediaManager mediaManager = new MediaManager(context);
                String fileName = context.getFilesDir() + "/LK/" + folderId + "/" + fileId + ".pdf";
                File file = new File(fileName);
                if (file.exists()) {
                    pdfReady = true;
                    pdfIcon.setTextColor(Color.parseColor("#FFCC5E56"));
                } else {
                    pdfReady = false;
                }
            }

            // Initialise pdf open control
            pdfIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Rebuilt from folderId and fileId at tap time, so it opens the path the
                        // existence check used; the URI, grant and error handling match
                        // setupPdfOpen.
                        String fileName = context.getFilesDir() + "/LK/" + folderId + "/" + fileId + ".pdf";

                        File pdfFile = new File(fileName);

                        Uri pdfUri = FileProvider.getUriForFile(context,
                                "com.telbeto.veritak.fileprovider",
                                new File(fileName));

                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setDataAndType(pdfUri, "application/pdf");
                        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(pdfIntent);
                    }

                    catch(ActivityNotFoundException e){
                        //No Application Available to View PDF
                        settings.showToast(context.getString(R.string.toast_pdfunable), Toast.LENGTH_LONG);

                    }
                    catch (Exception e){
                        settings.showToast(context.getString(R.string.toast_pdfnoopen), Toast.LENGTH_LONG);
                    }
                }
            });

            // The open listener stays attached either way; only clickability keeps taps from
            // opening a file that is not there yet.
            if (pdfReady){
                pdfIcon.setClickable(true);
            } else
            {
                pdfIcon.setClickable(false);
            }

            // Initialise pdf download button
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    cancelDownloadButton.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the button's space in the row.
                    downloadButton.setVisibility(View.INVISIBLE);
                    MediaManager mediaManager = new MediaManager(context);
                    // Hands the row's controls and owner to startPdfDownloadTask and keeps the
                    // returned listener in downloadTask.
                    downloadTask = mediaManager.startPdfDownloadTask(remoteName,folderId, fileId, false, progressRing, cancelDownloadButton, spinner, downloadButton, pdfIcon, owner);
                }
            });

            cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The running task is registered in LKApp under fileId as a decimal string,
                    // e.g. "42", and must be a MediaManager.PdfDownloadTask for the cast;
                    // onRefresh is called on it and the controls reset at once.
                    AsyncTask task =  (AsyncTask) LKApp.getItemValue(Long.toString(fileId));
                    if (task != null){
                        MediaManager.PdfDownloadTask  pdfDownloadTask = (MediaManager.PdfDownloadTask) task;
                        pdfDownloadTask.onRefresh();
                    }
                    cancelDownloadButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    progressRing.setVisibility(View.INVISIBLE);
                    spinner.setVisibility(View.GONE);
                }
            });

            if (!pdfReady){
                // File is not local, show download button
                LocalDataStore dataStore = new LocalDataStore(context);
                // Polling resumes only if the store reports 1 and the task is still registered;
                // otherwise the download button appears with the size label. When pdfReady is
                // true, the download button's visibility is not changed here.
                int status = dataStore.getPdfDownloadStatus(fileId);
                if (status == 1 && LKApp.containsItem(Long.toString(fileId))) {
                    startDownloadPolling();

                } else {
                    // ready to download
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setText("{fa-download} " + getSizeLabel());
                }
            }
        }
    }

    /**
     * Shows the cancel button and a ring scaled 0 to 100, then runs pdfPoller at once. new
     * Handler() binds to the calling thread's Looper, so this and the other start methods must run
     * on a thread that has one, normally the UI thread.
     */
    public void startDownloadPolling(){
        cancelDownloadButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        progressRing.setVisibility(View.VISIBLE);
        progressRing.setMax(100);
        progressHandler = new Handler();
        progressHandler.post(pdfPoller);
    }

    public void startUploadWait(){
        uploadHandler = new Handler();
        uploadHandler.post(uploadWaiter);
    }

    /**
     * Hides every control, leaving the first uploadPoller run to choose between spinner and ring
     * from the stored byte count.
     */
    public void startUploadProgress(){
        uploadButton.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        progressRing.setVisibility(View.GONE);
        cancelUploadButton.setVisibility(View.GONE);
        progressRing.setMax(100);
        progressHandler = new Handler();
        progressHandler.post(uploadPoller);
    }

    /**
     * Opens filesDir/LK/Chat/<chatId>/<fileName> from the bound item, with the same URI, grant and
     * toast handling as setupPdfOpen; if bindFile has not run, item is null and the exception is
     * caught as toast_pdfnoopen.
     */
    public void openChatFile() {
        try {

            String fileName = context.getFilesDir() + "/LK/Chat/" + item.chatId + "/" + item.fileName;

            File pdfFile = new File(fileName);

            Uri pdfUri = FileProvider.getUriForFile(context,
                    "com.telbeto.veritak.fileprovider",
                    new File(fileName));

            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(pdfUri, "application/pdf");
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(pdfIntent);
        }

        catch(ActivityNotFoundException e){
            //No Application Available to View PDF
            settings.showToast(context.getString(R.string.toast_pdfunable), Toast.LENGTH_LONG);

        }
        catch (Exception e){
            settings.showToast(context.getString(R.string.toast_pdfnoopen), Toast.LENGTH_LONG);
        }
    }

    /**
     * Used to update progress of downloads in progress after view is rebound.
     */
    private Runnable pdfPoller = new Runnable() {
        // When the task manager is not running, the stored status is ignored and treated as 3,
        // which resets the row to the download button.
        public void run() {
            // Verify if file download is in progress
            int result;

            if (settings.isTaskManagerRunning()) {
                LocalDataStore dataStore = new LocalDataStore(context);
                result = dataStore.getPdfDownloadStatus(fileId);
            } else {
                result = 3;
            }

            // Only result 1 re-posts this Runnable two seconds later; 0, 2, 3 or any other value
            // ends polling, and 0 changes nothing on screen.
            switch (result) {
                case 0:
                    break;
                case 1:
                    // download is running get number of bytes downloaded
                    // set the label to downloaded kb
                    String fileName = context.getFilesDir() + "/LK/" + folderId + "/" + fileId + "temp.pdf";
                    File file = new File(fileName);
                    if (fileSize != 0) {
                        spinner.setVisibility(View.GONE);
                        progressRing.setVisibility(View.VISIBLE);
                        int percent = (int) (file.length() * 100 / fileSize);
                        progressRing.setProgress(percent);
                    } else {
                        spinner.setVisibility(View.VISIBLE);
                        progressRing.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    progressRing.setVisibility((View.GONE));
                    spinner.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);

                    // Set active color
                    pdfIcon.setTextColor(Color.parseColor("#FFCC5E56"));
                    pdfIcon.setClickable(true);
                    // Points localPath at the finished file so later readers of localPath get the
                    // downloaded copy.
                    localPath = context.getFilesDir() + "/LK/" + folderId + "/" + fileId + ".pdf";

                    break;
                case 3:
                    // task manager is not running, task is not running then set the download button
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    downloadButton.setText("{fa-download} " + getSizeLabel());
                    downloadButton.setVisibility(View.VISIBLE);
                    break;
            }

            // Poll again while the task is running
            if (result == 1) progressHandler.postDelayed(pdfPoller, 2000);
        }

    };

    /**
     * Used to update progress of uploads in progress.
     */
    private Runnable uploadPoller = new Runnable() {
        // Same loop as pdfPoller, but keyed on item.id and fed by the uploaded byte count stored
        // in LocalDataStore rather than by a file on disk.
        public void run() {
            // Verify if file upload is in progress
            int result;

            if (settings.isTaskManagerRunning()) {
                LocalDataStore dataStore = new LocalDataStore(context);
                result = dataStore.getUploadStatus(item.id);
            } else {
                result = 3;
            }

            switch (result) {
                case 0:
                    break;
                case 1:
                    // upload is running get number of bytes uploaded
                    LocalDataStore ds = new LocalDataStore(context);
                    long tx = ds.getUploadedBytes(item.id); // real time progress;

                    // With no bytes sent yet, or no file size on the item, the spinner and no
                    // cancel button are shown.
                    if (tx != 0 && item.fileSize != 0) {
                        spinner.setVisibility(View.GONE);
                        progressRing.setVisibility(View.VISIBLE);
                        cancelUploadButton.setVisibility(View.VISIBLE);
                        uploadButton.setVisibility(View.GONE);

                        // For example, 300,000 of 1,200,000 bytes sent gives 25; tx is a long, so
                        // tx * 100 stays in long arithmetic.
                        int percent = (int) (tx * 100 / item.fileSize);
                        progressRing.setProgress(percent);
                    } else {
                        spinner.setVisibility(View.VISIBLE);
                        progressRing.setVisibility(View.GONE);
                        uploadButton.setVisibility(View.GONE);
                        cancelUploadButton.setVisibility(View.GONE);
                    }
                    break;
                // Finished: every transfer control is hidden and no retry button is offered.
                case 2:
                    progressRing.setVisibility((View.GONE));
                    spinner.setVisibility(View.GONE);
                    cancelUploadButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.GONE);
                    break;
                case 3:
                    // task manager is not running, task is not running then set the upload button
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    cancelUploadButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);
                    break;
            }

            // Poll again while the task is running
            if (result == 1) progressHandler.postDelayed(uploadPoller, 2000);
        }

    };

    /**
     * Waits for the upload to start, then starts polling its progress.
     */
    private Runnable uploadWaiter = new Runnable() {
        // A status of 1 or more marks item as uploading and hands over to startUploadProgress,
        // ending the wait; even status 2 goes that way, and the poller then shows the finished
        // state. A status of 0 checks again after one second, and a negative status ends the wait
        // with the controls as they are.
        public void run() {
            // Verify if file upload has started
            LocalDataStore ds = new LocalDataStore(context);
            int result = ds.getUploadStatus(item.id);
            if (result >= 1){
                item.uploadState = 1;
                uploadButton.setVisibility(View.GONE);
                cancelUploadButton.setVisibility(View.VISIBLE);
                progressRing.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                startUploadProgress();
            }

            // Check again while the upload has not started
            if (result == 0) uploadHandler.postDelayed(uploadWaiter, 1000);
        }

    };

    /**
     * Hides every control and posts chatPoller at once; its first run picks the spinner or the
     * ring.
     */
    public void startChatDownloadPolling() {
        downloadButton.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        progressRing.setVisibility(View.GONE);
        cancelDownloadButton.setVisibility(View.GONE);
        progressRing.setMax(100);
        progressHandler = new Handler();
        progressHandler.post(chatPoller);
    }

    /**
     * Used to update progress of downloads in progress after view is rebound.
     */
    private Runnable chatPoller = new Runnable() {
        // Writes each status into item.downloadState so the row click listener, which reads the
        // same object, sees it; a task manager that is not running counts as 3.
        public void run() {
            // Verify if file download is in progress
            int result;

            if (settings.isTaskManagerRunning()) {
                LocalDataStore dataStore = new LocalDataStore(context);
                result = dataStore.getChatDownloadStatus(item.id);
            } else {
                result = 3;
            }

            MediaManager mediaManager = new MediaManager(context);

            // As in pdfPoller, only status 1 keeps polling.
            switch (result) {
                case 0:
                    break;
                case 1:
                    item.downloadState = 1;
                    // download is running get number of bytes downloaded
                    // set the label to downloaded kb
                    String fileName = context.getFilesDir() + "/LK/Chat/" + item.chatId + "/temp" + item.fileName;
                    File file = new File(fileName);
                    chatIcon.setTextColor(Color.GRAY);
                    if (item.fileSize != 0) {
                        spinner.setVisibility(View.GONE);
                        progressRing.setVisibility(View.VISIBLE);
                        cancelDownloadButton.setVisibility((View.VISIBLE));
                        int percent = (int) (file.length() * 100 / item.fileSize);
                        progressRing.setProgress(percent);
                    } else {
                        spinner.setVisibility(View.VISIBLE);
                        progressRing.setVisibility(View.GONE);
                        cancelDownloadButton.setVisibility((View.GONE));
                    }
                    break;
                case 2:
                    item.downloadState = 2;
                    // downloaded, set color to opened
                    chatIcon.setTextColor(Color.parseColor("#FFCC5E56"));
                    downloadButton.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    break;
                case 3:
                    item.downloadState = 3;
                    // download not running, show ready color
                    progressRing.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    chatIcon.setTextColor(Color.GRAY);
                    break;
            }

            // Poll again while the task is running
            if (result == 1) progressHandler.postDelayed(chatPoller, 2000);
        }

    };

}
