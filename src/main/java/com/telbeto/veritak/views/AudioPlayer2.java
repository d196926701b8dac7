/*
 * Binds one row's audio controls (play and pause buttons, seek bar, waveform view, transfer
 * buttons and progress ring) to a single MediaPlayer held in static fields, so starting any row
 * first releases whatever the shared player held. Callers construct an instance, then call
 * playFile (which picks setupLocalFile or setupRemoteFile) or playMessage (which runs
 * setupMessage) to set visibility from transfer state and attach click listeners. Playback goes
 * through startPlayback: it releases the old player, prepares the new source asynchronously, and
 * on preparation requests audio focus, starts, and runs a 50 ms progress loop. Upload and download
 * rows poll LocalDataStore every 2 seconds while the stored state is 1. Audio focus callbacks
 * pause, resume or release the shared player.
 */
package com.telbeto.veritak.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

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

/**
 * Implements the focus listener so the instance itself can be passed to requestAudioFocus in
 * onPrepared and to abandonAudioFocus in releasePlayer.
 */
public class AudioPlayer2 implements AudioManager.OnAudioFocusChangeListener {


    /**
     * Empty means no local file is known yet; the play handler compares this path with currentPath
     * to decide between starting a new source and resuming the loaded one.
     */
    public String filePath = "";
    public Context context;
    public View view;
    public int listPosition;
    /**
     * Only the value 2 makes setupRemoteFile do anything.
     */
    public int mode;
    public String fileName;
    public long folderId;
    public long messageId;

    /**
     * Read from LKApp.instance.session when the instance is built; the pollers use it to check
     * connectivity and the download buttons use it before starting a transfer.
     */
    public DeviceRegistrationRequest connection = LKApp.instance.session;

    /**
     * Each poller posts itself again after 2000 ms while its stored state is 1, and stops
     * otherwise.
     */
    private Runnable uploadPoller;
    private Runnable chatDownloadPoller;
    private Runnable fileDownloadPoller;

    /**
     * Created anew by every start...Polling method; each poller reposts itself through whichever
     * handler this field holds at that moment.
     */
    Handler pollHandler;

    /**
     * Holds whatever the MediaManager download call returns for the most recent download tap.
     */
    public RefreshListener activeTransfer;

    /**
     * Size in bytes; feeds getReadableFileSize and the file-download percentage, and is replaced
     * by message.fileSize in setupMessage.
     */
    public int fileSize;

    public IconTextView downloadButton;
    public IconTextView cancelDownloadButton;

    public IconTextView uploadButton;
    public IconTextView cancelUploadButton;

    public LKDonutProgress progressRing;
    public ProgressBar loadingBar;
    public Button playButton;
    public Button pauseButton;
    public IconTextView infoButton;
    public LKAudioVisualizer audioVisualizerView;
    public SeekBar seekBar;
    public TextView infoText;
    public TextView seekText;
    public Typeface iconFont;

    /**
     * One player shared by every instance; null when nothing is loaded. It is created in
     * setupPlayer and set back to null by releasePlayer or by a failed startPlayback.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * False from startPlayback until onPrepared; a play tap in that window only sets autoPlay
     * instead of calling start on an unprepared player.
     */
    private static boolean playerPrepared = false;
    /**
     * The instance that last called startPlayback; releasePlayer uses it to abandon focus and
     * release the visualizer owned by that instance, then clears it.
     */
    public static AudioPlayer2 currentPlayer;
    /**
     * Lets the anonymous listeners pass this player where this would mean the listener itself.
     */
    public AudioPlayer2 self = this;
    /**
     * The row view whose controls mirror the shared player; the static reset helpers work on it,
     * not on the calling instance's view.
     */
    public static View currentView;
    /**
     * Source loaded in the shared player; reset to "" on release so the next play tap cannot match
     * it and prepares again.
     */
    public static String currentPath;
    /**
     * Taken from fileName at the end of startFileDownloadPolling, including the dot, and appended
     * to the temp and final download paths.
     */
    String fileExtension;
    /**
     * Overwritten by each constructor, so it holds the most recently built player.
     */
    public static AudioPlayer2 latestInstance;

    public Visualizer visualizer;
    public AudioManager audioManager;
    /**
     * Set when a transient focus loss pauses playback; only then does AUDIOFOCUS_GAIN resume.
     */
    public boolean pausedByFocusLoss = false;
    /**
     * Set when a permanent focus loss releases a file row's player; AUDIOFOCUS_GAIN then prepares
     * the file again.
     */
    public boolean stoppedByFocusLoss = false;

    /**
     * Non-null only after setupMessage; a non-null message keeps AUDIOFOCUS_LOSS from releasing
     * the player.
     */
    public ChatMessage message;

    /**
     * Zero means the length is not known yet; onPrepared then stores the real length.
     */
    public long duration = 0; // milliseconds

    /**
     * Decides whether onPrepared starts playback after seeking to a saved offset; without an
     * offset playback starts regardless.
     */
    public boolean autoPlay = false;

    /**
     * A Handler built with no looper argument uses the constructing thread's Looper, so instances
     * must be built on a thread that has one, such as the main thread.
     */
    Handler uiHandler = new Handler();
    Runnable progressTicker;

    /**
     * Offset in milliseconds to resume from; onPrepared uses it once and sets it back to 0.
     */
    int seekPosition = 0;

