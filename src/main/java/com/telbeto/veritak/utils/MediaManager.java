/*
 * Manages chat media on the device: it shrinks picked images before sending, downloads image,
 * audio, video and PDF attachments into the app's files directory, makes video thumbnails, loads
 * local images into views, and uploads media before announcing it to the thread. Downloads take
 * two routes. The AsyncTask classes fetch a URL themselves into a temp file and rename it when
 * done. AudioDownloader, ImageDownloader and PdfDownloader instead hand a DownloadItem to
 * DownloadManager and react to its Started, Progress, Success and Failed broadcasts, matched by
 * row id. Downloaders register themselves with LKApp and implement RefreshListener, whose
 * onRefresh cancels them, and they record status 1, 2 or 3 through LocalDataStore. All code shares
 * the outer context and the session object held in settings; the tasks write under
 * filesDir/LK/<thread>, while the managed downloads and uploads read from
 * filesDir/LK/Chat/<thread>.
 */
package com.telbeto.veritak.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.callbacks.RefreshListener;
import com.telbeto.veritak.callbacks.ResultListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.download.DownloadItem;
import com.telbeto.veritak.download.DownloadManager;
import com.telbeto.veritak.models.ChatMessage;
import com.telbeto.veritak.models.Property;
import com.telbeto.veritak.views.AudioPlayer2;
import com.telbeto.veritak.views.LKDonutProgress;
import com.telbeto.veritak.views.MediaItemView;
import com.telbeto.veritak.views.PdfItemView;
import com.telbeto.veritak.views.VideoPlayerView;
import com.joanzapata.iconify.widget.IconTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class MediaManager {
    /**
     * Session object read from LKApp.instance once, when this MediaManager is built, so
     * LKApp.instance must already be set by then. It supplies the network checks, upload
     * credentials and URL, profile data, toasts and the sending of announcements.
     */
    public DeviceRegistrationRequest settings = LKApp.instance.session;
    /**
     * Used for the files directory, the content resolver, resources and every LocalDataStore
     * created here; all inner classes use this outer field rather than a context of their own.
     */
    Context context;

    public MediaManager(Context context) {
        this.context = context;
    }

    // calculate image compression quality based on file size
    public int compressionQuality(long outputSize) {
        int progressiveQuality = 100;
        long outputSizeKb = outputSize / 1000;

        // Sizes are turned into whole kilobytes of 1000 bytes; at 500 KB or less the quality stays
        // 100, and so does a zero or negative size. Above that, quality is 100 minus the truncated
        // percentage of the size that lies over 500 KB. For example, 2,000,000 bytes is 2000 KB,
        // the delta is 1500, 1500*100/2000 = 75, and the quality is 25; 1,000,000 bytes gives 50.
        // The delta is always below the size, so the result stays between 1 and 100.
        if (outputSizeKb > 500) {
            long deltaKb = outputSizeKb - 500;
            progressiveQuality = (100 - (int) (deltaKb * 100 / outputSizeKb));
        }

        return progressiveQuality;
    }

    // used for fixing image orientation
    public Bitmap fixOrientation(Uri photoPath, Bitmap origBitmap) {
        Bitmap processedBitmap;

        // Passes only the Uri's path component, not the Uri itself, to
        // ExifRotation.correctOrientation and returns whatever bitmap comes back.
        processedBitmap = ExifRotation.correctOrientation(photoPath.getPath(), origBitmap);

        return processedBitmap;
    }

    /**
     * Same as the Uri overload but takes the file path string directly.
     */
    public Bitmap fixOrientation(String photoPath, Bitmap origBitmap) {
        Bitmap processedBitmap;

        processedBitmap = ExifRotation.correctOrientation(photoPath, origBitmap);

        return processedBitmap;
    }

    // close a stream, ignoring errors
    private static void closeQuietly(Closeable stream) {
        // A null stream is skipped and a failing close is swallowed, so finally blocks can call
        // this on streams that may never have been opened.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    // encode text for use inside an xml element
    private static String escapeXml(String text) {
        // TextUtils.htmlEncode turns characters such as <, > and & and quotes into entities, so
        // message text cannot open or close XML elements. A null text is returned as null, which
        // string concatenation then writes out as the word null.
        return (text == null) ? null : TextUtils.htmlEncode(text);
    }

    public Uri compressImageToFile(Uri imageUri, boolean compress) {
        // Produces a JPEG scaled to the screen, named with a timestamp, under
        // filesDir/LK/imageprocesser and returns its file Uri. Any exception along the way is
        // caught at the end and leaves the result null.
        Uri outPut = null;
        DisplayMetrics dm;
        Bitmap origBitmap;
        Bitmap processedBitmap;
        // The name is the current time in milliseconds plus .jpeg, so two calls within the same
        // millisecond share a file name.
        String fileName = System.currentTimeMillis() + ".jpeg";

        try {
            // prepare directory
            File dirLK = new File(context.getFilesDir() + "/LK");
            // mkdir creates a single level, so the LK folder has to exist before its
            // imageprocesser child can be made.
            if (!dirLK.exists()) {
                dirLK.mkdir();
            }

            File dirLKImageProcessor = new File(context.getFilesDir() + "/LK/imageprocesser");
            if (!dirLKImageProcessor.exists()) {
                dirLKImageProcessor.mkdir();
            }

            String outPath = context.getFilesDir() + "/LK/imageprocesser/" + fileName;
            File outFile = new File(outPath);

            // delete any existing file with the same name
            if (outFile.exists()) {
                outFile.delete();
            }

            // read the input file
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);

            dm = context.getResources().getDisplayMetrics();
            try {
                // decodeStream gives null for data it cannot decode; the getHeight call below then
                // throws, and the catch turns that into a null result.
                origBitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }

            // Orientation is fixed before scaling, so the width and height used below are those of
            // the upright image.
            origBitmap = fixOrientation(imageUri, origBitmap);

            // image rendering
            Float widthRatio = (float) dm.widthPixels / origBitmap.getHeight();
            Float heightRatio = (float) dm.heightPixels / origBitmap.getWidth();
            float scaleFactor;

            // The smaller of two ratios becomes the factor: screen width over bitmap height, and
            // screen height over bitmap width. For example, a 1080x1920 screen and a 4000x3000
            // bitmap give 1080/3000 = 0.36 and 1920/4000 = 0.48, so 0.36 scales the bitmap to
            // 1440x1080. A factor above 1 enlarges small images.
            if (widthRatio <= heightRatio) {
                scaleFactor = widthRatio;
            } else {
                scaleFactor = heightRatio;
            }

            int compressionQuality = 100;
            // Without compress the JPEG is written at quality 100. With it, the length of the file
            // at the Uri's path picks the quality; if that path names no file, File.length()
            // returns 0 and the quality also stays 100.
            if (compress) {
                File inputFile = new File(imageUri.getPath());
                long inputSize = inputFile.length();
                compressionQuality = compressionQuality(inputSize);
            }

            // Both sides use the same factor, so the aspect ratio is kept apart from truncation to
            // whole pixels.
            int newWidth = (int) (origBitmap.getWidth() * scaleFactor);
            int newheight = (int) (scaleFactor * origBitmap.getHeight());

            // The false flag turns off bilinear filtering while scaling.
            processedBitmap = Bitmap.createScaledBitmap(origBitmap, newWidth, newheight, false);

            File file = new File(dirLKImageProcessor, fileName);
            OutputStream fOut = new FileOutputStream(file);

            try {
                // The stream is flushed only when compress reports success, but it is closed
                // either way, and the Uri is still returned afterwards.
                if (processedBitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, fOut)) {
                    fOut.flush();
                }
            } finally {
                fOut.close();
            }

            // Native pixel memory of both bitmaps is released here; neither may be drawn or read
            // after this.
            processedBitmap.recycle();
            origBitmap.recycle();

            outPut = Uri.fromFile(file);

        } catch (Exception ex) {
        }

        // Null when any step above failed, including an unreadable input Uri or an image that
        // could not be decoded.
        return outPut;
    }

    public ImageDownloadTask startImageDownloadTask(String url, long threadId, long chatRowId, boolean autoDownload, Button playButton,
            LKDonutProgress progressBox,
            IconTextView cancelButton, ProgressBar spinner, IconTextView retryIcon,
            AudioPlayer2 playerView) {
        // The task starts at once; the caller keeps the returned object to read its fields or
        // reach onRefresh.
        ImageDownloadTask downloader = new ImageDownloadTask(url, threadId, chatRowId, autoDownload, playButton, progressBox,
            cancelButton, spinner, retryIcon, playerView);

        // From Honeycomb on, plain execute() runs AsyncTasks one at a time on a single background
        // thread. The thread pool executor lets several downloads run side by side; older versions
        // have only execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            downloader.execute();
        }
        return downloader;
    }

    /**
     * Downloads a file in the background into filesDir/LK/<folderId>, resuming from a temp file
     * when one exists, and updates the audio player views passed in. onPreExecute marks the row as
     * status 1 and registers the task. doInBackground checks the URL and the network before
     * calling downloadFile. onProgressUpdate drives the ring, and onPostExecute records status 2
     * or 3 and switches the views.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Integer, Boolean> implements RefreshListener {
        public long folderId;
        public long rowId;
        public LKDonutProgress progress;
        public boolean isBusy = false;

        public String url;
        public String extension;
        public String rowIdText = "";
        public boolean autoDownload = true;

        // views
        public AudioPlayer2 playerView;
        public Button playButton;
        public IconTextView downloadIcon;
        public IconTextView errorIcon;
        public ProgressBar spinner;

        /**
         * Content length reported for the current request. downloadFile sets it, and
         * onProgressUpdate uses it as the divisor.
         */
        public int fileSize = 0;
        /**
         * Set by onRefresh; the read loop in downloadFile checks it after every chunk and stops
         * writing once it is set.
         */
        public boolean stopRequested = false;

        // error codes: none = 0,notonline=1,empty=2,noAccess=3,
        public int failureCode;

        public ImageDownloadTask(String url, long threadId, long chatRowId, boolean autoDownload, Button playButton,
                LKDonutProgress progressBox,
                IconTextView cancelButton, ProgressBar spinner, IconTextView retryIcon,
                AudioPlayer2 playerView) {
            this.folderId = threadId;
            this.rowId = chatRowId;
            this.autoDownload = autoDownload;
            this.progress = progressBox;
            this.url = url;
            this.downloadIcon = cancelButton;
            this.errorIcon = retryIcon;
            this.spinner = spinner;
            this.playButton = playButton;
            this.playerView = playerView;
            // Takes everything from the last dot on, so .../voice/123.m4a gives .m4a; the same
            // suffix names both the temp file and the final file. A URL without a dot makes
            // substring(-1) throw here in the constructor.
            extension = this.url.substring(this.url.lastIndexOf("."));

            // The decimal row id is the base of both file names; row 42 with .m4a gives 42temp.m4a
            // and then 42.m4a.
            rowIdText = Long.toString(rowId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Status 1 is recorded before any network work, so it is written even when
            // doInBackground ends at once on an empty URL or no network.
            new LocalDataStore(context).setDownloadStatus(rowId, 1);
            // Registers this task with LKApp under the row id text; onPostExecute and onRefresh
            // remove the same key.
            LKApp.registerItem(new Property(Long.toString(rowId), 3, this));

            // update download progress views
            if (progress != null) {
                // Whether progress is present decides if spinner is touched, so spinner must be
                // non-null whenever progress is.
                spinner.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            // check for empty URL
            if (url == "") {
                failureCode = 2;

                // check network
            } else if (!settings.isNetworkConnected()) {
                failureCode = 1;
            } else {
                // Only this branch does network work. The other two leave success false, so
                // onPostExecute records status 3.
                success = downloadFile();
            }

            return success;
        }

        /**
         * Runs on the background thread and returns true only after the whole body has been read
         * and the temp file renamed to its final name. Every other exit leaves any partial temp
         * file in place, where the next run resumes from it.
         */
        public boolean downloadFile() {
            InputStream inputstream = null;
            FileOutputStream fileoutputstream = null;
            try {
                URL url = new URL(this.url);

                // isCancelled() turns true once onRefresh calls cancel(true). It is polled between
                // the blocking steps, so a cancelled task stops before opening, connecting or
                // writing.
                if (isCancelled()) {
                    return false;
                }

                // openConnection does not contact the server yet; the request goes out at
                // connect() below, after the Range header has been set.
                URLConnection urlconnection = url.openConnection();

                if (isCancelled()) {
                    return false;
                }

                if (isCancelled()) {
                    return false;
                }

                // mkdir makes a single level, so LK is created before LK/<folderId>. The results
                // are not checked; a missing folder shows up later when FileOutputStream throws
                // and the catch sets code 5.
                File dirLK = new File(context.getFilesDir() + "/LK");
                if (!dirLK.exists()) {
                    dirLK.mkdir();
                }

                File dirLKChat = new File(context.getFilesDir() + "/LK/" + folderId);
                if (!dirLKChat.exists()) {
                    dirLKChat.mkdir();
                }

                // set to save downloaded data to a temp file
                String tempPath = context.getFilesDir() + "/LK/" + folderId + "/" + rowIdText + "temp" + extension;
                // For example, folder 7, row 42 and .mp3 give filesDir/LK/7/42temp.mp3; the final
                // name is the same without the word temp.
                File outputFile = new File(tempPath);

                int downloaded = 0;

                // use temp file to resume download starting from where it was stopped
                if (outputFile.exists()) {
                    // The bytes already on disk set the start of the Range header, so a
                    // 40,960-byte temp file asks for bytes=40960-. The counter also starts there,
                    // so the bytes appended below continue the count.
                    downloaded = (int) outputFile.length();
                    Long tempLength = outputFile.length();
                    urlconnection.setRequestProperty("Range", "bytes=" + tempLength + "-");
                } else {
                    // request the whole file
                    urlconnection.setRequestProperty("Range", "bytes=" + 0 + "-");
                }
                if (isCancelled()) {
                    return false;
                }

                // Request headers must be set before connect(); URLConnection rejects
                // setRequestProperty once it is connected.
                urlconnection.connect();

                if (isCancelled()) {
                    return false;
                }

                // getContentLength returns -1 when the response carries no usable length. For a
                // ranged request the server reports the length of the range sent, not of the whole
                // file.
                fileSize = urlconnection.getContentLength();

                // HTTP error - header missing or denied access
                if (fileSize == -1) {
                    failureCode = 3;

                    return false;
                }

                // The input is opened only after the length check, so a response without a length
                // creates no output file.
                inputstream = new BufferedInputStream(urlconnection.getInputStream());
                // resume download from previously save temp file using boolean append flag
                if (downloaded == 0) {
                    fileoutputstream = new FileOutputStream(tempPath);
                } else {
                    fileoutputstream = new FileOutputStream(tempPath, true);
                }

                // Writes go through a 1024-byte buffer that matches the 1024-byte read chunk. read
                // may return fewer bytes than asked for, so only bytesRead bytes are written each
                // pass.
                BufferedOutputStream bufferoutputstream = new BufferedOutputStream(fileoutputstream, 1024);
                byte dataByte[] = new byte[1024];
                int bytesRead;
                do {
                    bytesRead = inputstream.read(dataByte, 0, 1024);

                    // end of stream: replace the final file with the completed temp file
                    if (bytesRead < 0) {
                        // The buffer is flushed into the file stream before that stream is closed;
                        // the later close of the buffered stream finds nothing left to write.
                        bufferoutputstream.flush();
                        fileoutputstream.flush();
                        inputstream.close();
                        fileoutputstream.close();
                        bufferoutputstream.close();

                        String finalPath = context.getFilesDir() + "/LK/" + folderId + "/" + rowIdText + extension;
                        File finalFile = new File(finalPath);
                        File tempFile = new File(tempPath);
                        // Any existing final file is deleted before the rename, so a completed
                        // download always replaces it.
                        if (finalFile.exists()) {
                            finalFile.delete();
                        }
                        tempFile.renameTo(finalFile);
                        return true;
                    }

                    // Checked after a read and before writing it, so the chunk read when the
                    // cancel arrives is dropped.
                    if (isCancelled()) {
                        return false;
                    }

                    bufferoutputstream.write(dataByte, 0, bytesRead);
                    downloaded += bytesRead;
                    if (downloaded > fileSize) {
                    }

                    // update progress
                    if (progress != null) {
                        // Publishes the running total, which includes the bytes from an earlier
                        // partial temp file. onProgressUpdate turns it into a percentage on the UI
                        // thread.
                        publishProgress(downloaded);
                    }

                    // manual cancellation
                } while (!stopRequested);

                // Reached only when onRefresh has set stopRequested. The data so far is flushed
                // and kept as the temp file for a later resume. cancel(true) makes AsyncTask call
                // onCancelled instead of onPostExecute.
                bufferoutputstream.flush();
                fileoutputstream.flush();
                inputstream.close();
                fileoutputstream.close();
                bufferoutputstream.close();

                cancel(true);

                return false;
            } catch (Exception e) {
                // Failures from parsing the URL, connecting, reading or writing all become code 5;
                // the finally block then closes whichever streams were opened.
                failureCode = 5;
            } finally {
                closeQuietly(inputstream);
                closeQuietly(fileoutputstream);
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... progressInfo) {
            super.onProgressUpdate(progressInfo);
            if (progress != null) {
                spinner.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // Multiplying by 100L keeps the product in a long, so totals above 21,474,836
                // bytes do not overflow an int. For example, 512,000 of 2,048,000 bytes gives 25.
                int progressPercent = (int) ((progressInfo[0] * 100L) / fileSize);
                progress.setMax(100);
                progress.setProgress(progressPercent);
                // An update that arrives after onRefresh hides both indicators instead of showing
                // progress.
                if (stopRequested) {
                    spinner.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread only for a task that was not cancelled. A task stopped through
            // onRefresh ends in onCancelled instead, and onRefresh has already removed this key
            // and written status 3 itself.
            LKApp.removeItem(Long.toString(rowId));

            // On success the stored path is only the file name, such as 42.m4a, without the
            // filesDir/LK/<folder> part; status 2 follows.
            if (success) {

                // update status to completed
                new LocalDataStore(context).setDownloadPath(Long.toString(rowId) + extension, rowId, 0);
                new LocalDataStore(context).setDownloadStatus(rowId, 2);

                // pass the downloaded file path to the player
                if (playerView != null) {
                    // This is the name that downloadFile renamed the temp file to, so the player
                    // gets the finished file.
                    String finalPath = context.getFilesDir() + "/LK/" + folderId + "/" + rowIdText + extension;
                    playerView.filePath = finalPath;
                }
            } else {

                // update status to incomplete
                new LocalDataStore(context).setDownloadStatus(rowId, 3);
            }

            // Only errorIcon is tested here, so progress, spinner and downloadIcon must be
            // non-null whenever errorIcon is.
            if (failureCode > 0) {
                if (errorIcon != null) {
                    progress.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    downloadIcon.setVisibility(View.GONE);
                    errorIcon.setVisibility(View.VISIBLE);
                }

            } else {
                // With no failure code, a non-null progress is taken to mean that every view is
                // present. That includes playButton and playerView, whose context must implement
                // ResultListener for the cast below.
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    downloadIcon.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    playerView.infoButton.setTextColor(Color.parseColor("#FF99CC00"));

                    // send notification to refresh view
                    ((ResultListener) playerView.context).onResult("ANY.MEDIA_DOWNLOADED", null);
                }
            }
        }

        @Override
        public void onRefresh() {
            // cancel download
            LKApp.removeItem(Long.toString(rowId));
            // Status 3 is written here because the cancel below means onPostExecute will not run
            // to record it.
            new LocalDataStore(context).setDownloadStatus(rowId, 3);

            // cancel task
            super.cancel(true);
            // cancel(true) sets isCancelled() and interrupts the worker thread. stopRequested also
            // ends the read loop at its next pass.
            cancel(true);
            stopRequested = true;
        }
    }

    public AudioDownloader startAudioDownload(boolean isNewDownload, AudioPlayer2 containerView, ChatMessage message) {
        // start() runs at once: it registers the receivers and queues the item, and the result
        // arrives later by broadcast.
        AudioDownloader downloader = new AudioDownloader(isNewDownload, containerView, message);
        downloader.start();

        return downloader;
    }

    /**
     * Audio download driven by DownloadManager rather than by a thread of its own. start()
     * registers four receivers and queues a DownloadItem. The receivers, filtered on rowId, call
     * onStarted, onProgress and onFinished, which update the ChatMessage state and the player
     * views. The finished file is expected in filesDir/LK/Chat/<threadId>.
     */
    class AudioDownloader implements RefreshListener {
        public String url = "";
        public boolean isNewDownload = true;

        // views
        public AudioPlayer2 playerView;

        /**
         * Total size from the latest Progress broadcast; zero means unknown and suppresses the
         * progress update.
         */
        public int fileSize = 0;
        /**
         * Set by onRefresh; the next onProgress then puts the views back into their
         * download-button state.
         */
        public boolean cancelled = false;
        /**
         * The item last handed to DownloadManager. It stays null until queueDownload runs, which
         * is why onRefresh checks it.
         */
        DownloadItem downloadItem;

        // error codes: notonline=1,invalid=2,noAccess=3,
        public int failureCode;

        public long threadId;
        public long rowId;
        public String rowIdText = "";
        public String extension;
        public ChatMessage message;

        public AudioDownloader(boolean isNewDownload,
                               AudioPlayer2 containerView,
                               ChatMessage message) {
            // The message supplies the thread, row and URL. An empty or dotless remoteUrl makes
            // the substring below throw, so the constructor fails before start() runs.
            this.threadId = message.threadId;
            this.rowId = message.rowId;
            this.isNewDownload = isNewDownload;
            this.url = message.remoteUrl;
            this.message = message;
            this.playerView = containerView;

            extension = url.substring(url.lastIndexOf("."));
            rowIdText = Long.toString(rowId);
        }

        public boolean start() {
            boolean success = false;
            // Receivers go up before the item is queued, so no broadcast for this row is missed;
            // the failure path below takes them down again.
            registerReceivers();

            // check for empty URL
            if (url == "") {
                failureCode = 2;
            } else if (!settings.isNetworkConnected()) {
                failureCode = 1;
            } else {
                success = queueDownload();
            }

            if (!success) {
                unregisterReceivers();
            }

            return success;
        }

        public boolean queueDownload() {
            // Builds a fresh item for this row with the folder named after the thread, and hands
            // it to DownloadManager.replaceAndStart with ServerConfig.awsConfigured passed
            // through. Returns true in every case, because the outcome arrives later by broadcast.
            downloadItem = new DownloadItem();
            downloadItem.itemId = rowId;
            downloadItem.type = 3;
            downloadItem.status = 0;
            downloadItem.folder = threadId + "";
            downloadItem.startTime = 0;
            downloadItem.endTime = 0;
            downloadItem.url = url;
            downloadItem.updatePath();
            DownloadManager.replaceAndStart(downloadItem, true, ServerConfig.awsConfigured);

            return true;
        }

        @Override
        public void onRefresh() {
            // cancel download
            LKApp.removeItem(message.uid);
            // Cancelling records status 3 both in the store and on the message. The receivers stay
            // registered, so a later Success or Failed broadcast for this row still reaches
            // onFinished.
            new LocalDataStore(context).setChatDownloadStatus(rowId, 3);
            message.downloadState = 3;
            cancelled = true;

            if (downloadItem != null) {
                DownloadManager.enqueue(downloadItem, ServerConfig.awsConfigured);
            }
        }

        /**
         * Each receiver listens to one app-wide DownloadManager action and ignores intents whose
         * itemId extra differs from this row; a missing extra reads as 0. The boxed Long is
         * unboxed before it is compared with the long rowId, so the values compare numerically.
         */
        BroadcastReceiver startedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download is in progress
                    onStarted();
                }
            }

        };

        /**
         * fileSize is refreshed from every broadcast. A zero size skips the update, which keeps
         * the division in onProgress away from zero.
         */
        BroadcastReceiver progressReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download has made progress
                    fileSize = intent.getIntExtra("itemSize", 0);

                    if (fileSize != 0) {
                        onProgress(intent.getIntExtra("itemDownloaded", 0));
                    }
                }
            }

        };

        BroadcastReceiver successReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download has finished
                    onFinished(true);
                }
            }

        };

        BroadcastReceiver failureReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download has failed
                    onFinished(false);
                }
            }

        };

        private void registerReceivers() {
            // One receiver per action. unregisterReceivers removes the same four objects and is
            // called from start() on failure and from onFinished.
            LKApp.instance.registerReceiverCompat(startedReceiver, new IntentFilter("DownloadManager.Action.Started"), true);
            LKApp.instance.registerReceiverCompat(progressReceiver, new IntentFilter("DownloadManager.Action.Progress"), true);
            LKApp.instance.registerReceiverCompat(successReceiver, new IntentFilter("DownloadManager.Action.Success"), true);
            LKApp.instance.registerReceiverCompat(failureReceiver, new IntentFilter("DownloadManager.Action.Failed"), true);
        }

        /**
         * Meant to pair with registerReceivers. After it runs, no further broadcast reaches this
         * downloader.
         */
        private void unregisterReceivers() {
            LKApp.instance.unregisterReceiverCompat(startedReceiver, true);
            LKApp.instance.unregisterReceiverCompat(progressReceiver, true);
            LKApp.instance.unregisterReceiverCompat(successReceiver, true);
            LKApp.instance.unregisterReceiverCompat(failureReceiver, true);
        }

        protected void onStarted() {
            // Registration with LKApp happens on the Started broadcast under the message uid, so
            // an item that never starts is never registered.
            message.downloadState = 1;
            LKApp.registerItem(new Property(message.uid, 3, this));

            // update download progress views
            if (playerView != null) {
                // The loading bar stays visible until the first progress update swaps it for the
                // ring.
                playerView.loadingBar.setVisibility(View.VISIBLE);
            }
        }

        protected void onProgress(Integer... progressInfo) {
            // update totals
            if (playerView != null) {
                playerView.loadingBar.setVisibility(View.GONE);
                playerView.downloadButton.setVisibility(View.GONE);
                playerView.progressRing.setVisibility(View.VISIBLE);
                playerView.cancelDownloadButton.setVisibility(View.VISIBLE);
                playerView.playButton.setVisibility(View.GONE);
                // Computed in long arithmetic, so 300,000 of 1,200,000 bytes gives 25. fileSize is
                // non-zero here because progressReceiver filters out zero.
                int progressPercent = (int) ((progressInfo[0] * 100L) / fileSize);
                playerView.progressRing.setMax(100);
                playerView.progressRing.setProgress(progressPercent);
                // After onRefresh, the next progress update puts the download button back in place
                // of the ring.
                if (cancelled) {
                    playerView.loadingBar.setVisibility(View.GONE);
                    playerView.progressRing.setVisibility(View.GONE);
                    playerView.cancelDownloadButton.setVisibility(View.GONE);
                    playerView.downloadButton.setVisibility(View.VISIBLE);
                    playerView.playButton.setVisibility(View.GONE);
                }
            }
        }

        protected void onFinished(Boolean success) {

            try {
                // Receivers come off first, so no further broadcast for this row reaches this
                // downloader. Any exception in the view updates is logged with code 3 instead of
                // escaping from the receiver.
                unregisterReceivers();
                LKApp.removeItem(message.uid);

                // successful download
                if (success) {
                    // fileName holds only the name, such as 42.m4a. The absolute path below adds
                    // filesDir/LK/Chat/<threadId>.
                    message.fileName = rowId + extension;
                    message.downloadState = 2;

                    // final saved path
                    String finalPath = context.getFilesDir() + "/LK/Chat/" + threadId + "/" + rowId + extension;

                    // post-processing
                    if (playerView != null) {
                        // The player gets the absolute path, while the message keeps only the file
                        // name.
                        playerView.filePath = finalPath;

                        playerView.progressRing.setVisibility(View.GONE);
                        playerView.cancelDownloadButton.setVisibility(View.GONE);
                        playerView.loadingBar.setVisibility(View.GONE);
                        playerView.downloadButton.setVisibility(View.GONE);
                        playerView.playButton.setVisibility(View.VISIBLE);
                        playerView.infoButton.setTextColor(Color.parseColor("#FF99CC00"));
                    }

                    // failed download
                } else {
                    // Failure leaves fileName unchanged and brings back the download button.
                    message.downloadState = 3;

                    // post processing
                    if (playerView != null) {
                        playerView.progressRing.setVisibility(View.GONE);
                        playerView.cancelDownloadButton.setVisibility(View.GONE);
                        playerView.loadingBar.setVisibility(View.GONE);
                        playerView.downloadButton.setVisibility(View.VISIBLE);
                        playerView.playButton.setVisibility(View.GONE);
                    }

                }
            } catch (Exception e) {
                // The log entry goes through a store built on LKApp.instance, not the outer
                // context.
                new LocalDataStore(LKApp.instance).logError(e.toString(), 3);
            }
        }

    }

    public ImageDownloader startImageDownload(int downloadType, boolean isPreview, boolean autoDownload,
                                              MediaItemView containerView, ChatMessage message) {
        // downloadType picks the media kind: 2 keeps the URL's extension and anything else is
        // saved as .jpeg. isPreview limits the work to the preview image.
        ImageDownloader downloader = new ImageDownloader(downloadType, isPreview, autoDownload, containerView, message);
        downloader.start();

        return downloader;
    }

    /**
     * Two-stage image or video download through DownloadManager. start() always queues the preview
     * first (type 12, URL plus pv), and unless isPreview is set, onFinished chains the full file
     * (type 3) on the same receivers. Trace for isPreview false: the preview's Success shows
     * pv<row>.jpeg, queueDownload replaces downloadItem, and the next Success runs the full branch
     * and unregisters. With isPreview true the chain stops after the preview.
     */
    public class ImageDownloader implements RefreshListener {
        public String url = "";
        public boolean isPreview = false;

        // views
        public MediaItemView itemView;

        /**
         * 1 for images and 2 for video, as onFinished and showMediaPlayer use it; it is also the
         * type passed to LKApp.registerItem.
         */
        public int mediaType;

        public int fileSize = 0;
        public boolean cancelled = false;
        DownloadItem downloadItem;

        // error codes: notonline=1,invalid=2,noAccess=3,
        public int failureCode;
        public boolean autoDownload = true;

        public long threadId;
        public long rowId;
        public String rowIdText = "";
        public String extension;
        public ChatMessage message;

        public ImageDownloader(int downloadType,
                               boolean isPreview,
                               boolean autoDownload,
                               MediaItemView containerView,
                               ChatMessage message) {
            this.threadId = message.threadId;
            this.rowId = message.rowId;
            this.isPreview = isPreview;
            this.autoDownload = autoDownload;
            this.url = message.remoteUrl;
            this.message = message;
            this.itemView = containerView;
            this.mediaType = downloadType;

            // determine file extension
            if (downloadType == 2) {
                // For 2 the URL needs a dot, or substring(-1) throws. Other types ignore the URL
                // here and use .jpeg.
                extension = url.substring(url.lastIndexOf("."));
            } else {
                extension = ".jpeg";
            }

            rowIdText = Long.toString(rowId);
        }

        public boolean start() {
            boolean success = false;
            registerReceivers();

            // check for empty URL
            if ("".equals(url)) {
                failureCode = 2;
            } else if (!settings.isNetworkConnected()) {
                failureCode = 1;
            } else {
                // the preview is always fetched first
                success = queuePreview();
            }

            if (!success) {
                unregisterReceivers();
            }

            return success;
        }

        /**
         * Replaces downloadItem with the full-file request (type 3, plain URL). onFinished uses
         * this change of type to tell the full result from the preview.
         */
        public boolean queueDownload() {
            downloadItem = new DownloadItem();
            downloadItem.itemId = rowId;
            downloadItem.type = 3;
            downloadItem.status = 0;
            downloadItem.folder = threadId + "";
            downloadItem.startTime = 0;
            downloadItem.endTime = 0;
            downloadItem.url = url;
            downloadItem.updatePath();
            DownloadManager.replaceAndStart(downloadItem, true, ServerConfig.awsConfigured);

            return true;
        }

        /**
         * The preview is requested for the same row with type 12, and the URL gets pv appended, so
         * .../photo.jpg becomes .../photo.jpgpv. onFinished then reads the saved preview as
         * pv<row>.jpeg in LK/Chat/<threadId>.
         */
        public boolean queuePreview() {
            downloadItem = new DownloadItem();
            downloadItem.itemId = rowId;
            downloadItem.type = 12;
            downloadItem.status = 0;
            downloadItem.folder = threadId + "";
            downloadItem.startTime = 0;
            downloadItem.endTime = 0;
            // Appending to the string keeps the full-file URL untouched in url for the later
            // queueDownload.
            downloadItem.url = url + "pv";
            downloadItem.updatePath();
            DownloadManager.replaceAndStart(downloadItem, true, ServerConfig.awsConfigured);

            return true;
        }

        @Override
        public void onRefresh() {
            // cancel download
            if (!isPreview) {
                LKApp.removeItem(message.uid);
                new LocalDataStore(context).setChatDownloadStatus(rowId, 3);
                message.downloadState = 3;
            }

            // A preview-only download was never registered or recorded, so cancelling it only sets
            // cancelled and hands the current item to enqueue.
            cancelled = true;

            if (downloadItem != null) {
                DownloadManager.enqueue(downloadItem, ServerConfig.awsConfigured);
            }
        }

        BroadcastReceiver startedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download is in progress
                    onStarted();
                }
            }

        };

        BroadcastReceiver progressReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download has made progress
                    fileSize = intent.getIntExtra("itemSize", 0);

                    if (fileSize != 0) {
                        onProgress(intent.getIntExtra("itemDownloaded", 0));
                    }
                }
            }

        };

        BroadcastReceiver successReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download has finished
                    onFinished(true);
                }
            }

        };

        BroadcastReceiver failureReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download has failed
                    onFinished(false);
                }
            }

        };

        private void registerReceivers() {
            LKApp.instance.registerReceiverCompat(startedReceiver, new IntentFilter("DownloadManager.Action.Started"), true);
            LKApp.instance.registerReceiverCompat(progressReceiver, new IntentFilter("DownloadManager.Action.Progress"), true);
            LKApp.instance.registerReceiverCompat(successReceiver, new IntentFilter("DownloadManager.Action.Success"), true);
            LKApp.instance.registerReceiverCompat(failureReceiver, new IntentFilter("DownloadManager.Action.Failed"), true);
        }

        private void unregisterReceivers() {
            LKApp.instance.unregisterReceiverCompat(startedReceiver, true);
            LKApp.instance.unregisterReceiverCompat(progressReceiver, true);
            LKApp.instance.unregisterReceiverCompat(successReceiver, true);
            LKApp.instance.unregisterReceiverCompat(failureReceiver, true);
        }

        protected void onStarted() {
            // update download progress views
            if (!isPreview) {
                message.downloadState = 1;
                LKApp.registerItem(new Property(message.uid, mediaType, this));
            }

            if (itemView != null) {
                // A preview-only download skips the state and registration above, but its initial
                // spinner still shows.
                itemView.initialProgress.setVisibility(View.VISIBLE);
            }
        }

        protected void onProgress(Integer... progressInfo) {
            // update totals
            if (!isPreview && itemView != null) {
                itemView.initialProgress.setVisibility(View.GONE);
                itemView.downloadButton.setVisibility(View.GONE);
                itemView.donutProgress.setVisibility(View.VISIBLE);
                itemView.cancelDownloadButton.setVisibility(View.VISIBLE);
                // Long arithmetic, so 250,000 of 1,000,000 bytes gives 25. Progress broadcasts
                // from the preview stage of a non-preview download also reach this, so the ring
                // can fill once for the preview and again for the full file.
                int progressPercent = (int) ((progressInfo[0] * 100L) / fileSize);
                itemView.donutProgress.setMax(100);
                itemView.donutProgress.setProgress(progressPercent);
                if (cancelled) {
                    itemView.initialProgress.setVisibility(View.GONE);
                    itemView.donutProgress.setVisibility(View.GONE);
                    itemView.cancelDownloadButton.setVisibility(View.GONE);
                    itemView.downloadButton.setVisibility(View.VISIBLE);
                }
            }
        }

        protected void onFinished(Boolean success) {

            try {
                // The LKApp key was registered only for non-preview downloads, so only those
                // remove it.
                if (!isPreview) {
                    LKApp.removeItem(message.uid);
                }
                if (isPreview && (itemView != null)) {
                    itemView.initialProgress.setVisibility(View.GONE);
                }

                // successful download
                if (success) {

                    // isPreview covers preview-only runs, and the type 12 check covers the first
                    // stage of a full run. Both show the preview and bring back the download
                    // button.
                    if (isPreview || downloadItem.type == 12) {
                        // handle preview download success
                        if (itemView != null) {

                            // display preview
                            loadImage(itemView.messageImage, "Chat/" + threadId, "pv" + rowId + ".jpeg");

                            // update ui
                            itemView.donutProgress.setVisibility(View.GONE);
                            itemView.cancelDownloadButton.setVisibility(View.GONE);
                            itemView.initialProgress.setVisibility(View.GONE);
                            itemView.downloadButton.setVisibility(View.VISIBLE);
                            // previewFlag 1 stops retrySend from fetching the preview again. It is
                            // set only when a view is attached.
                            message.previewFlag = 1;
                        }
                    } else {

                        // handle full download success
                        message.fileName = rowId + extension;
                        message.downloadState = 2;
                        message.previewFlag = 2;

                        // paths
                        String previewPath = context.getFilesDir() + "/LK/Chat/" + threadId + "/pv" + rowId + ".jpeg";
                        // Both files sit in filesDir/LK/Chat/<threadId>. For video, the preview
                        // path is also where createVideoThumbnailJpeg writes, so the downloaded
                        // preview is replaced by a frame taken from the video.
                        String videoPath = context.getFilesDir() + "/LK/Chat/" + threadId + "/" + message.fileName;

                        // post-processing
                        if (itemView != null) {
                            // mediaPath points at the preview image for images as well as videos.
                            itemView.mediaPath = previewPath;

                            itemView.donutProgress.setVisibility(View.GONE);
                            itemView.cancelDownloadButton.setVisibility(View.GONE);
                            itemView.initialProgress.setVisibility(View.GONE);
                            itemView.downloadButton.setVisibility(View.GONE);

                            // Type 1 shows the full image. Type 2 shows the preview, writes a new
                            // thumbnail from the video and loads it again; since loadImage
                            // bypasses Glide's caches, the second load reads the rewritten file.
                            if (mediaType == 1) {
                                loadImage(itemView.messageImage, "Chat/" + threadId, rowId + ".jpeg");
                            } else if (mediaType == 2) {
                                loadImage(itemView.messageImage, "Chat/" + threadId, "pv" + rowId + ".jpeg");
                                itemView.initialProgress.setVisibility(View.VISIBLE);

                                // generate video thumbnail
                                createVideoThumbnailJpeg(videoPath, rowId, threadId);

                                // reload the thumbnail
                                loadImage(itemView.messageImage, "Chat/" + threadId, "pv" + rowId + ".jpeg");
                                itemView.initialProgress.setVisibility(View.GONE);
                            }
                        } else {
                            // no view attached: still generate the video thumbnail
                            if (mediaType == 2) {
                                createVideoThumbnailJpeg(videoPath, rowId, threadId);
                            }
                        }
                    }
                    // failed download
                } else {
                    // A failure in either stage lands here and records state 3 on the message.
                    message.downloadState = 3;

                    // post processing
                    if (itemView != null) {
                        itemView.donutProgress.setVisibility(View.GONE);
                        itemView.cancelDownloadButton.setVisibility(View.GONE);
                        itemView.initialProgress.setVisibility(View.GONE);
                        itemView.downloadButton.setVisibility(View.VISIBLE);
                    }

                }

                // after the preview, continue with the full download
                if (!isPreview && downloadItem.type == 12) {
                    // This runs whether or not the preview succeeded, so a failed preview still
                    // moves on to the full file. The receivers stay registered for that second
                    // stage.
                    queueDownload();
                } else {
                    // Anything else is final: either a preview-only run or the result of the full
                    // file.
                    unregisterReceivers();
                }
            } catch (Exception e) {
                // Any exception here is logged with code 3. If it happens before the step above,
                // the receivers stay registered.
                new LocalDataStore(LKApp.instance).logError(e.toString(), 3);
            }
        }

    }

    public PdfDownloader startPdfDownload(boolean isNewDownload, PdfItemView containerView, ChatMessage message) {
        // Starts at once; the outcome arrives through the receivers that start() registers.
        PdfDownloader downloader = new PdfDownloader(isNewDownload, containerView, message);
        downloader.start();

        return downloader;
    }

    /**
     * PDF download through DownloadManager, built like AudioDownloader. It differs in that
     * onStarted also writes the file name and status 1 to LocalDataStore, and the finished file is
     * exposed through itemView.localPath.
     */
    public class PdfDownloader implements RefreshListener {
        public String url = "";
        public boolean isNewDownload = true;

        // views
        public PdfItemView itemView;

        public int fileSize = 0;
        public boolean cancelled = false;
        DownloadItem downloadItem;

        // error codes: notonline=1,invalid=2,noAccess=3,
        public int failureCode;

        public long threadId;
        public long rowId;
        public String rowIdText = "";
        public String extension;
        public ChatMessage message;

        public PdfDownloader(boolean isNewDownload,
                             PdfItemView containerView,
                             ChatMessage message) {
            this.threadId = message.threadId;
            this.rowId = message.rowId;
            this.isNewDownload = isNewDownload;
            this.url = message.remoteUrl;
            this.message = message;
            this.itemView = containerView;

            // For example, .../doc.pdf gives .pdf. As in the audio constructor, an empty or
            // dotless URL throws here.
            extension = url.substring(url.lastIndexOf("."));
            rowIdText = Long.toString(rowId);
        }

        public boolean start() {
            boolean success = false;
            registerReceivers();

            // check for empty URL
            if (url == "") {
                failureCode = 2;
            } else if (!settings.isNetworkConnected()) {
                failureCode = 1;
            } else {
                success = queueDownload();
            }

            if (!success) {
                unregisterReceivers();
            }

            return success;
        }

        /**
         * Same request shape as the audio download: type 3, status 0, folder named after the
         * thread. Returns true in every case.
         */
        public boolean queueDownload() {
            downloadItem = new DownloadItem();
            downloadItem.itemId = rowId;
            downloadItem.type = 3;
            downloadItem.status = 0;
            downloadItem.folder = threadId + "";
            downloadItem.startTime = 0;
            downloadItem.endTime = 0;
            downloadItem.url = url;
            downloadItem.updatePath();
            DownloadManager.replaceAndStart(downloadItem, true, ServerConfig.awsConfigured);

            return true;
        }

        @Override
        public void onRefresh() {
            // cancel download
            LKApp.removeItem(message.uid);
            // Status 3 goes both to the store and to the message. The receivers stay registered
            // until a Success or Failed broadcast for the row arrives.
            new LocalDataStore(context).setChatDownloadStatus(rowId, 3);
            message.downloadState = 3;
            cancelled = true;

            if (downloadItem != null) {
                DownloadManager.enqueue(downloadItem, ServerConfig.awsConfigured);
            }
        }

        BroadcastReceiver startedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download is in progress
                    onStarted();
                }
            }

        };

        BroadcastReceiver progressReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download has made progress
                    fileSize = intent.getIntExtra("itemSize", 0);

                    if (fileSize != 0) {
                        onProgress(intent.getIntExtra("itemDownloaded", 0));
                    }
                }
            }

        };

        BroadcastReceiver successReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download has finished
                    onFinished(true);
                }
            }

        };

        BroadcastReceiver failureReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Long itemId = intent.getLongExtra("itemId", 0);

                if (itemId == rowId) {
                    // download has failed
                    onFinished(false);
                }
            }

        };

        private void registerReceivers() {
            LKApp.instance.registerReceiverCompat(startedReceiver, new IntentFilter("DownloadManager.Action.Started"), true);
            LKApp.instance.registerReceiverCompat(progressReceiver, new IntentFilter("DownloadManager.Action.Progress"), true);
            LKApp.instance.registerReceiverCompat(successReceiver, new IntentFilter("DownloadManager.Action.Success"), true);
            LKApp.instance.registerReceiverCompat(failureReceiver, new IntentFilter("DownloadManager.Action.Failed"), true);
        }

        private void unregisterReceivers() {
            LKApp.instance.unregisterReceiverCompat(startedReceiver, true);
            LKApp.instance.unregisterReceiverCompat(progressReceiver, true);
            LKApp.instance.unregisterReceiverCompat(successReceiver, true);
            LKApp.instance.unregisterReceiverCompat(failureReceiver, true);
        }

        protected void onStarted() {
            // The file name, such as 42.pdf, and status 1 are stored when DownloadManager reports
            // the start, not when the item is queued.
            message.downloadState = 1;
            // update download progress views
            new LocalDataStore(context).setChatDownloadPath(rowId + extension, rowId, 0);
            new LocalDataStore(context).setChatDownloadStatus(rowId, 1);
            LKApp.registerItem(new Property(message.uid, 3, this));

            if (itemView != null) {
                itemView.spinner.setVisibility(View.VISIBLE);
            }
        }

        protected void onProgress(Integer... progressInfo) {
            // update totals
            if (itemView != null) {
                itemView.spinner.setVisibility(View.GONE);
                itemView.downloadButton.setVisibility(View.GONE);
                itemView.progressRing.setVisibility(View.VISIBLE);
                itemView.cancelDownloadButton.setVisibility(View.VISIBLE);
                // For example, 1,500,000 of 6,000,000 bytes gives 25 in long arithmetic.
                int progressPercent = (int) ((progressInfo[0] * 100L) / fileSize);
                itemView.progressRing.setMax(100);
                itemView.progressRing.setProgress(progressPercent);
                if (cancelled) {
                    itemView.spinner.setVisibility(View.GONE);
                    itemView.progressRing.setVisibility(View.GONE);
                    itemView.cancelDownloadButton.setVisibility(View.GONE);
                    itemView.downloadButton.setVisibility(View.VISIBLE);
                }
            }
        }

        protected void onFinished(Boolean success) {

            try {
                // As in the audio download, the receivers come off first and any exception is
                // logged with code 3.
                unregisterReceivers();
                LKApp.removeItem(message.uid);

                // successful download
                if (success) {
                    message.fileName = rowId + extension;
                    message.downloadState = 2;

                    // final saved path
                    String finalPath = context.getFilesDir() + "/LK/Chat/" + threadId + "/" + rowId + extension;

                    // post-processing
                    if (itemView != null) {
                        // localPath is absolute, such as filesDir/LK/Chat/7/42.pdf, while
                        // message.fileName keeps only 42.pdf.
                        itemView.localPath = finalPath;

                        itemView.progressRing.setVisibility(View.GONE);
                        itemView.cancelDownloadButton.setVisibility(View.GONE);
                        itemView.spinner.setVisibility(View.GONE);
                        itemView.downloadButton.setVisibility(View.GONE);
                        itemView.pdfIcon.setTextColor(Color.parseColor("#FFCC5E56"));
                    }

                    // failed download
                } else {
                    message.downloadState = 3;

                    // post processing
                    if (itemView != null) {
                        itemView.progressRing.setVisibility(View.GONE);
                        itemView.cancelDownloadButton.setVisibility(View.GONE);
                        itemView.spinner.setVisibility(View.GONE);
                        itemView.downloadButton.setVisibility(View.VISIBLE);
                        // The icon turns gray on failure and gets its colour back on a later
                        // success.
                        itemView.pdfIcon.setTextColor(Color.GRAY);
                    }

                }
            } catch (Exception e) {
                new LocalDataStore(LKApp.instance).logError(e.toString(), 3);
            }
        }

    }

    public PdfDownloadTask startPdfDownloadTask(String url, long threadId, long chatRowId, boolean autoDownload,
                                                LKDonutProgress progressBox, IconTextView cancelButton,
                                                ProgressBar spinner, IconTextView retryIcon, IconTextView openButton,
                                                PdfItemView itemView) {
        // Uses the same executor choice as startImageDownloadTask, so PDF tasks run alongside the
        // other downloads.
        PdfDownloadTask downloader = new PdfDownloadTask(url, threadId, chatRowId, autoDownload, progressBox, cancelButton,
            spinner, retryIcon, openButton, itemView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            downloader.execute();
        }
        return downloader;
    }

    /**
     * PDF download run by the task itself, with resume, saved as
     * filesDir/LK/<folderId>/<rowId>.pdf via a temp file. It follows the same lifecycle as
     * ImageDownloadTask but uses a fixed .pdf extension, shows progress only when silent is false,
     * and enables an open button on success.
     */
    public class PdfDownloadTask extends AsyncTask<Void, Integer, Boolean> implements RefreshListener {
        public long folderId;
        public long rowId;
        public LKDonutProgress progress;
        /**
         * Taken from the constructor's autoDownload; while it is true, downloadFile publishes no
         * progress.
         */
        public boolean silent = true;

        public String url;
        /**
         * Set true in onPostExecute. A task ended through cancel never reaches that method and
         * stays false.
         */
        public boolean finished;

        // views
        public IconTextView cancelButton;
        public IconTextView retryIcon;
        public IconTextView openButton;
        public PdfItemView itemView;

        public ProgressBar spinner;

        public int fileSize = 0;
        public boolean stopRequested = false;

        // error codes: none = 0,notonline=1,empty=2,noAccess=3,
        public int failureCode;

        public PdfDownloadTask(String url,
                               long threadId,
                               long chatRowId,
                               boolean autoDownload,
                               LKDonutProgress progressBox,
                               IconTextView cancelButton,
                               ProgressBar spinner, IconTextView retryIcon, IconTextView openButton,
                               PdfItemView itemView) {
            this.folderId = threadId;
            this.rowId = chatRowId;
            this.silent = autoDownload;
            this.progress = progressBox;
            this.url = url;
            this.cancelButton = cancelButton;
            this.spinner = spinner;
            this.retryIcon = retryIcon;
            this.openButton = openButton;
            this.itemView = itemView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Status 1 and registration under the row id text happen before any network work; the
            // type passed to LKApp is 4 here.
            new LocalDataStore(context).setDownloadStatus(rowId, 1);
            LKApp.registerItem(new Property(Long.toString(rowId), 4, this));

            // update download progress views
            if (progress != null) {
                // spinner must be non-null whenever progress is.
                spinner.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            // check for empty URL
            if (url == "") {
                failureCode = 2;

                // check network
            } else if (!settings.isNetworkConnected()) {
                failureCode = 1;
            } else {
                success = downloadFile();
            }

            return success;
        }

        public Boolean downloadFile() {
            InputStream inputstream = null;
            FileOutputStream fileoutputstream = null;
            try {
                URL url = new URL(this.url);

                if (isCancelled()) {
                    return false;
                }

                URLConnection urlconnection = url.openConnection();

                if (isCancelled()) {
                    return false;
                }

                if (isCancelled()) {
                    return false;
                }

                File dirLK = new File(context.getFilesDir() + "/LK");
                if (!dirLK.exists()) {
                    dirLK.mkdir();
                }

                File dirLKChat = new File(context.getFilesDir() + "/LK/" + folderId);
                if (!dirLKChat.exists()) {
                    dirLKChat.mkdir();
                }

                // set to save downloaded data to a temp file
                String tempPath = context.getFilesDir() + "/LK/" + folderId + "/" + rowId + "temp.pdf";
                // For example, folder 7 and row 42 give filesDir/LK/7/42temp.pdf, which is renamed
                // to 42.pdf once complete.
                File outputFile = new File(tempPath);

                int downloaded = 0;

                // use temp file to resume download starting from where it was stopped
                if (outputFile.exists()) {
                    // Resumes from the temp file's length, so 81,920 bytes on disk send
                    // bytes=81920-, and the counter starts from that length.
                    downloaded = (int) outputFile.length();
                    Long tempLength = outputFile.length();
                    urlconnection.setRequestProperty("Range", "bytes=" + tempLength + "-");
                } else {
                    // request the whole file
                    urlconnection.setRequestProperty("Range", "bytes=" + 0 + "-");
                }

                if (isCancelled()) {
                    return false;
                }

                // The Range header is fixed from here on; URLConnection refuses new request
                // properties after connect().
                urlconnection.connect();

                if (isCancelled()) {
                    return false;
                }

                // -1 means no usable length; the method then stops with code 3 before any output
                // file is opened.
                fileSize = urlconnection.getContentLength();

                // HTTP error - header missing or denied access
                if (fileSize == -1) {
                    failureCode = 3;

                    return false;
                }

                // Opened only after the length check, so a rejected response leaves any earlier
                // temp file untouched.
                inputstream = new BufferedInputStream(urlconnection.getInputStream());
                // resume download from previously save temp file using boolean append flag
                if (downloaded == 0) {
                    fileoutputstream = new FileOutputStream(tempPath);
                } else {
                    fileoutputstream = new FileOutputStream(tempPath, true);
                }

                BufferedOutputStream bufferoutputstream = new BufferedOutputStream(fileoutputstream, 1024);
                byte dataByte[] = new byte[1024];
                int bytesRead;
                do {
                    bytesRead = inputstream.read(dataByte, 0, 1024);

                    // end of stream: replace the final file with the completed temp file
                    if (bytesRead < 0) {
                        bufferoutputstream.flush();
                        fileoutputstream.flush();
                        inputstream.close();
                        fileoutputstream.close();
                        bufferoutputstream.close();

                        // The final name drops temp, and any old 42.pdf is deleted before the
                        // rename.
                        String finalPath = context.getFilesDir() + "/LK/" + folderId + "/" + rowId + ".pdf";
                        File finalFile = new File(finalPath);
                        File tempFile = new File(tempPath);
                        if (finalFile.exists()) {
                            finalFile.delete();
                        }
                        tempFile.renameTo(finalFile);
                        return true;
                    }

                    if (isCancelled()) {
                        return false;
                    }

                    bufferoutputstream.write(dataByte, 0, bytesRead);
                    downloaded += bytesRead;
                    if (downloaded > fileSize) {
                    }

                    // download progress display is optional
                    if (!silent) {
                        publishProgress(downloaded);
                    }

                    // manual cancellation
                } while (!stopRequested);

                // Reached after onRefresh set stopRequested. The partial temp file stays for a
                // resume, and cancel(true) makes the task end in onCancelled.
                bufferoutputstream.flush();
                fileoutputstream.flush();
                inputstream.close();
                fileoutputstream.close();
                bufferoutputstream.close();

                cancel(true);

                return false;
            } catch (Exception e) {
                // Any exception in the steps above becomes code 5, which makes onPostExecute show
                // the retry icon.
                failureCode = 5;
            } finally {
                closeQuietly(inputstream);
                closeQuietly(fileoutputstream);
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... progressInfo) {
            super.onProgressUpdate(progressInfo);
            if (progress != null) {
                spinner.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // For example, 204,800 of 409,600 bytes gives 50.
                int progressPercent = (int) ((progressInfo[0] * 100L) / fileSize);
                progress.setMax(100);
                progress.setProgress(progressPercent);
                if (stopRequested) {
                    spinner.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    // An update after a stop swaps the indicators for the retry icon, so retryIcon
                    // must be non-null whenever progress is.
                    retryIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            LKApp.removeItem(Long.toString(rowId));
            finished = true;

            // On success the stored path is only the file name, such as 42.pdf.
            if (success) {

                // update status to completed
                new LocalDataStore(context).setDownloadPath(rowId + ".pdf", rowId, 0);
                new LocalDataStore(context).setDownloadStatus(rowId, 2);
            } else {

                // update status to incomplete
                new LocalDataStore(context).setDownloadStatus(rowId, 3);
            }

            // progress also serves as the null check for spinner, cancelButton, openButton and
            // itemView. On success, itemView.context must implement ResultListener.
            if (progress != null) {
                progress.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);

                if (success) {
                    openButton.setTextColor(Color.parseColor("#FFCC5E56"));
                    // openButton becomes clickable only after a successful download.
                    openButton.setClickable(true);
                    ((ResultListener) itemView.context).onResult("ANY.MEDIA_DOWNLOADED", null);
                }
            }

            // The retry icon appears for any failure code, whether or not the progress views
            // exist.
            if ((failureCode > 0) && (retryIcon != null)) {
                retryIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onRefresh() {
            // cancel download
            LKApp.removeItem(Long.toString(rowId));
            // Status 3 is written here because the cancel below skips onPostExecute.
            new LocalDataStore(context).setDownloadStatus(rowId, 3);

            // cancel task
            super.cancel(true);
            cancel(true);
            stopRequested = true;
        }
    }

    public VideoDownloadTask startVideoDownloadTask(String url, boolean thumbnailOnly, long threadId, long chatRowId,
            boolean autoDownload, VideoPlayerView playerView) {
        // thumbnailOnly fetches only the preview image. Otherwise autoDownload decides whether the
        // preview comes before the video.
        VideoDownloadTask downloader = new VideoDownloadTask(url, thumbnailOnly, threadId, chatRowId, autoDownload,
            playerView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            downloader.execute();
        }
        return downloader;
    }

    /**
     * Video download run by the task itself, with an optional preview image first. doInBackground
     * chooses between downloadThumbnail alone and downloadThumbnail followed by downloadVideo,
     * restoring url in between. onPostExecute records the status, builds a PNG thumbnail from the
     * finished video and refreshes the player view. All files go to filesDir/LK/<folderId>.
     */
    public class VideoDownloadTask extends AsyncTask<Void, Integer, Boolean> implements RefreshListener {
        public long folderId;
        public long rowId;

        public String url;
        public String extension;
        public String rowIdText = "";
        public boolean thumbnailOnly = false;
        /**
         * Copied from autoDownload. When true, a full download first fetches the URL plus pv as a
         * preview image.
         */
        public boolean fetchThumbnail = true;

        // views
        public VideoPlayerView playerView;

        public int fileSize = 0;
        /**
         * Set by onRefresh. It ends the read loop in downloadVideo and hides the progress views.
         */
        public boolean cancelled = false;

        // error codes: none = 0,notonline=1,empty=2,noAccess=3,
        public int failureCode;

        public VideoDownloadTask(String url, boolean thumbnailOnly, long threadId, long chatRowId,
                                 boolean autoDownload,
                                 VideoPlayerView playerView) {
            this.folderId = threadId;
            this.rowId = chatRowId;
            this.thumbnailOnly = thumbnailOnly;
            this.fetchThumbnail = autoDownload;
            this.url = url;
            this.playerView = playerView;
            extension = this.url.substring(this.url.lastIndexOf("."));

            rowIdText = Long.toString(rowId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A thumbnail-only run is neither recorded nor registered, so only full downloads
            // appear in the store and in LKApp; the registration type here is 2.
            if (!thumbnailOnly) {
                new LocalDataStore(context).setDownloadStatus(rowId, 1);
                LKApp.registerItem(new Property(Long.toString(rowId), 2, this));
            }

            // update download progress views
            if (playerView != null) {
                playerView.initialProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            // check for empty URL
            if (url == "") {
                failureCode = 2;

                // check network
            } else if (!settings.isNetworkConnected()) {
                failureCode = 1;
            } else {

                // download video thumbnail only
                if (thumbnailOnly) {
                    // A thumbnail-only run succeeds or fails with the preview download alone.
                    success = downloadThumbnail();
                } else {

                    // optional download of video preview/thumbnail
                    String originalUrl = url;

                    // url is changed in place because downloadThumbnail reads this.url, so
                    // .../clip.mp4 becomes .../clip.mp4pv. It is restored before downloadVideo
                    // runs.
                    if (fetchThumbnail) {
                        url += "pv";

                        downloadThumbnail();
                    }

                    url = originalUrl;
                    // success reflects only the video; the preview's result is ignored here.
                    success = downloadVideo();
                }
            }

            return success;
        }

        /**
         * Downloads a whole image, decodes it and writes it as PNG to
         * filesDir/LK/<folderId>/<rowId>pv.png, with no resume and no progress. Any exception,
         * including the one from compress on a null bitmap when the data cannot be decoded,
         * becomes code 3 and false.
         */
        public boolean downloadThumbnail() {
            boolean success = false;

            try {
                URL url = new URL(this.url);

                if (isCancelled()) {
                    return false;
                }

                // open url connection
                URLConnection urlconnection = url.openConnection();

                if (isCancelled()) {
                    return false;
                }

                // attempt loading the result
                urlconnection.connect();

                if (isCancelled()) {
                    return false;
                }

                // load result
                InputStream inputstream = urlconnection.getInputStream();

                Bitmap myBitmap;
                try {
                    // decodeStream consumes the whole response, and the stream is closed even when
                    // decoding throws.
                    myBitmap = BitmapFactory.decodeStream(inputstream);
                } finally {
                    inputstream.close();
                }

                // save result
                File dirLKChat = new File(context.getFilesDir() + "/LK/" + folderId);
                if (!dirLKChat.exists()) {
                    // mkdirs creates LK and the thread folder in one call if needed.
                    dirLKChat.mkdirs();
                }

                File file = new File(context.getFilesDir() + "/LK/" + folderId + "/", rowId + "pv.png");
                FileOutputStream fOut = new FileOutputStream(file);

                try {
                    // PNG is lossless, so the quality value has no effect; the flush happens only
                    // after a successful compress.
                    if (myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                        fOut.flush();
                    }
                } finally {
                    fOut.close();
                }

                success = true;
            } catch (Exception e) {
                failureCode = 3;
            }

            return success;
        }

        public boolean downloadVideo() {
            InputStream inputstream = null;
            FileOutputStream fileoutputstream = null;
            try {
                URL url = new URL(this.url);

                if (isCancelled()) {
                    return false;
                }

                URLConnection urlconnection = url.openConnection();

                if (isCancelled()) {
                    return false;
                }

                if (isCancelled()) {
                    return false;
                }

                File dirLK = new File(context.getFilesDir() + "/LK");
                if (!dirLK.exists()) {
                    dirLK.mkdir();
                }

                File dirLKChat = new File(context.getFilesDir() + "/LK/" + folderId);
                if (!dirLKChat.exists()) {
                    dirLKChat.mkdir();
                }

                // set to save downloaded data to a temp file
                String tempPath = context.getFilesDir() + "/LK/" + folderId + "/" + rowIdText + "temp" + extension;
                // Same temp and final naming as the other tasks: 42temp.mp4, then 42.mp4 in
                // LK/<folderId>.
                File outputFile = new File(tempPath);

                int downloaded = 0;

                // use temp file to resume download starting from where it was stopped
                if (outputFile.exists()) {
                    // Resume works as in the other tasks: the temp length sets the Range start and
                    // the running count.
                    downloaded = (int) outputFile.length();
                    Long tempLength = outputFile.length();
                    urlconnection.setRequestProperty("Range", "bytes=" + tempLength + "-");
                } else {
                    // request the whole file
                    urlconnection.setRequestProperty("Range", "bytes=" + 0 + "-");
                }
                if (isCancelled()) {
                    return false;
                }

                urlconnection.connect();

                if (isCancelled()) {
                    return false;
                }

                fileSize = urlconnection.getContentLength();

                // HTTP error - header missing or denied access
                if (fileSize == -1) {
                    failureCode = 3;

                    return false;
                }

                inputstream = new BufferedInputStream(urlconnection.getInputStream());
                // resume download from previously save temp file using boolean append flag
                if (downloaded == 0) {
                    fileoutputstream = new FileOutputStream(tempPath);
                } else {
                    fileoutputstream = new FileOutputStream(tempPath, true);
                }

                BufferedOutputStream bufferoutputstream = new BufferedOutputStream(fileoutputstream, 1024);
                byte dataByte[] = new byte[1024];
                int bytesRead;
                do {
                    bytesRead = inputstream.read(dataByte, 0, 1024);

                    // end of stream: replace the final file with the completed temp file
                    if (bytesRead < 0) {
                        bufferoutputstream.flush();
                        fileoutputstream.flush();
                        inputstream.close();
                        fileoutputstream.close();
                        bufferoutputstream.close();

                        String finalPath = context.getFilesDir() + "/LK/" + folderId + "/" + rowIdText + extension;
                        File finalFile = new File(finalPath);
                        File tempFile = new File(tempPath);
                        if (finalFile.exists()) {
                            finalFile.delete();
                        }
                        tempFile.renameTo(finalFile);
                        return true;
                    }

                    if (isCancelled()) {
                        return false;
                    }

                    bufferoutputstream.write(dataByte, 0, bytesRead);
                    downloaded += bytesRead;
                    if (downloaded > fileSize) {
                    }

                    // update progress
                    if (playerView != null) {
                        publishProgress(downloaded);
                    }

                    // manual cancellation
                } while (!cancelled);

                // Reached only after onRefresh set cancelled. The partial temp file is kept and
                // the task is marked cancelled, so onPostExecute is skipped.
                bufferoutputstream.flush();
                fileoutputstream.flush();
                inputstream.close();
                fileoutputstream.close();
                bufferoutputstream.close();

                cancel(true);

                return false;
            } catch (Exception e) {
                failureCode = 5;
            } finally {
                closeQuietly(inputstream);
                closeQuietly(fileoutputstream);
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... progressInfo) {
            super.onProgressUpdate(progressInfo);
            if (playerView != null) {
                playerView.initialProgress.setVisibility(View.GONE);
                playerView.donutProgress.setVisibility(View.VISIBLE);
                // For example, 5,000,000 of 20,000,000 bytes gives 25; the long product keeps
                // large videos from overflowing an int.
                int progressPercent = (int) ((progressInfo[0] * 100L) / fileSize);
                playerView.donutProgress.setMax(100);
                playerView.donutProgress.setProgress(progressPercent);

                if (cancelled) {
                    playerView.initialProgress.setVisibility(View.GONE);
                    playerView.donutProgress.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A thumbnail-only run never registered itself, so it has nothing to remove and writes
            // no status.
            if (!thumbnailOnly) {
                LKApp.removeItem(Long.toString(rowId));
            }

            if (success) {

                // A successful thumbnail-only run needs nothing more here, because
                // downloadThumbnail has already written its file.
                if (!thumbnailOnly) {
                    // update status to completed
                    new LocalDataStore(context).setDownloadPath(Long.toString(rowId) + extension, rowId, 0);
                    new LocalDataStore(context).setDownloadStatus(rowId, 2);

                    // For example, folder 7, row 42 and .mp4 give filesDir/LK/7/42.mp4, the name
                    // downloadVideo renamed the temp file to.
                    String finalPath = context.getFilesDir() + "/LK/" + folderId + "/" + rowIdText + extension;

                    if (playerView != null) {
                        // mediaPath holds the absolute path of the finished video.
                        playerView.mediaPath = finalPath;

                        playerView.donutProgress.setVisibility(View.GONE);
                        playerView.cancelButton.setVisibility(View.GONE);
                        // The spinner covers thumbnail generation, which runs here on the UI
                        // thread. The new <rowId>pv.png replaces the downloaded preview of the
                        // same name, and loadImage bypasses Glide's caches, so the reload shows
                        // the new file.
                        playerView.initialProgress.setVisibility(View.VISIBLE);

                        // generate video thumbnail so it can be displayed before playback
                        createVideoThumbnail(finalPath, rowId, folderId);

                        // reload the video thumbnail
                        loadImage(playerView.thumbImage, Long.toString(folderId), rowId + "pv" + ".png");

                        playerView.initialProgress.setVisibility(View.GONE);
                        playerView.loadRing.setVisibility(View.VISIBLE);
                        playerView.loadButton.setVisibility(View.VISIBLE);

                        // send notification to refresh view
                        ((ResultListener) playerView.context).onResult("ANY.MEDIA_DOWNLOADED", null);
                    } else {
                        // generate video thumbnail
                        createVideoThumbnail(finalPath, rowId, folderId);
                    }
                }
            } // failed download
            else {
                // update status to incomplete
                if (!thumbnailOnly) {
                    new LocalDataStore(context).setDownloadStatus(rowId, 3);
                }
            }

            if (failureCode > 0) {
                if (playerView != null) {
                    playerView.donutProgress.setVisibility(View.GONE);
                    playerView.initialProgress.setVisibility(View.GONE);
                    playerView.cancelButton.setVisibility(View.GONE);
                    playerView.downloadButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onRefresh() {
            // cancel download
            if (!thumbnailOnly) {
                // Only full downloads were registered and recorded, so only they are removed and
                // marked status 3. The cancel below skips onPostExecute.
                LKApp.removeItem(Long.toString(rowId));
                new LocalDataStore(context).setDownloadStatus(rowId, 3);
            }

            // cancel task
            super.cancel(true);
            cancel(true);
            cancelled = true;
        }
    }

    // create video thumbnail
    public boolean createVideoThumbnail(String videoPath, long videoId, long threadId) {
        // Makes a PNG thumbnail from a local video at the name VideoDownloadTask uses for its
        // preview, and returns true once it is written. A missing video returns false without
        // touching anything.
        boolean success = false;
        String thumbPath;

        File vdFile = new File(videoPath);
        // For example, thread 7 and video 42 give filesDir/LK/7/42pv.png.
        thumbPath = context.getFilesDir() + "/LK/" + threadId + "/" + videoId + "pv" + ".png";

        if (vdFile.exists()) {
            // delete previous version if it still exists
            File f = new File(thumbPath);
            if (f.exists()) {
                // The old thumbnail is deleted before a new frame is taken, so if no frame can be
                // read, no thumbnail remains.
                f.delete();
            }

            // generate thumbnail in a bitmap
            Bitmap viewBitmap = ThumbnailUtils.createVideoThumbnail(
                vdFile.getAbsolutePath(),
                MediaStore.Video.Thumbnails.MINI_KIND);

            // save as png
            FileOutputStream fos = null;

            try {
                // ThumbnailUtils returns null when it cannot read a frame. compress on null then
                // throws, and the catch returns false after the finally block closes the stream.
                fos = new FileOutputStream(thumbPath);
                viewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception ex) {
                return success;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();

                        // The bitmap is recycled only when the stream was opened and closed
                        // without error.
                        if (viewBitmap != null) {
                            viewBitmap.recycle();
                        }
                    } catch (IOException e) {
                        return success;
                    }
                }
            }

            success = true;
        }

        return success;
    }

    // create video thumbnail
    public boolean createVideoThumbnailJpeg(String videoPath, long videoId, long threadId) {
        // Writes a JPEG frame to filesDir/LK/Chat/<threadId>/pv<videoId>.jpeg, the path
        // ImageDownloader reads its preview from, so the downloaded preview is overwritten. It
        // does not delete the old file first; opening the stream truncates it. When no frame can
        // be taken, it returns false before opening anything.
        boolean success = false;
        String thumbPath;

        File vdFile = new File(videoPath);
        // For example, thread 7 and video 42 give filesDir/LK/Chat/7/pv42.jpeg.
        thumbPath = context.getFilesDir() + "/LK/Chat/" + threadId + "/pv" + videoId + ".jpeg";

        if (vdFile.exists()) {

            // generate thumbnail in a bitmap
            Bitmap viewBitmap = ThumbnailUtils.createVideoThumbnail(
                vdFile.getAbsolutePath(),
                MediaStore.Video.Thumbnails.MINI_KIND);
            if (viewBitmap == null) {
                return success;
            }

            // save as jpeg
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(thumbPath);
                viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception ex) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                        viewBitmap.recycle();
                    } catch (IOException e) {
                        return success;
                    }
                }
            }

            success = true;
        }

        return success;
    }

    public void showMediaPlayer(Activity parent, View childView, int mediaType,
                                int mediaActiveStatus, String remoteLink, long threadId, long rowId,
                                String mediaPath, int mediaItemId,
                                int originalSizeKb, long messageType, Bundle state,
                                boolean isDragging) {

        // Nothing is shown for a message without a remote link. mediaType 1 reveals image_player,
        // 3 audio_player, 2 video_player and 4 pdf_player, and other values show nothing. The
        // matching view object is built only when mediaActiveStatus is 2; otherwise only the
        // container becomes visible.
        if ((remoteLink == null) || (remoteLink.isEmpty())) {
            return;
        }

        // configure image viewer
        if (mediaType == 1) {
            // display in image viewer
            childView.findViewById(R.id.image_player).setVisibility(View.VISIBLE);

            if (mediaActiveStatus == 2) {
                MediaItemView imageItem = new MediaItemView(parent, childView, mediaType,
                    mediaActiveStatus, remoteLink, threadId, rowId, mediaPath, mediaItemId, originalSizeKb);
                // avoid opening up image viewer when user is scrolling view
                imageItem.setReadOnly(isDragging);
            }

            // configure audio player
        } else if (mediaType == 3) {

            // display audio player
            childView.findViewById(R.id.audio_player).setVisibility(View.VISIBLE);

            // With no saved state the audio player sets up the remote file. With a Bundle it
            // resumes from the saved seekto and isplaying values, read with getInt, which gives 0
            // for a missing key.
            if (mediaActiveStatus == 2) {

                // download mode
                if (state == null) {

                    AudioPlayer2 audioPlayer = new AudioPlayer2(parent, childView, mediaType,
                        mediaActiveStatus, remoteLink, threadId, rowId, mediaPath, originalSizeKb, messageType);

                    // determine mode of display
                    audioPlayer.setupRemoteFile();

                } else {

                    AudioPlayer2 audioPlayer = new AudioPlayer2(parent, childView, mediaType,
                        mediaActiveStatus, remoteLink, threadId, rowId, mediaPath, originalSizeKb, messageType);

                    // resume mode
                    audioPlayer.playFile(false, state.getInt("seekto"), state.getInt("isplaying"));
                }
            }

            // configure video player
        } else if (mediaType == 2) {

            // display video player
            childView.findViewById(R.id.video_player).setVisibility(View.VISIBLE);

            if (mediaActiveStatus == 2) {
                VideoPlayerView videoPlayer = new VideoPlayerView(parent, childView, mediaType,
                    mediaActiveStatus, remoteLink, threadId, rowId, mediaPath, originalSizeKb, messageType);

                // display preview
                videoPlayer.initLayout();
            }
        } else if (mediaType == 4) {

            // display pdf viewer
            childView.findViewById(R.id.pdf_player).setVisibility(View.VISIBLE);

            if (mediaActiveStatus == 2) {
                PdfItemView pdfItemView = new PdfItemView(parent, childView, mediaType,
                    mediaActiveStatus, remoteLink, threadId, rowId, mediaPath, originalSizeKb);
                pdfItemView.setupDownloadControls();
            }
        }
    }

    // display image from a local file path
    public boolean loadImage(ImageView imageView, String path) {
        // Loads a file given by absolute path through Glide, skipping both the memory and the disk
        // cache, so a file rewritten under the same path is read again. It returns true when the
        // file exists and the load has started; Glide finishes asynchronously, so true does not
        // mean the image is already shown.
        boolean success = false;

        try {
            File imageFile = new File(path);
            if (imageFile.exists()) {

                // load image from path
                com.bumptech.glide.Glide.with(context)
                    .fromFile()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .load(imageFile)
                    .into(imageView);

                success = true;
            }
        } catch (Exception ex) {
            // Errors are swallowed and reported only through the false result.
            String message = ex.getMessage();
        }

        return success;
    }

    public boolean loadImage(ImageView imageView, String path, com.bumptech.glide.request.RequestListener<File, com.bumptech.glide.load.resource.drawable.GlideDrawable> listener) {
        // Same as the plain path version, with a Glide RequestListener attached that is told
        // whether the load succeeded or failed.
        boolean success = false;

        try {
            File imageFile = new File(path);
            if (imageFile.exists()) {

                // load image from path
                com.bumptech.glide.Glide.with(context)
                    .fromFile()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .load(imageFile)
                    .listener(listener)
                    .into(imageView);

                success = true;
            }
        } catch (Exception ex) {
            String message = ex.getMessage();
        }

        return success;
    }

    public boolean loadImage(ImageView imageView, String folder, String fileName) {
        // Resolves to the circleCrop overload with false, which reads
        // filesDir/LK/<folder>/<fileName>. For example, folder Chat/7 and pv42.jpeg read
        // filesDir/LK/Chat/7/pv42.jpeg.
        return loadImage(imageView, folder, fileName, false);
    }

    public boolean loadImage(ImageView imageView, String folder, String fileName, com.bumptech.glide.request.RequestListener<File, com.bumptech.glide.load.resource.drawable.GlideDrawable> listener) {
        boolean success = false;

        try {
            // The path is filesDir/LK/<folder>/<fileName>. The listener is attached as in the path
            // version, and exceptions are swallowed and give false.
            String originalImagePath = context.getFilesDir() + "/LK/" + folder + "/" + fileName;
            File imageFile = new File(originalImagePath);
            if (imageFile.exists()) {

                // load image from path
                com.bumptech.glide.Glide.with(context)
                    .fromFile()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .load(imageFile)
                    .listener(listener)
                    .into(imageView);

                success = true;
            }
        } catch (Exception ex) {
        }

        return success;
    }

    public boolean loadImage(ImageView imageView, String path, boolean circleCrop) {
        boolean success = false;

        try {
            File imageFile = new File(path);
            if (imageFile.exists()) {

                // circleCrop adds CircleTransform before display; the cache settings are the same
                // either way.
                if (circleCrop) {
                    com.bumptech.glide.Glide.with(context)
                        .fromFile()
                        .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CircleTransform(context)})
                        .skipMemoryCache(true)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .load(imageFile)
                        .into(imageView);
                } else {

                    // load image from path
                    com.bumptech.glide.Glide.with(context)
                        .fromFile()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .load(imageFile)
                        .into(imageView);
                }

                success = true;
            }
        } catch (Exception ex) {
            String message = ex.getMessage();
        }

        return success;
    }

    public boolean loadImage(ImageView imageView, String folder, String fileName, boolean circleCrop) {
        boolean success = false;

        try {
            // Folder-relative form of the circleCrop overload, resolving the same
            // filesDir/LK/<folder>/<fileName> path as the listener version.
            String originalImagePath = context.getFilesDir() + "/LK/" + folder + "/" + fileName;
            File imageFile = new File(originalImagePath);
            if (imageFile.exists()) {

                if (circleCrop) {
                    com.bumptech.glide.Glide.with(context)
                        .fromFile()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CircleTransform(context)})
                        .load(imageFile)
                        .into(imageView);
                } else {

                    // load image from path
                    com.bumptech.glide.Glide.with(context)
                        .fromFile()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .load(imageFile)
                        .into(imageView);
                }

                success = true;
            }
        } catch (Exception ex) {
        }

        return success;
    }


    public void retrySend(ChatMessage message) {
        try {
            // Starts attachment downloads for a message. The choice depends on whether
            // LocalDataStore allows automatic download for the current network type and the
            // message's media type, with -1 passed as the third argument.
            int networkType = settings.getNetworkType();

            // check whether automatic download is allowed on this network
            LocalDataStore dataStore = new LocalDataStore(context);
            boolean isAutoDownloadAllowed = dataStore.isAutoDownloadAllowed(networkType, message.mediaType, -1L);

            // attempt to auto download attachment
            if (isAutoDownloadAllowed) {
                // When allowed, types 1 and 2 start the two-stage image download, 3 the audio
                // download and 4 the PDF download, all without a view attached.
                switch (message.mediaType) {

                    // start full image download
                    case 1:
                        // isPreview false fetches the preview first and then the full file.
                        startImageDownload(message.mediaType, false, true, null, message);
                        break;

                    case 2:
                        startImageDownload(message.mediaType, false, true, null, message);
                        break;

                    case 3:
                        startAudioDownload(true, (AudioPlayer2) null, message);
                        break;

                    case 4:
                        startPdfDownload(true, (PdfItemView) null, message);
                        break;

                }
            } else if (message.previewFlag == 0) {
                // only the preview, while it is not there yet (each bind of the message comes here)
                switch (message.mediaType) {
                    case 1:
                        // isPreview true fetches only the preview. With no view attached,
                        // ImageDownloader does not set previewFlag, so it stays 0 for this check.
                        startImageDownload(message.mediaType, true, true, null, message);
                        break;

                    case 2:
                        startImageDownload(message.mediaType, true, true, null, message);
                        break;
                }
            }

        } catch (Exception e) {
        }
    }

    // upload a chat media file and announce it to the thread when done
    public void uploadChatMedia(ChatMessage message, LKDonutProgress uploadProgress, ProgressBar loadingBar,
            IconTextView uploadButton, IconTextView cancelUploadButton, int mediaType, Button audioSendButton) {

        // Uploads message.fileName from filesDir/LK/Chat/<threadId> as a multipart POST to
        // settings.chatMediaUrl with basic auth. When the response has a StatusValue of 1, it
        // stores the returned URL and announces the file to the thread as XML. setUploadStatus
        // records 1 on start, 2 on success, and 3 on cancel, failure, or a rejected or unreadable
        // response.
        String deviceId = settings.deviceId.toString();
        String filePath;

        // upload webservice details
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(settings.webUserId, settings.webPwd);
        String uploadUrl = settings.chatMediaUrl;

        // prepare media file
        filePath = context.getFilesDir() + "/LK/Chat/" + message.threadId + "/" + message.fileName;
        File photo = new File(filePath);

        LocalDataStore dataStore = new LocalDataStore(context);

        // get channel and kast id for this chat thread
        Cursor chatCursor = dataStore.getMessageRecord(message.threadId);
        // The thread must already have a record. With an empty cursor the getLong calls below
        // throw, and nothing in this method catches that.
        chatCursor.moveToFirst();

        // kastId and channelId are final because the response handler below uses them in the
        // announcement.
        final long kastId = chatCursor.getLong(chatCursor.getColumnIndexOrThrow("ServerKastID"));
        final long channelId = chatCursor.getLong(chatCursor.getColumnIndexOrThrow("ChannelServerID"));
        chatCursor.close();

        // prepare upload parameters
        RequestParams params = new RequestParams();
        params.put("deviceid", deviceId);
        params.put("filetype", mediaType);
        params.put("kastid", kastId);
        params.put("channelid", channelId);

        try {
            // RequestParams.put with a File throws FileNotFoundException when the file is missing.
            // That jumps to the catch at the end before any request is made.
            params.put("file", photo);
            params.put("chatid", message.uid);
            params.put("uploadtype", 2);

            // The handler's callbacks run after this method returns. All view arguments are tested
            // through loadingBar, so callers pass either every view or none, as the update*View
            // methods do.
            client.post(context, uploadUrl.toString(), params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // set upload status to started
                    new LocalDataStore(context).setUploadStatus(message.rowId, 1);
                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.GONE);
                        cancelUploadButton.setVisibility(View.VISIBLE);
                        uploadProgress.setVisibility(View.VISIBLE);
                        uploadProgress.setMax(100);
                    }

                    // The client is registered under message.uid; onSuccess, onFailure and
                    // onCancel each remove that key again.
                    LKApp.registerItem(new Property(message.uid, 1, client));
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    LKApp.removeItem(message.uid);
                    new LocalDataStore(context).setUploadStatus(message.rowId, 3);

                    // update ui
                    if (loadingBar != null) {
                        // Cancel resets the views to the upload button without a toast; failure
                        // below does the same and adds one.
                        loadingBar.setVisibility(View.GONE);
                        uploadProgress.setVisibility(View.GONE);
                        cancelUploadButton.setVisibility(View.GONE);
                        uploadProgress.setVisibility(View.GONE);
                        uploadButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // show error
                    LKApp.removeItem(message.uid);
                    new LocalDataStore(context).setUploadStatus(message.rowId, 3);

                    // update ui
                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.GONE);
                        uploadProgress.setVisibility(View.GONE);
                        cancelUploadButton.setVisibility(View.GONE);
                        uploadProgress.setVisibility(View.GONE);
                        uploadButton.setVisibility(View.VISIBLE);
                        settings.showToast(context.getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onProgress(long bytesWritten, long totalBytes) {
                    // update progress display
                    super.onProgress(bytesWritten, totalBytes);

                    // save to datastore
                    new LocalDataStore(context).setUploadProgress(message.rowId, bytesWritten);

                    // update ui
                    int progressPercent = (int) ((100 * bytesWritten) / totalBytes);
                    // The percentage above uses long arithmetic, so 3,000,000 of 12,000,000 bytes
                    // gives 25, while the store keeps the raw byte count.
                    if (loadingBar != null) {
                        uploadProgress.setProgress(progressPercent);

                        // display loading icon
                        if (progressPercent >= 100) {
                            // At 100 percent the body is fully sent but the server has not
                            // answered, so the spinner replaces the ring and the cancel button
                            // until onSuccess or onFailure.
                            loadingBar.setVisibility(View.VISIBLE);
                            cancelUploadButton.setVisibility(View.GONE);
                            uploadProgress.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The key is removed before parsing, so no path through this handler leaves
                    // the client registered.
                    LKApp.removeItem(message.uid);
                    try {

                        // retrieve raw response data
                        String responseData = new String(responseBody, "UTF-8");

                        // create json object out of the response string
                        JSONObject object = new JSONObject(responseData);

                        // successful upload
                        if (object.getInt("StatusValue") == 1) {

                            // extract uploaded file URL for xml
                            final String photoPath = object.getString("Data");

                            // update database with new chat message file path
                            new LocalDataStore(context).setUploadStatus(message.rowId, 2);
                            // Data from the response is the uploaded file's URL. It is stored for
                            // the row and put into the announcement's cmurl element.
                            new LocalDataStore(context).setUploadUrl(message.rowId, photoPath);

                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                                uploadProgress.setVisibility(View.GONE);
                                cancelUploadButton.setVisibility(View.GONE);
                                uploadProgress.setVisibility(View.GONE);
                                uploadButton.setVisibility(View.GONE);
                                // For audio, the view passed as audioSendButton is shown once the
                                // upload is done; updateAudioView passes the player's play button.
                                if (mediaType == 3) {
                                    audioSendButton.setVisibility(View.VISIBLE);
                                }
                            }

                            // get user's information for sending via xml
                            String displayName = settings.getDisplayName();

                            // get chat thread metadata
                            Cursor cursor = new LocalDataStore(context).getChatThreadInfo(message.threadId);
                            // With no thread row, the reads below throw, and the catch at the end
                            // records status 3.
                            cursor.moveToFirst();

                            String chatId = cursor.getString(cursor.getColumnIndex("ThreadID"));
                            String threadCreatorId = cursor.getString(cursor.getColumnIndex("ThreadCreatorDID"));
                            final int chatType = cursor.getInt(cursor.getColumnIndex("ThreadType"));
                            final int oneToOneStatus = cursor.getInt(cursor.getColumnIndex("ChatThreadOneToOneStatus"));

                            // In the announcement built next, the message text and display names
                            // go through escapeXml. Ids, size, phone number, photo URL and
                            // uploaded URL are inserted as they are, and the phone number gets a +
                            // prefix.
                            cursor.close();

                            final String mediaXmlAnnouncement = "<lkkast><mtype>26</mtype><ctid>" + chatId + "</ctid>" +
                                "<cmct>" + mediaType + "</cmct><cmst>2</cmst><cms>" + message.size + "</cms>" +
                                "<cmc>" + escapeXml(message.text) + "</cmc><cmfn>" + escapeXml(settings.getDisplayName()) +
                                "</cmfn><cmfp>+" + settings.mobileNumber + "</cmfp><cmfu>" + settings.profilePhotoUrl + "</cmfu>" +
                                "<cmdt>" + escapeXml(displayName) + "</cmdt><cmdid>" + settings.deviceId + "</cmdid>" +
                                "<cmtdid>" + threadCreatorId + "</cmtdid><kastid>" + kastId + "</kastid>" +
                                "<channelid>" + channelId + "</channelid><ctt>" + chatType + "</ctt>" +
                                "<cmurl>" + photoPath + "</cmurl><cmuid>" + message.uid + "</cmuid></lkkast>";

                            // save the announcement for later or send it right away
                            if ((chatType == 5) && (oneToOneStatus != 2)) {
                                // Chat type 5 with a one-to-one status other than 2 keeps the XML
                                // against the row in the store. Any other thread sends it now with
                                // message type 26 and the message uid.
                                new LocalDataStore(context).saveMessageXml(mediaXmlAnnouncement, message.rowId);
                            } else {
                                settings.sendAckRequest(mediaXmlAnnouncement, 26, message.uid, true, chatId);
                            }

                        } // failed upload
                        else {

                            // update status to failed
                            new LocalDataStore(context).setUploadStatus(message.rowId, 3);

                            // Any StatusValue other than 1 counts as a failed upload. The toast
                            // and the LKApp removal happen only when views are attached.
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                                uploadProgress.setVisibility(View.GONE);
                                cancelUploadButton.setVisibility(View.GONE);
                                uploadProgress.setVisibility(View.GONE);
                                uploadButton.setVisibility(View.VISIBLE);
                                settings.showToast(context.getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
                                LKApp.removeItem(message.uid);
                            }
                        }
                    } catch (Exception e) {
                        // update status to failed
                        new LocalDataStore(context).setUploadStatus(message.rowId, 3);

                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                            uploadProgress.setVisibility(View.GONE);
                            cancelUploadButton.setVisibility(View.GONE);
                            uploadProgress.setVisibility(View.GONE);
                            uploadButton.setVisibility(View.VISIBLE);
                            settings.showToast(context.getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
                            LKApp.removeItem(message.uid);
                        }
                    }
                }
            });
            // the media file could not be opened
        } catch (FileNotFoundException e) {
            // Only a missing file lands here. No upload status is written, and the toast shows
            // only for calls that have views.
            if (loadingBar != null) {
                settings.showToast(context.getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
            }
        }

    }


    // restart a stopped audio upload
    public void updateAudioView(ChatMessage message, AudioPlayer2 player) {

        // restart stopped uploads
        if ((message.messageType == 1) &&
                (message.mediaType > 0) &&
                (message.size > 0) &&
                ((message.downloadState == 0) || (message.downloadState == 3))) {
            // A message qualifies when messageType is 1, it has a media type and a size, and
            // downloadState is 0 or 3; anything else is left alone. Offline, only an attached
            // player is reset to its upload button before the offline notice. Online, the upload
            // restarts as media type 3.
            if (!settings.isNetworkConnected()) {

                if (player != null) {

                    // update ui
                    player.progressRing.setVisibility(View.GONE);
                    player.loadingBar.setVisibility(View.GONE);
                    player.uploadButton.setVisibility(View.VISIBLE);
                    player.cancelUploadButton.setVisibility(View.GONE);
                    player.playButton.setVisibility(View.GONE);

                    // display offline errors
                    settings.ensureNetwork();
                }

            } else {
                if (player != null) {
                    // The player's play button goes in as audioSendButton and is shown again after
                    // a successful upload.
                    uploadChatMedia(message, player.progressRing, player.loadingBar, player.uploadButton, player.cancelUploadButton, 3, player.playButton);
                } else {
                    uploadChatMedia(message, null, null, null, null, 3, null);
                }
            }
        }
    }

    // restart a stopped image upload
    public void updateImageView(ChatMessage message, MediaItemView itemView) {

        // restart stopped uploads
        if ((message.messageType == 1) &&
                (message.mediaType > 0) &&
                (message.size > 0) &&
                ((message.downloadState == 0) || (message.downloadState == 3))) {
            // Same conditions as the audio version. The upload restarts as media type 1 with the
            // item's donut ring and initial spinner.
            if (!settings.isNetworkConnected()) {

                if (itemView != null) {

                    // update ui
                    itemView.donutProgress.setVisibility(View.GONE);
                    itemView.initialProgress.setVisibility(View.GONE);
                    itemView.uploadButton.setVisibility(View.VISIBLE);
                    itemView.cancelUploadButton.setVisibility(View.GONE);

                    // display offline errors
                    settings.ensureNetwork();
                }

            } else {
                if (itemView != null) {
                    uploadChatMedia(message, itemView.donutProgress, itemView.initialProgress, itemView.uploadButton, itemView.cancelUploadButton, 1, null);
                } else {
                    uploadChatMedia(message, null, null, null, null, 1, null);
                }
            }
        }
    }

    // restart a stopped PDF upload
    public void updatePdfView(ChatMessage message, PdfItemView itemView) {

        // restart stopped uploads
        if ((message.messageType == 1) &&
                (message.mediaType > 0) &&
                (message.size > 0) &&
                ((message.downloadState == 0) || (message.downloadState == 3))) {
            // Same rule again, uploading as media type 4 with the PDF item's ring and spinner.
            if (!settings.isNetworkConnected()) {

                if (itemView != null) {

                    // update ui
                    itemView.progressRing.setVisibility(View.GONE);
                    itemView.spinner.setVisibility(View.GONE);
                    itemView.uploadButton.setVisibility(View.VISIBLE);
                    itemView.cancelUploadButton.setVisibility(View.GONE);

                    // display offline errors
                    settings.ensureNetwork();
                }

            } else {
                if (itemView != null) {
                    uploadChatMedia(message, itemView.progressRing, itemView.spinner, itemView.uploadButton, itemView.cancelUploadButton, 4, null);
                } else {
                    uploadChatMedia(message, null, null, null, null, 4, null);
                }
            }
        }
    }

    // restart a stopped video upload
    public void updateVideoView(ChatMessage message, MediaItemView itemView) {

        // restart stopped uploads
        if ((message.messageType == 1) &&
                (message.mediaType > 0) &&
                (message.size > 0) &&
                ((message.downloadState == 0) || (message.downloadState == 3))) {
            // Same rule, uploading as media type 2 with the MediaItemView controls used for
            // images.
            if (!settings.isNetworkConnected()) {

                if (itemView != null) {

                    // update ui
                    itemView.donutProgress.setVisibility(View.GONE);
                    itemView.initialProgress.setVisibility(View.GONE);
                    itemView.uploadButton.setVisibility(View.VISIBLE);
                    itemView.cancelUploadButton.setVisibility(View.GONE);

                    // display offline errors
                    settings.ensureNetwork();
                }

            } else {
                if (itemView != null) {
                    uploadChatMedia(message, itemView.donutProgress, itemView.initialProgress, itemView.uploadButton, itemView.cancelUploadButton, 2, null);
                } else {
                    uploadChatMedia(message, null, null, null, null, 2, null);
                }

            }
        }
    }
}