    /**
     * File-row constructor: looks up the controls inside view and applies the icon font; it starts
     * no playback and sets no listeners.
     */
    public AudioPlayer2(Context context, View view, int listPosition, int mode, String fileName, long folderId, long messageId, String fileKey, int fileSize, long duration) {
        this.context = context;
        this.view = view;
        this.listPosition = listPosition;
        this.mode = mode;
        this.fileName = fileName;
        this.folderId = folderId;
        this.messageId = messageId;
        this.duration = duration;
        this.fileSize = fileSize;

        // With folderId 7 and fileKey "a.m4a" the path becomes the app files directory plus
        // "/LK/7/a.m4a"; an empty key leaves filePath empty, which setupRemoteFile treats as not
        // downloaded.
        if (!fileKey.isEmpty()) {
            this.filePath = context.getFilesDir() + "/LK/" + folderId + "/" + fileKey;
        }

        // Every id must exist in the row layout with a matching view type, or the cast or a later
        // call fails.
        downloadButton = (IconTextView) view.findViewById(R.id.ap_download);
        cancelDownloadButton = (IconTextView) view.findViewById(R.id.ap_canceldownload);
        uploadButton = (IconTextView) view.findViewById(R.id.ap_upload);
        cancelUploadButton = (IconTextView) view.findViewById(R.id.ap_cancelupoad);
        progressRing = (LKDonutProgress) view.findViewById(R.id.ap_donut_progress);
        loadingBar = (ProgressBar) view.findViewById(R.id.ap_initialpbar);
        playButton = (Button) view.findViewById(R.id.ap_play);
        pauseButton = (Button) view.findViewById(R.id.ap_pause);
        infoButton = (IconTextView) view.findViewById(R.id.ap_infobtn);
        audioVisualizerView = (LKAudioVisualizer) view.findViewById(R.id.ap_visualizer);
        seekBar = (SeekBar) view.findViewById(R.id.ap_seekbar);
        infoText = (TextView) view.findViewById(R.id.ap_infobtntext);
        seekText = (TextView) view.findViewById(R.id.ap_seektext);


        // The typeface is loaded from assets again for each instance and applied to the
        // icon-bearing controls.
        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        downloadButton.setTypeface(iconFont);
        cancelDownloadButton.setTypeface(iconFont);
        playButton.setTypeface(iconFont);
        pauseButton.setTypeface(iconFont);
        infoButton.setTypeface(iconFont);
        cancelUploadButton.setTypeface(iconFont);

        // Shows a stored length before playback; the long is narrowed to int for formatTime.
        if (duration != 0) {
            infoText.setText(formatTime((int) duration));
        }

        latestInstance = this;


    }

    //constructor for chat activities

    public AudioPlayer2(Context context, View view, String fileKey, int fileSize){
        // Chat constructor: fileKey is used as the full file path as given, and mode, folderId,
        // messageId and duration stay 0, so onPrepared skips the file-duration save and no length
        // label is set here.
        this.context = context;
        this.view = view;
        this.fileSize = fileSize;
        this.filePath = fileKey;


        downloadButton = (IconTextView) view.findViewById(R.id.ap_download);
        cancelDownloadButton = (IconTextView) view.findViewById(R.id.ap_canceldownload);
        uploadButton = (IconTextView) view.findViewById(R.id.ap_upload);
        cancelUploadButton = (IconTextView) view.findViewById(R.id.ap_cancelupoad);
        progressRing = (LKDonutProgress) view.findViewById(R.id.ap_donut_progress);
        loadingBar = (ProgressBar) view.findViewById(R.id.ap_initialpbar);
        playButton = (Button) view.findViewById(R.id.ap_play);
        pauseButton = (Button) view.findViewById(R.id.ap_pause);
        infoButton = (IconTextView) view.findViewById(R.id.ap_infobtn);
        audioVisualizerView = (LKAudioVisualizer) view.findViewById(R.id.ap_visualizer);
        seekBar = (SeekBar) view.findViewById(R.id.ap_seekbar);
        infoText = (TextView) view.findViewById(R.id.ap_infobtntext);
        seekText = (TextView) view.findViewById(R.id.ap_seektext);


        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        downloadButton.setTypeface(iconFont);
        cancelDownloadButton.setTypeface(iconFont);
        playButton.setTypeface(iconFont);
        pauseButton.setTypeface(iconFont);
        infoButton.setTypeface(iconFont);
        cancelUploadButton.setTypeface(iconFont);


        // Same bookkeeping as the file-row constructor, so either kind becomes the latest
        // instance.
        latestInstance = this;
    }

    /**
     * Static because the shared player may belong to another row; it restores the play button on
     * currentView but leaves the seek bar and its position untouched, so a paused track can resume
     * where it stopped.
     */
    public static void showPausedState(){
        if (currentView != null) {
            Button playBtn = (Button) currentView.findViewById(R.id.ap_play);
            playBtn.setVisibility(View.VISIBLE);
            Button pauseBtn = (Button) currentView.findViewById(R.id.ap_pause);
            pauseBtn.setVisibility(View.INVISIBLE);
            LKAudioVisualizer visualizer = (LKAudioVisualizer) currentView.findViewById(R.id.ap_visualizer);
            visualizer.setVisibility(View.INVISIBLE);
            IconTextView info = (IconTextView) currentView.findViewById(R.id.ap_infobtn);
            info.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike showPausedState, also zeroes and disables the seek bar and hides the position text,
     * because the player behind that view is being released.
     */
    public static void resetCurrentView(){
        if (currentView != null) {
            Button playBtn = (Button) currentView.findViewById(R.id.ap_play);
            playBtn.setVisibility(View.VISIBLE);
            Button pauseBtn = (Button) currentView.findViewById(R.id.ap_pause);
            pauseBtn.setVisibility(View.INVISIBLE);
            LKAudioVisualizer visualizer = (LKAudioVisualizer) currentView.findViewById(R.id.ap_visualizer);
            visualizer.setVisibility(View.INVISIBLE);
            IconTextView info = (IconTextView) currentView.findViewById(R.id.ap_infobtn);
            info.setVisibility(View.VISIBLE);
            SeekBar seek = (SeekBar)currentView.findViewById(R.id.ap_seekbar);
            seek.setProgress(0);
            TextView tv = (TextView) currentView.findViewById(R.id.ap_seektext);
            tv.setVisibility(View.INVISIBLE);
            seek.setEnabled(false);

        }
    }

    /**
     * The call order matters: setCurrentView releases the old shared player first, and creating
     * the new MediaPlayer before it would release the new one instead.
     */
    public void setupPlayer(View view){
        setCurrentView(view);
        // The new player is idle and needs setDataSource then prepareAsync, which startPlayback
        // performs.
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Attaches a Visualizer to the shared player's audio session, at the largest capture size and
     * half the maximum capture rate, asking for waveform data only (true, false). Any exception is
     * caught, so callers check visualizer for null before use.
     */
    private void initVisualizer() {
        try {
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer,
                                                  byte[] bytes, int samplingRate) {
                    // Raw waveform bytes go straight to the custom view, which draws them.
                    audioVisualizerView.updateWaveform(bytes);
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer,
                                             byte[] bytes, int samplingRate) {

                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);

        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Returns m:ss under an hour and h:mm from an hour up. For example 9000 ms gives "00:09",
     * 75000 ms gives 75 s, 1 min 15 s and "1:15", and 3725000 ms gives 62 min, then 1 h 2 min and
     * "1:02" with the seconds left out.
     */
    public String formatTime(int milliSeconds){
        String timerString = "";

        // Integer division truncates, so 59999 ms counts as 59 seconds and shows "00:59".
        int seconds = milliSeconds / 1000;

        if(seconds > 59){
            int minutes = seconds / 60;

            if(minutes > 59){
                int hours = minutes / 60;
                minutes = minutes % 60;

                timerString = "" + hours;
                return timerString += ":" + (minutes > 9 ? minutes : "0" + minutes);
            }else{
                seconds = seconds % 60;
                timerString = "" + minutes;
                return timerString += ":" + (seconds > 9 ? seconds : "0" + seconds);
            }
        }else{
            timerString = "00";
            return timerString += ":" + (seconds > 9 ? seconds : "0" + seconds);
        }
    }

    /**
     * Returns true once asynchronous preparation has been queued and false if setting up the
     * source throws; playback itself begins later in onPrepared.
     */
    public boolean startPlayback(final String filePath, final View view){
        try {
            // Releases any previous shared player and makes this row's view the current one before
            // a new player is created.
            setupPlayer(view);

            currentPath = filePath;
            currentPlayer = this;
            // Cleared before preparation so a play tap that comes before onPrepared only sets
            // autoPlay.
            playerPrepared = false;

            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // From here on the play handler may call start directly on the shared player.
                    playerPrepared = true;
                    seekBar.setEnabled(true);
                    initVisualizer();
                    if (visualizer != null) {
                        visualizer.setEnabled(true);
                    }
                    // The seek bar range equals the length in milliseconds, so its progress can be
                    // set straight from getCurrentPosition.
                    seekBar.setMax(mediaPlayer.getDuration());

                    // audioManager is assigned by setupLocalFile, setupRemoteFile in mode 2, or
                    // setupMessage, so one of them must run before playback reaches this point. If
                    // focus is refused, nothing starts and no progress loop runs.
                    int result = audioManager.requestAudioFocus(self,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);

                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                        // With a saved offset the player seeks and starts only when autoPlay is
                        // set; without one it starts at once.
                        if (seekPosition > 0) {
                            mediaPlayer.seekTo(seekPosition);
                            seekPosition = 0;
                            if (autoPlay) {
                                mediaPlayer.start();
                            }
                        } else {
                            mediaPlayer.start();
                        }

                        // The ticker must exist before updateProgress, which posts it again while
                        // playing.
                        createProgressTicker();
                        updateProgress();
                    }

                    // Replaces any stored length with the length reported by the prepared player.
                    infoText.setText(formatTime(mediaPlayer.getDuration()));

                    // File rows store the length by messageId, and only when none was known.
                    if(messageId != 0){
                        if(duration == 0){
                            LocalDataStore data = new LocalDataStore(context);
                            data.saveFileDuration(messageId, (long) mediaPlayer.getDuration());
                        }
                    }

                    // Chat rows store the length by dbId and also update the in-memory message, so
                    // a later setupMessage shows it without another prepare.
                    if(message != null){
                        if(message.duration == 0){
                            message.duration = mediaPlayer.getDuration();
                            LocalDataStore data = new LocalDataStore(context);
                            data.saveMessageDuration(message.dbId, (long) mediaPlayer.getDuration());
                        }
                    }

                }
            });
            // A partial wake lock keeps the CPU running while playing with the screen off; the app
            // needs the WAKE_LOCK permission for this call.
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            // At the end of playback this row is reset and the shared player released, so the next
            // play tap finds currentPath empty and prepares the file again from the start.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                    if(visualizer != null){
                        visualizer.setEnabled(false);
                    }
                    releasePlayer();
                    audioVisualizerView.setVisibility(View.INVISIBLE);
                    seekBar.setProgress(0);
                    seekText.setVisibility(View.INVISIBLE);
                    seekBar.setEnabled(false);
                    infoButton.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.VISIBLE);
                }
            });
            // Returning false makes MediaPlayer call the completion listener after an error, so
            // the row is reset the same way as at the end of a track.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    return false;
                }
            });

            // Preparation runs in the background and finishes in onPrepared.
            mediaPlayer.prepareAsync();
            return true;
        }catch (Exception ex){
            ex.getMessage();
            // nothing is loaded, so the next tap starts afresh
            currentPath = "";
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            return false;
        }
    }

    /**
     * Releases the shared player, if one exists, and resets the previous view's controls before
     * pointing currentView at the new row.
     */
    public void setCurrentView(View newView){
        try {
            if(mediaPlayer != null){
                releasePlayer();
                if(currentView != null){
                    resetCurrentView();
                }
            }
            currentView = newView;
        }catch (Exception ex){
            ex.getMessage();
        }
    }

    /**
     * Integer sizes with truncation: 1536 bytes gives "1 Kb", 3145728 bytes gives 3072 KB and then
     * "3 Mb", 0 gives "unknown", and any size up to 1024, including exactly 1024, gives "1 Kb".
     */
    public String getReadableFileSize(){
        String readable = "";

        if(fileSize > 1024){
            int fileSizeInKB = fileSize / 1024;
            if(fileSizeInKB >= 1024){
                int fileSizeMB=  fileSizeInKB / 1024;
                readable += fileSizeMB + " Mb";
            }else{
                readable += fileSizeInKB + " Kb";
            }
        }else if(fileSize == 0){
            readable = "unknown";
        }else{
            readable = "1 Kb";
        }

        return readable;
    }

    /**
     * For a file already on disk: attaches listeners, shows play, and keeps seeking off until
     * onPrepared enables it. audioManager is fetched here because onPrepared needs it.
     */
    public void setupLocalFile(){
        setupPlaybackListeners();
        setupDownloadListeners();
        playButton.setVisibility(View.VISIBLE);
        seekBar.setEnabled(false);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only acts in mode 2; a non-empty filePath means the file is local, otherwise the stored
     * download state decides the controls.
     */
    public void setupRemoteFile(){
        if(mode == 2){
            //set click listeners
            setupPlaybackListeners();
            setupDownloadListeners();
            if(!this.filePath.isEmpty()){
                //file is available. means local. show play button
                playButton.setVisibility(View.VISIBLE);
                seekBar.setEnabled(false);
            }else{
                // The info icon is greyed while the file is not local; the file-download poller
                // sets a different colour when the download completes.
                infoButton.setTextColor(Color.GRAY);
                //set views according to the state of download in db
                LocalDataStore data = new LocalDataStore(context);
                int downloadState = data.getFileDownloadState(messageId);
                // Polling resumes only when the stored state is 1 and a transfer is still
                // registered in LKApp under the messageId string; a state-1 row with no registered
                // transfer shows the download button instead.
                if(downloadState == 1 && LKApp.containsItem(Long.toString(messageId))){
                    //download is running in this message
                    startFileDownloadPolling();

                }else{
                    //download is not running. set display defaults
                    downloadButton.setVisibility(View.VISIBLE);
                    infoText.setText(getReadableFileSize());
                    seekBar.setEnabled(false);
                }

            }

            audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        }
    }

    /**
     * Hides every transfer control first and lets the first poll choose what to show. It reads
     * message.dbId, so setupMessage must have run before.
     */
    public void startUploadPolling(){
        uploadButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        progressRing.setVisibility(View.GONE);
        cancelUploadButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        progressRing.setMax(100);

        uploadPoller = new Runnable() {
            @Override
            public void run() {

                // Defaults to 3 when offline, so the row shows the upload button without querying
                // the store.
                int state = 3;

                if(connection.isNetworkConnected()){
                    state = new LocalDataStore(context).getUploadState(message.dbId);
                }

                switch (state){
                    case 1: //still uploading
                        long uploadedSize = new LocalDataStore(context).getUploadedBytes(message.dbId);
                        // With no uploaded bytes yet, or an unknown size, an indeterminate bar is
                        // shown instead of the ring.
                        if(uploadedSize != 0 && message.fileSize != 0) {
                            loadingBar.setVisibility(View.GONE);
                            progressRing.setVisibility(View.VISIBLE);
                            cancelUploadButton.setVisibility(View.VISIBLE);
                            uploadButton.setVisibility(View.GONE);
                            playButton.setVisibility(View.INVISIBLE);

                            // uploadedSize is a long, so the product cannot overflow int before
                            // dividing; 1500000 uploaded of 3000000 gives 50.
                            int percent = (int) (uploadedSize * 100 / message.fileSize);
                            progressRing.setProgress(percent);

                        } else {
                            //still not started. Show Progress bar
                            loadingBar.setVisibility(View.VISIBLE);
                            progressRing.setVisibility(View.GONE);
                            uploadButton.setVisibility(View.GONE);
                            playButton.setVisibility(View.INVISIBLE);
                            cancelUploadButton.setVisibility(View.GONE);
                        }

                        break;

                    // State 2 shows play and ends the polling.
                    case 2: //upload Complete
                        progressRing.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        cancelUploadButton.setVisibility(View.GONE);
                        uploadButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);

                        break;

                    case 3: //off or offline
                        progressRing.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        cancelUploadButton.setVisibility(View.GONE);
                        uploadButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.INVISIBLE);

                        break;
                }

                // Run the next loop
                if(state == 1){
                    // Only state 1 keeps the loop alive, so a completed, failed or offline state
                    // ends it.
                    pollHandler.postDelayed(uploadPoller, 2000);
                }
            }
        };
        pollHandler = new Handler();
        pollHandler.post(uploadPoller);
    }

    /**
     * Mirrors upload polling for incoming chat audio, but measures progress from the temp file's
     * size on disk and writes each polled state back into message.downloadState so a rebound row
     * shows it.
     */
    public void startChatDownloadPolling(){
        downloadButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        progressRing.setVisibility(View.GONE);
        cancelDownloadButton.setVisibility(View.GONE);
        playButton.setVisibility(View.INVISIBLE);
        progressRing.setMax(100);

        chatDownloadPoller = new Runnable() {
            @Override
            public void run() {

                int state = 3;

                if(connection.isNetworkConnected()){
                    state = new LocalDataStore(context).getDownloadState(message.dbId);
                }

                MediaManager mediaManager = new MediaManager(context);

                switch (state){
                    case 1: //still downloading
                        message.downloadState = 1;
                        // The download writes to the files directory plus "/LK/Chat/", the
                        // threadId, and "temp" prefixed to the file name; File.length() returns 0
                        // while that file does not exist.
                        String tempFilePath = context.getFilesDir() + "/LK/Chat/" + message.threadId + "/temp" + message.fileName;
                        File tempFile = new File(tempFilePath);
                        if(message.fileSize != 0) {
                            loadingBar.setVisibility(View.GONE);
                            progressRing.setVisibility(View.VISIBLE);
                            cancelDownloadButton.setVisibility(View.VISIBLE);

                            // The division is done in long before the cast. For example, a temp file of
                            // 300000 bytes with fileSize 600000 gives 50.
                            int percent = (int) (tempFile.length() * 100 / message.fileSize);
                            progressRing.setProgress(percent);

                            playButton.setVisibility(View.INVISIBLE);
                        }else{
                            //set unknown progress;
                            loadingBar.setVisibility(View.VISIBLE);
                            progressRing.setVisibility(View.GONE);
                            cancelDownloadButton.setVisibility(View.GONE);
                            playButton.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 2: //download Complete
                        // Recording 2 in the message lets setupMessage show the play button
                        // directly the next time this row is bound.
                        message.downloadState = 2;
                        downloadButton.setVisibility(View.GONE);
                        cancelDownloadButton.setVisibility(View.GONE);
                        progressRing.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        break;
                    case 3: //off or offline
                        // Offline or stopped: the download button comes back so the user can try
                        // again.
                        message.downloadState = 3;
                        progressRing.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        cancelDownloadButton.setVisibility(View.GONE);
                        downloadButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.INVISIBLE);
                        break;
                }


                // Run the next loop
                if(state == 1){
                    pollHandler.postDelayed(chatDownloadPoller, 2000);
                }
            }
        };
        pollHandler = new Handler();
        pollHandler.post(chatDownloadPoller);
    }

    /**
     * Shows the ring and cancel button at once and polls the stored file-download state. The first
     * poll is posted rather than run directly, so on a looper thread it runs after this method
     * returns, by which time fileExtension below has been set.
     */
    public void startFileDownloadPolling(){
        downloadButton.setVisibility(View.GONE);
        seekBar.setEnabled(false);
        loadingBar.setVisibility(View.GONE);
        progressRing.setVisibility(View.VISIBLE);
        cancelDownloadButton.setVisibility(View.VISIBLE);
        progressRing.setMax(100);

        fileDownloadPoller = new Runnable() {
            @Override
            public void run() {

                int state = 3;

                if(connection.isNetworkConnected()){
                    // Default state 3 again applies when there is no network.
                    state = new LocalDataStore(context).getFileDownloadState(messageId);
                }

                switch (state){
                    case 1: //still downloading
                        // For messageId 42 and extension ".mp3" the temp file is the files
                        // directory plus "/LK/", the folderId, and "/42temp.mp3".
                        String tempFilePath = context.getFilesDir() + "/LK/" + folderId + "/" + messageId + "temp" + fileExtension;
                        File tempFile = new File(tempFilePath);

                        if(fileSize != 0) {
                            loadingBar.setVisibility(View.GONE);
                            progressRing.setVisibility(View.VISIBLE);

                            // fileSize is an int here but tempFile.length() is a long, so the
                            // arithmetic runs in long.
                            int percent = (int) (tempFile.length() * 100 / fileSize);
                            progressRing.setProgress(percent);

                        }else{
                            //set unknown progress;
                            loadingBar.setVisibility(View.VISIBLE);
                            progressRing.setVisibility(View.GONE);
                        }
                        break;
                    case 2: //download Complete
                        progressRing.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        cancelDownloadButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        infoButton.setTextColor(0xFF99CC00);

                        // The finished file keeps the extension without "temp", for example
                        // ".../42.mp3", and the next play tap loads it because it differs from
                        // currentPath.
                        filePath = context.getFilesDir() + "/LK/" + folderId + "/" + messageId + fileExtension; //setting filepath
                        break;
                    case 3: //off or offline
                        progressRing.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        cancelDownloadButton.setVisibility(View.GONE);
                        downloadButton.setVisibility(View.VISIBLE);

                        // Restores the size label under the download button.
                        infoText.setText(getReadableFileSize());
                        break;
                }


                // Run the next loop
                if(state == 1){
                    pollHandler.postDelayed(fileDownloadPoller, 2000);
                }
            }
        };
        pollHandler = new Handler();
        pollHandler.post(fileDownloadPoller);

        //getting extension
        for(int pos = 1; pos <= fileName.length(); pos++){
            if(Character.toString(fileName.charAt(fileName.length() - pos)).equals(".")){
                fileExtension = fileName.substring(fileName.length() - pos);
                break;
            }
        }
    }

    /**
     * Restores a chat row: saves the offset and play flag, binds the message, sets the buttons for
     * playing or paused, then queues startPlayback on the filePath given to the chat constructor.
     */
    public void playMessage(int msecsToPlay, boolean shouldAutoPlay, ChatMessage message){

        seekPosition = msecsToPlay;
        autoPlay = shouldAutoPlay;

        // Read here so the label can be set before setupMessage, which reads the same value again.
        duration = message.duration;

        if (duration != 0) {
            infoText.setText(formatTime((int) duration));
        }

        setupMessage(message);

        //change UI according to flag
        if(autoPlay){
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            audioVisualizerView.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.INVISIBLE);
            seekText.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        }else{
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
        }

        // Posting defers preparation until the current work on this thread finishes; startPlayback
        // then releases any other row's player.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                startPlayback(filePath, view);
            }
        });
    }

    /**
     * outgoing 1 means an upload row; any other value means a download row. Button labels
     * include the size text, for example "{fa-download} 2 Mb".
     */
    public void setupMessage(final ChatMessage message){
        // Stores the message for the pollers, the cancel handlers and focus handling, then hides
        // every transfer control so each state below only turns on what it needs.
        this.message = message;

        downloadButton.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
        cancelUploadButton.setVisibility(View.GONE);
        progressRing.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        // Copied so getReadableFileSize and the button labels describe this message.
        this.fileSize = message.fileSize;

        playButton.setVisibility(View.INVISIBLE);
        seekBar.setEnabled(false);
        // Needed by onPrepared to request audio focus.
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        duration = this.message.duration;

        if(duration != 0){
            infoText.setText(formatTime((int) duration));
        }


        // The text uses the icon-token syntax of the IconTextView; with a 2 MB file it reads
        // "{fa-download} 2 Mb".
        downloadButton.setText("{fa-download} " + getReadableFileSize());
        uploadButton.setText("{fa-upload} " + getReadableFileSize());

        // Final so the upload click listener can use it.
        final MediaManager mediaManager = new MediaManager(this.context);
        if(message.outgoing == 1){
            //upload

            switch (message.uploadState){

                // Upload state 0 means nothing has been sent yet, so only the upload button shows.
                case 0:
                    //off or offline state means un-uploaded state

                    uploadButton.setVisibility(View.VISIBLE);
                    cancelUploadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.INVISIBLE);
                    break;

                case 1:
                    //upload In progress
                    int state = new LocalDataStore(context).getUploadState(message.dbId);

                    if(state == 1 && LKApp.containsItem(self.message.transferKey)){
                        //no need to start again because active upload exists
                        startUploadPolling();
                    }else if(state == 1){
                        //still uploading but activity reloaded.

                        uploadButton.setVisibility(View.GONE);
                        cancelUploadButton.setVisibility(View.VISIBLE);
                        progressRing.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);

                        playButton.setVisibility(View.INVISIBLE);
                    }
                    break;

                // A completed upload only needs the play button.
                case 2:
                    //completed

                    uploadButton.setVisibility(View.GONE);
                    cancelUploadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);

                    break;

                // A failed upload offers the upload button again.
                case 3:
                    //failed.

                    uploadButton.setVisibility(View.VISIBLE);
                    progressRing.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    cancelUploadButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.INVISIBLE);

                    break;
            }

            // Shows the indeterminate bar straight away and passes the message and this player to
            // MediaManager.updateAudioView.
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingBar.setVisibility(View.VISIBLE);
                    uploadButton.setVisibility(View.GONE);

                    mediaManager.updateAudioView(message, self);
                }
            });

            cancelUploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The transfer is found by transferKey in LKApp; cancelRequests with true also
                    // interrupts requests already running that belong to this context.
                    AsyncHttpClient client = (AsyncHttpClient) LKApp.getItemValue(AudioPlayer2.this.message.transferKey);
                    if(client != null){
                        client.cancelRequests(context, true);
                    }
                    cancelUploadButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);
                    progressRing.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);

                    // The play button is removed from the layout entirely after cancelling an
                    // upload.
                    playButton.setVisibility(View.GONE);
                }
            });

        }else{
            //download
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MediaManager mediaManager = new MediaManager(context);

                    // The download starts only when connection.ensureNetwork() returns true;
                    // otherwise the controls are left unchanged.
                    if(connection.ensureNetwork()){
                        downloadButton.setVisibility(View.GONE);
                        seekBar.setEnabled(false);

                        // MediaManager receives this player and the current message, and its
                        // return value is kept in activeTransfer.
                        activeTransfer = mediaManager.startAudioDownload(false, self, AudioPlayer2.this.message);
                    }
                }
            });

            cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The running download is looked up by transferKey and its onRefresh is
                    // called; the controls then return to the not-downloaded look whether or not a
                    // task was found.
                    MediaManager.ImageDownloadTask mediaDownload = (MediaManager.ImageDownloadTask) LKApp.getItemValue(AudioPlayer2.this.message.transferKey);
                    if(mediaDownload != null){
                        mediaDownload.onRefresh();
                    }

                    cancelDownloadButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    progressRing.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);

                    playButton.setVisibility(View.INVISIBLE);
                    seekBar.setEnabled(false);
                }
            });

            // Bound from the message's stored download state; 0 and 3 both offer the download
            // button.
            switch (message.downloadState){

                case 0:
                    //off or offline state means un-downloaded state

                    downloadButton.setVisibility(View.VISIBLE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.INVISIBLE);
                    break;

                case 1:
                    //download In progress
                    int state = new LocalDataStore(context).getDownloadState(message.dbId);

                    // Unlike the upload branch, stored states 0 and 1 both count as still
                    // downloading here.
                    if(state <= 1 && LKApp.containsItem(self.message.transferKey)){
                        //no need to start again because active download exists
                        startChatDownloadPolling();
                    }else if(state <= 1){
                        //still downloading but activity reloaded.

                        downloadButton.setVisibility(View.GONE);
                        cancelDownloadButton.setVisibility(View.VISIBLE);
                        progressRing.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                        playButton.setVisibility(View.INVISIBLE);
                    }
                    break;

                // A completed download shows only the play button.
                case 2:
                    //completed

                    downloadButton.setVisibility(View.GONE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);

                    break;

                case 3:
                    //failed.

                    downloadButton.setVisibility(View.VISIBLE);
                    cancelDownloadButton.setVisibility(View.GONE);
                    progressRing.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.INVISIBLE);

                    break;
            }
        }

        //set play, pause and seek bar controls
        setupPlaybackListeners();

        // Returning false leaves the long press unconsumed, so the row itself can still react to
        // it.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    /**
     * File-row counterpart of playMessage: playState 1 means start playing at once, and
     * fileAvailable chooses between local and remote setup before playback is queued.
     */
    public void playFile(boolean fileAvailable, int msecsToPlay, int playState){

        seekPosition = msecsToPlay;
        // Any playState other than 1 leaves the row paused at msecsToPlay after preparation.
        autoPlay = playState == 1;

        if(fileAvailable){
            setupLocalFile();
        }else{
            setupRemoteFile();
        }

        //change UI according to flag
        if(autoPlay){
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            audioVisualizerView.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.INVISIBLE);
            seekText.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        }else{
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
        }

        // Queued like in playMessage; with an empty filePath setDataSource throws and
        // startPlayback returns false.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                startPlayback(filePath, view);
            }
        });
    }

    /**
     * Created once each time preparation finishes; updateProgress posts it every 50 ms while
     * playing, and the loop ends by itself when playback stops because nothing posts it again.
     */
    public void createProgressTicker(){
        progressTicker = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

    }

    /**
     * Moves the seek bar and position text to the current position and, while playing, makes sure
     * the playing controls show. If the shared player is already released, the call throws and the
     * catch ends the loop quietly.
     */
    public void updateProgress() {

        try {
            if (seekBar != null) {

                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                seekText.setText(formatTime(mediaPlayer.getCurrentPosition()));

                if (mediaPlayer.isPlaying()) {
                    if (audioVisualizerView.getVisibility() != View.VISIBLE) {
                        audioVisualizerView.setVisibility(View.VISIBLE);
                        infoButton.setVisibility(View.INVISIBLE);
                    }

                    if (seekText.getVisibility() != View.VISIBLE) {
                        seekText.setVisibility(View.VISIBLE);
                    }

                    if (seekText.getVisibility() != View.VISIBLE) {
                        seekText.setVisibility(View.VISIBLE);
                    }

                    if (pauseButton.getVisibility() != View.VISIBLE) {
                        playButton.setVisibility(View.INVISIBLE);
                        pauseButton.setVisibility(View.VISIBLE);
                    }

                    // 50 ms gives about 20 updates per second; a pause ends the loop and the play
                    // handler restarts it with a direct call.
                    uiHandler.postDelayed(progressTicker, 50);
                }
            }
        } catch (Exception ex) {
            //do nothing
        }
    }

    /**
     * Tears down the shared player whichever row started it: focus and visualizers are released
     * for both this instance and currentPlayer, listeners are cleared so late callbacks cannot
     * reach a stale row, and the static state is reset so the next play prepares from scratch.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                // The view is reset only when audio was playing; a paused row keeps its look here,
                // and setCurrentView resets it separately.
                resetCurrentView();
            }

            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
            if (currentPlayer != null && currentPlayer.audioManager != null) {
                currentPlayer.audioManager.abandonAudioFocus(currentPlayer);
            }

            try {
                if (visualizer != null) {
                    visualizer.setEnabled(false);
                    visualizer.release();
                    visualizer = null;
                }

                // currentPlayer may be another row whose visualizer is still attached to this same
                // audio session.
                if (currentPlayer.visualizer != null) {
                    currentPlayer.visualizer.setEnabled(false);
                    currentPlayer.visualizer.release();
                    currentPlayer.visualizer = null;
                }
            } catch (Exception ex) {
                //do nothing
            }

            // stop is valid from both the started and the paused state, which are the states a
            // prepared player can be in here.
            mediaPlayer.stop();
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.release();

            mediaPlayer = null;
            currentPath = "";
            currentPlayer = null;

        }
    }

    /**
     * File-row transfer buttons: the download is handed to MediaManager with the row's controls so
     * it can update them, and the running task is found by the messageId string when cancelling.
     */
    public void setupDownloadListeners(){
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager mediaManager = new MediaManager(context);

                if(connection.ensureNetwork()){
                    cancelDownloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    seekBar.setEnabled(false);

                    // Passing the row's widgets and this player lets the download task show
                    // progress and completion on this row.
                    activeTransfer = mediaManager.startImageDownloadTask(fileName, folderId, messageId, false, playButton, progressRing, cancelDownloadButton, loadingBar, downloadButton, self);
                }
            }
        });

        cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same registry key that setupRemoteFile checks to decide whether to resume
                // polling.
                AsyncTask mediaDownload = (AsyncTask) LKApp.getItemValue(Long.toString(messageId));
                if(mediaDownload != null){
                    ((MediaManager.ImageDownloadTask) mediaDownload).onRefresh();
                }

                cancelDownloadButton.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
                progressRing.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);

                seekBar.setEnabled(false);
            }
        });


    }

    /**
     * The play tap has three cases: another source or none loaded starts a new playback, the same
     * source still preparing only sets autoPlay, and the same source prepared resumes it and
     * restarts the progress loop.
     */
    public void setupPlaybackListeners(){
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!filePath.equals(currentPath)){
                    //this is not the current file or no file is in play
                    if (!startPlayback(filePath, view)) {
                        return;
                    }
                    seekBar.setEnabled(true);

                } else if (!playerPrepared) {
                    // Has an effect only when a saved offset is pending, since onPrepared starts
                    // playback anyway when there is none.
                    autoPlay = true;
                } else {
                    if (visualizer != null) {
                        visualizer.setEnabled(true);
                    }
                    mediaPlayer.start();
                    updateProgress();
                }

                // The playing look is applied at once, even while preparation is still running.
                audioVisualizerView.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.INVISIBLE);
                seekText.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.INVISIBLE);

                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);

            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only acts while audio is playing; the visualizer is disabled rather than
                // released so resuming can enable it again.
                if (mediaPlayer.isPlaying()) {

                    mediaPlayer.pause();

                    if(visualizer != null){
                        visualizer.setEnabled(false);
                    }

                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                    audioVisualizerView.setVisibility(View.INVISIBLE);
                    infoButton.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeks only when the thumb is let go, not while dragging; progress is in milliseconds
            // because onPrepared set the bar's max to the length.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //set media player progress
                mediaPlayer.seekTo(seekBar.getProgress());
                seekText.setText(formatTime(seekBar.getProgress()));
            }
        });
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //pause
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    // Updates currentView, the row tied to the shared player, rather than this
                    // instance's view.
                    showPausedState();
                    pausedByFocusLoss = true;
                }

                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback

                if (mediaPlayer == null) {

                    // The player was released by a permanent loss, so playback is prepared again
                    // from the saved path and view; without a saved offset it starts from the
                    // beginning.
                    if (stoppedByFocusLoss) {
                        startPlayback(this.filePath, this.view);
                        seekBar.setEnabled(true);
                        stoppedByFocusLoss = false;
                    }
                } else if (!mediaPlayer.isPlaying() && pausedByFocusLoss) {

                    // Resumes where the transient loss paused it and restarts the progress loop,
                    // which ended when playback stopped.
                    mediaPlayer.start();
                    updateProgress();
                    audioVisualizerView.setVisibility(View.VISIBLE);
                    infoButton.setVisibility(View.INVISIBLE);
                    infoText.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);

                    pausedByFocusLoss = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time. Stop playback and release media player

                if (message == null) {
                    if (mediaPlayer.isPlaying()) {

                        // Stopped before the view reset; releasePlayer then finds the player not
                        // playing and skips its own reset.
                        mediaPlayer.stop();
                    }


                    if (currentView != null) {
                        resetCurrentView();
                    }

                    releasePlayer();

                    stoppedByFocusLoss = true;
                }
                break;
        }
    }
}
