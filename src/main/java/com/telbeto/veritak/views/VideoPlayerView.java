/*
 * Drives one video card or full-window player: it finds the card's widgets, shows a preview frame
 * or download controls, tracks download progress, and plays the local file on a SurfaceView. All
 * instances share one static MediaPlayer, and the statics currentPath, lastView, playingView and
 * topView record which card and instance currently own it. restoreState registers the instance as
 * a surface callback, so surfaceCreated calls play; play builds a fresh player through attachView
 * and switchView, which stop the previous owner first, then prepares asynchronously and starts in
 * onPrepared once audio focus is granted. Download progress is polled every two seconds from
 * LocalDataStore, and losing audio focus releases the player while remembering the position and
 * path for a later resume.
 */
package com.telbeto.veritak.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.VideoFullWindowActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.utils.MediaManager;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;

/**
 * Listens for audio focus changes and surface lifecycle events, so the instance itself is handed
 * to AudioManager and to the SurfaceHolder.
 */
public class VideoPlayerView implements AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback{

    /**
     * initLayout builds a layout only when loadaction equals 2.
     */
    public int viewType,
                loadaction;
    /**
     * An empty mediaPath is what initLayout treats as "not downloaded yet"; it holds the full
     * local path once known.
     */
    public String mediaPath = "";
    public boolean vpIsHDImage = false;
    /**
     * Taken from the app singleton at construction; hasStoredSession gates both the local
     * download-state lookup and the remote preview fetch.
     */
    public DeviceRegistrationRequest session = LKApp.instance.session;
    /**
     * portrait is set to videoWidth >= videoHeight whenever a preview is decoded; isFullWindow is
     * set by restoreState and decides what the load and expand buttons do; startPlaying decides
     * whether a resumed seek also starts playback; pausedByFocusLost marks a stop caused by audio
     * focus loss.
     */
    public boolean portrait = true,
                   isFullWindow = false,
                   startPlaying = false,
                   pausedByFocusLost = false;
    public ImageView thumbImage;
    /**
     * A single player for every instance; attachView replaces it, and stopPlayback releases it and
     * sets it back to null.
     */
    public static MediaPlayer player;
    public View thumbBackground,
                loadRing,
                downloadCenter;
    public IconTextView loadButton,
                        downloadButton,
                        expandButton,
                        collapseButton;
    public Button cancelButton;
    public ProgressBar initialProgress;
    public LKDonutProgress donutProgress;
    public SurfaceView videoView;
    public View mediaControls, expandCollapse;
    public SeekBar seekBar;
    public TextView playingDuration,
                    totalDuration;
    public Button playButton,
                    pauseButton;
    public Context context;
    public View rootView;
    Bitmap previewBitmap;
    public SurfaceHolder surfaceHolder;
    /**
     * Taken from the preview bitmap's size, not from the decoded video, and used as divisors in
     * every scaling calculation.
     */
    public int videoHeight, videoWidth;
    /**
     * Remote media location; the remote preview is fetched from this value plus "pv", and
     * startDownload parses the extension from it.
     */
    public String mediaUrl;//the media file url
    /**
     * Includes the leading dot and is set only by startDownload, so download paths built by the
     * watcher depend on that call.
     */
    String extension;
    public AsyncTask downloadTask;
    /**
     * Cleared to an empty string by stopPlayback and when play fails.
     */
    public static String currentPath;//the path currently playing
    public static View lastView;//the last view that play was clicked on
    /**
     * knownDuration is zero when the duration is unknown, which makes onPrepared store the
     * player's duration.
     */
    public long knownDuration = 0, channelId;
    public long kastId;
    public AudioManager audioManager;
    /**
     * Playback position in milliseconds to resume from; onPrepared consumes it once and resets it
     * to zero, and audio focus loss overwrites it.
     */
    public int seekPosition = 0;
    /**
     * Polls the stored download state for kastId and updates the widgets: 0 changes nothing, 1
     * shows progress, 2 switches to the load button with the final path, 3 offers the download
     * button.
     */
    private Runnable downloadWatcher = new Runnable() {
        @Override
        public void run() {
          String path;
          // Without a stored session the state is never read and the card is treated as not
          // downloaded.
          int rs = 3;
          if(session.hasStoredSession()){
             rs = new LocalDataStore(context).getMediaDownloading(kastId);
          }
          switch(rs){
            case  0:
                     break;
            case  1://downloading
                     // Partial file path, e.g. channelId 7, kastId 42 and extension ".mp4" give
                     // filesDir/LK/7/42temp.mp4.
                     path = context.getFilesDir()+"/LK/"+channelId+"/"+kastId+"temp"+extension;
                     File tempFile = new File(path);
                     // A zero fileSize means the total is unknown, so the indeterminate bar
                     // replaces the percentage ring.
                     if(fileSize!=0){
                         initialProgress.setVisibility(View.GONE);
                         donutProgress.setVisibility(View.VISIBLE);
                         // Computed in long arithmetic; e.g. 2,500,000 of 10,000,000 bytes gives
                         // 250,000,000 / 10,000,000 = 25 percent.
                         int percent = (int) ((tempFile.length() * 100L)/fileSize);
                         donutProgress.setProgress(percent);
                         // Retried on every tick so the preview appears as soon as its file is
                         // written.
                         loadPreview((context.getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png"));
                     }else{
                        initialProgress.setVisibility(View.VISIBLE);
                        donutProgress.setVisibility(View.GONE);
                     }  break;

            case  2://downloaded
                     donutProgress.setVisibility(View.GONE);
                     initialProgress.setVisibility(View.GONE);
                     cancelButton.setVisibility(View.GONE);
                     loadRing.setVisibility(View.VISIBLE);
                     loadButton.setVisibility(View.VISIBLE);
                     // Pointing mediaPath at the finished file lets the load button play it.
                     mediaPath = context.getFilesDir() + "/LK/" + channelId + "/" + kastId + extension;
                     loadPreview((context.getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png"));
                     break;

            case  3://not downloaded and not downloading
                     donutProgress.setVisibility(View.GONE);
                     initialProgress.setVisibility(View.GONE);
                     cancelButton.setVisibility(View.GONE);
                     downloadButton.setText("{fa-download} " + sizeLabel());
                     downloadButton.setVisibility(View.VISIBLE);
                     break;

          }
           //keep waiting
          if (rs == 1) {
              downloadHandler.postDelayed(downloadWatcher, 2000);
          }
        }
    };

    /**
     * Created in startDownload; the watcher reposts itself here, so it cannot run before that
     * call.
     */
    Handler downloadHandler;


    /**
     * thumpURLName becomes mediaUrl, fileSize is in bytes and durationSecs seeds knownDuration;
     * localName must be non-null, and an empty one leaves mediaPath empty.
     */
    public VideoPlayerView(Context ctx, View rootView, int type, int loadAction, String thumpURLName, long channelId, long kastId_, String localName, int fileSize, long durationSecs) {

        context = ctx;
        this.rootView = rootView;
        viewType = type;
        loadaction = loadAction;
        mediaUrl = thumpURLName;
        this.channelId = channelId;
        kastId = kastId_;
        knownDuration = durationSecs;
        this.fileSize = fileSize;
        if(!localName.isEmpty()){
           mediaPath = context.getFilesDir() + "/LK/" + channelId + "/" + localName;
        }
        //get all the required views
        thumbImage = (ImageView) rootView.findViewById(R.id.vp_thumpimage);
        thumbBackground = rootView.findViewById(R.id.vp_thumpimagebg);
        loadRing = rootView.findViewById(R.id.vp_loadbtnring_thump);
        loadButton = (IconTextView) rootView.findViewById(R.id.vp_loadbtn_thump);
        downloadCenter = rootView.findViewById(R.id.vp_downloadcenterctr);
        downloadButton = (IconTextView) rootView.findViewById(R.id.vp_download);
        cancelButton = (Button) rootView.findViewById(R.id.vp_canceldownload);
        initialProgress = (ProgressBar) rootView.findViewById(R.id.vp_initialpbar);
        donutProgress = (LKDonutProgress) rootView.findViewById(R.id.vp_donut_progress);
        videoView = (SurfaceView) rootView.findViewById(R.id.vp_videoview);
        mediaControls = rootView.findViewById(R.id.vp_mediacontrol);
        seekBar = (SeekBar) rootView.findViewById(R.id.vp_seekbar);
        playingDuration = (TextView) rootView.findViewById(R.id.vp_playingduration);
        totalDuration = (TextView) rootView.findViewById(R.id.vp_totalduration);
        playButton = (Button) rootView.findViewById(R.id.vp_play);
        pauseButton = (Button) rootView.findViewById(R.id.vp_pause);
        expandButton = (IconTextView) rootView.findViewById(R.id.vp_expander);
        collapseButton = (IconTextView) rootView.findViewById(R.id.vp_collapaser);
        expandCollapse = rootView.findViewById(R.id.vp_expandcollapase);
        //------
        iconTypeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
       //------
        loadButton.setTypeface(iconTypeface);
        downloadButton.setTypeface(iconTypeface);
        cancelButton.setTypeface(iconTypeface);
        playButton.setTypeface(iconTypeface);
        pauseButton.setTypeface(iconTypeface);
        expandButton.setTypeface(iconTypeface);
        collapseButton.setTypeface(iconTypeface);
        //------
        if(durationSecs!=0){
           totalDuration.setText(formatTime((int) durationSecs));
        }

        // topView always refers to the most recently constructed instance.
        topView = this;

    }

    /**
     * Builds a player for an already known file path; channelId and kastId stay zero, which makes
     * restoreState extract the frame from the file instead of reading a stored preview.
     */
    public VideoPlayerView(Context ctx, View rootView, String preppedMediaPath, int fileSize) {
        context = ctx;
        this.rootView = rootView;
        this.fileSize = fileSize;
        mediaPath = preppedMediaPath;
        //get all the required views
        thumbImage = (ImageView) rootView.findViewById(R.id.vp_thumpimage);
        thumbBackground = rootView.findViewById(R.id.vp_thumpimagebg);
        loadRing = rootView.findViewById(R.id.vp_loadbtnring_thump);
        loadButton = (IconTextView) rootView.findViewById(R.id.vp_loadbtn_thump);
        downloadCenter = rootView.findViewById(R.id.vp_downloadcenterctr);
        downloadButton = (IconTextView) rootView.findViewById(R.id.vp_download);
        cancelButton = (Button) rootView.findViewById(R.id.vp_canceldownload);
        initialProgress = (ProgressBar) rootView.findViewById(R.id.vp_initialpbar);
        donutProgress = (LKDonutProgress) rootView.findViewById(R.id.vp_donut_progress);
        videoView = (SurfaceView) rootView.findViewById(R.id.vp_videoview);
        mediaControls = rootView.findViewById(R.id.vp_mediacontrol);
        seekBar = (SeekBar) rootView.findViewById(R.id.vp_seekbar);
        playingDuration = (TextView) rootView.findViewById(R.id.vp_playingduration);
        totalDuration = (TextView) rootView.findViewById(R.id.vp_totalduration);
        playButton = (Button) rootView.findViewById(R.id.vp_play);
        pauseButton = (Button) rootView.findViewById(R.id.vp_pause);
        expandButton = (IconTextView) rootView.findViewById(R.id.vp_expander);
        collapseButton = (IconTextView) rootView.findViewById(R.id.vp_collapaser);
        expandCollapse = rootView.findViewById(R.id.vp_expandcollapase);
        //------
        iconTypeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
       //------
        loadButton.setTypeface(iconTypeface);
        downloadButton.setTypeface(iconTypeface);
        cancelButton.setTypeface(iconTypeface);
        playButton.setTypeface(iconTypeface);
        pauseButton.setTypeface(iconTypeface);
        expandButton.setTypeface(iconTypeface);
        collapseButton.setTypeface(iconTypeface);
        //------

        topView = this;

    }

    /*
     * Reset the last view to its original state
     */
    public static void resetCurrentView() {
        if(lastView!=null){

          ((Button) lastView.findViewById(R.id.vp_play)).setVisibility(View.VISIBLE);
          ((Button) lastView.findViewById(R.id.vp_pause)).setVisibility(View.INVISIBLE);
          ((SurfaceView) lastView.findViewById(R.id.vp_videoview)).setVisibility(View.GONE);
          ((ImageView) lastView.findViewById(R.id.vp_thumpimage)).setVisibility(View.VISIBLE);
          (lastView.findViewById(R.id.vp_thumpimagebg)).setVisibility(View.VISIBLE);
          ((IconTextView) lastView.findViewById(R.id.vp_loadbtn_thump)).setVisibility(View.VISIBLE);
          (lastView.findViewById(R.id.vp_loadbtnring_thump)).setVisibility(View.VISIBLE);
          ((SeekBar) lastView.findViewById(R.id.vp_seekbar)).setProgress(0);
          ((SeekBar) lastView.findViewById(R.id.vp_seekbar)).setEnabled(false);

        }

    }

    /*
     * format the time in millis to hours, minutes and seconds
     */
    public String formatTime(int millis) {
        String output, rs;

        int seconds = millis / 1000;
        if (seconds > 59) {
            int minutes = seconds / 60;
            if (minutes > 59) {
                int hours = minutes / 60;
                minutes = minutes % 60;
                rs = (minutes > 9) ? "" + minutes : "0" + minutes;
                output = hours + ":" + rs;
            } else {
                seconds = seconds % 60;
                rs = (seconds > 9) ? "" + seconds : "0" + seconds;
                output = minutes + ":" + rs;
            }
        } else {
            rs = (seconds > 9) ? "" + seconds : "0" + seconds;
            output = "00:" + rs;
        }
        return output;

    }

    // restore the playback state and show the video surface
    public void restoreState(int seekTo_, int _isplaying, long channelId, long kastId_) {
         
         kastId = kastId_;
         this.channelId = channelId;
         seekPosition = seekTo_;
         setListeners();

         isFullWindow = true;
         startPlaying = _isplaying==1;
         // A zero kastId means the file is not tied to a stored item, so its first frame is
         // extracted directly.
         if(kastId == 0){
           loadThumbnail(mediaPath);
         }else{
           String s = context.getFilesDir() + "/LK/" + this.channelId + "/" + kastId + "pv.png";
           loadPreview(s);
         }
          //config the bg
          thumbImage.setVisibility(View.GONE);
          thumbBackground.setVisibility(View.GONE);
          loadButton.setVisibility(View.GONE);
          loadRing.setVisibility(View.GONE);

          // Must be set before onPrepared requests audio focus through it.
          audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

          // config media view size
          int orientation = context.getResources().getConfiguration().orientation;
          // Three cases: the portrait flag matching a portrait device uses adjustLayout, a
          // non-portrait frame on a landscape device is scaled to the whole screen, and anything
          // else fills the parent.
          if( orientation == Configuration.ORIENTATION_PORTRAIT && portrait){
             adjustLayout();

          }else if(orientation == Configuration.ORIENTATION_LANDSCAPE && !portrait){
              // scale the video to fit the whole screen
              DisplayMetrics dm = context.getResources().getDisplayMetrics();
              float screenWidth = dm.widthPixels, screenHeight, widthScale, heightScale, scale;
              screenHeight = dm.heightPixels;
              // The smaller scale keeps the whole frame on screen, e.g. a 1920x1080 screen and a
              // 480x360 frame give widthScale 4 and heightScale 3, so scale 3 and a 1440x1080
              // surface.
              widthScale = screenWidth/videoWidth;
              heightScale = screenHeight/videoHeight;
              scale = heightScale>widthScale?widthScale:heightScale;

              videoView.getLayoutParams().height =  (int) (videoHeight*scale);
              videoView.getLayoutParams().width =   (int) (videoWidth*scale);

              // -2 is WRAP_CONTENT and -1 below is MATCH_PARENT in Android layout params.
              thumbImage.getLayoutParams().width = -2;
              thumbBackground.getLayoutParams().width = -2;
              thumbImage.getLayoutParams().height = (int) screenHeight;
              thumbBackground.getLayoutParams().height = (int) screenHeight;


          }else{
              videoView.getLayoutParams().width = -1;
              videoView.getLayoutParams().height = -1;
           }
          ((android.support.v7.app.AppCompatActivity) context).getWindow().setFormat(PixelFormat.UNKNOWN);
          surfaceHolder = videoView.getHolder();
          surfaceHolder.setKeepScreenOn(true);
          // Lets the surface size follow the layout params set just above.
          surfaceHolder.setSizeFromLayout();
          // From here surfaceCreated will call play, until stopPlayback removes the callback.
          surfaceHolder.addCallback(self);
          videoView.setVisibility(View.VISIBLE);
          seekBar.setEnabled(true);
          // The buttons show the intended state before the asynchronous prepare completes.
          if(startPlaying){
             this.playButton.setVisibility(View.INVISIBLE);
             this.pauseButton.setVisibility(View.VISIBLE);
          }else{
             this.playButton.setVisibility(View.VISIBLE);
             this.pauseButton.setVisibility(View.INVISIBLE);
          }
    }

    /*
     * prepare and attach the view to the MediaPlayer
     * NB- this fxn does not do any data source assignment, start, pause etc 
     */
    public void attachView(View currentView) {

        //if a player already exists, release it
        switchView(currentView);

        player = new MediaPlayer();

        //associate view to media player
        player.setDisplay(this.surfaceHolder);

        player.setScreenOnWhilePlaying(true);


    }

    /*
     * Load the first frame of a video as thumbnail
     */
    public boolean loadThumbnail(String path) {
        boolean is_loaded = false;
        File file = new File(path);
        //display the first frame of the video as an image

        try {
            if (file.exists()) {

                //form the preview
                previewBitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

                videoHeight = previewBitmap.getHeight();
                videoWidth = previewBitmap.getWidth();
                portrait = videoWidth >= videoHeight ? true : false;

                thumbImage.setImageBitmap(previewBitmap);


                is_loaded = true;

            }
        } catch (Exception e) {
        }

        return is_loaded;
    }

    /**
     * Returns true once the data source is set and preparation has begun; the real start happens
     * later in onPrepared. On any exception the player is released and the card offers play again.
     */
    public boolean play(String path, View rootView) {

        boolean started = false;

        try {

            //record the path now playing
            VideoPlayerView.currentPath = path;

            //place on current player view the correct view
            this.attachView(rootView);

            // Lets switchView, the load button and stopPlayback calls reach the instance that owns
            // the player.
            playingView = this;

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {

                    // init seek bar
                    VideoPlayerView.this.seekBar.setEnabled(true);
                    // The seek bar runs in milliseconds, matching getCurrentPosition and seekTo.
                    VideoPlayerView.this.seekBar.setMax(player.getDuration());

                    // request audio focus for playback
                    int result = VideoPlayerView.this.audioManager.requestAudioFocus(VideoPlayerView.this.self,
                            // use the music stream
                            AudioManager.STREAM_MUSIC,
                            // request permanent focus
                            AudioManager.AUDIOFOCUS_GAIN);

                    // If focus is denied nothing starts and the progress loop is not begun.
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // A pending resume position is applied once and cleared; after such a seek
                        // playback starts only when startPlaying is set, while a fresh load always
                        // starts.
                        if (VideoPlayerView.this.seekPosition > 0) {
                            player.seekTo(VideoPlayerView.this.seekPosition);
                            VideoPlayerView.this.seekPosition = 0;
                            if (VideoPlayerView.this.startPlaying) {
                                player.start();
                            }
                        } else {
                            player.start();
                        }
                        // The updater must exist before updateProgress posts it.
                        VideoPlayerView.this.createProgressUpdater();
                        VideoPlayerView.this.updateProgress();
                    }

                    VideoPlayerView.this.totalDuration.setText(VideoPlayerView.this.formatTime(player.getDuration()));

                    // store the duration if it was not known yet
                    if (VideoPlayerView.this.kastId != 0 && VideoPlayerView.this.knownDuration == 0) {
                        LocalDataStore ls = new LocalDataStore(VideoPlayerView.this.context);
                        //add duration
                        ls.setMediaDuration(VideoPlayerView.this.kastId, player.getDuration());

                    }

                }
            });

            player.setDataSource(path);
            // Preparation runs in the background; the listener set above fires when it finishes.
            player.prepareAsync();

            //keep the CPU awake during playback
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A normal end rewinds to zero and shows play; an end reported after a
                    // focus-loss pause stops and releases the player.
                    if (!VideoPlayerView.this.pausedByFocusLost) {

                        VideoPlayerView.this.playButton.setVisibility(View.VISIBLE);
                        VideoPlayerView.this.pauseButton.setVisibility(View.INVISIBLE);
                        player.seekTo(0);
                        VideoPlayerView.this.seekBar.setProgress(0);
                        VideoPlayerView.this.playingDuration.setText("00:00");

                    } else {
                        VideoPlayerView.this.stopPlayback();
                    }


                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false tells MediaPlayer the error was not handled, so it then
                    // calls the completion listener.
                    return false;
                }

            });

            started = true;

        } catch (Exception e) {
            e.getMessage();
            // the player was left idle: it is dropped, so the next tap loads afresh
            if (player != null) {
                player.release();
                player = null;
            }
            VideoPlayerView.currentPath = "";
            // nothing will play, so the card offers the play button again
            this.playButton.setVisibility(View.VISIBLE);
            this.pauseButton.setVisibility(View.INVISIBLE);
        }

        return started;

    }

    public Typeface iconTypeface;
    /**
     * fileSize is in bytes; zero means unknown.
     */
    public int fileSize;
    boolean controlsShown = false;
    /**
     * Timestamp of the last play, pause, seek or tap; zero while the controls are hidden.
     */
    long lastInteraction = 0;
    public static VideoPlayerView topView,
                                  playingView;


    /**
     * Integer division truncates: 5,242,880 bytes gives 5120 Kb then "5 Mb"; 1,572,864 gives 1536
     * Kb then "1 Mb"; 500,000 gives "488 Kb"; exactly 1024 falls to the else branch and gives "1
     * Kb"; zero gives "unknown".
     */
    public String sizeLabel() {
        String label;

        //calc the file size
        if (fileSize > 1024) {
            int s = fileSize / 1024;// in kbytes
            if (s >= 1024) {
                s = s / 1024;//in mbytes
                label = s + " Mb";
            } else {
                label = s + " Kb";
            }
        } else {
            if (fileSize == 0) {
                label = "unknown";//unknown
            } else {
                label = "1 Kb";//1kb
            }

        }
        return label;


    }

    /**
     * Stops the owner of the live player, preferring playingView over this, resets the previous
     * card, then records rootView as lastView; with no player it only records the new view, and
     * exceptions are swallowed.
     */
    public void switchView(View rootView) {
        try {
            if (player != null) {
                //stop
                (playingView != null ? playingView : this).stopPlayback();



                if(lastView!=null)
                   resetCurrentView();// reset view


            }

            lastView = rootView;
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Passed as the audio focus listener, surface callback and download owner from inside
     * anonymous classes, where this would mean the listener.
     */
    public VideoPlayerView self = this;



    /**
     * Prefers the local preview file: a decoded bitmap sets the frame size and portrait flag, then
     * adjustLayout sizes the views. A missing or empty file falls back to a remote fetch when a
     * session exists, which leaves the frame size unchanged; a file that exists but fails to
     * decode changes nothing.
     */
    public void loadPreview(String filename) {

        File pv = new File(filename);
        if (pv.exists() && pv.length()!= 0) {
           previewBitmap = BitmapFactory.decodeFile(filename);//preview file
           if(previewBitmap!=null){
             thumbImage.setImageBitmap(previewBitmap);

             videoHeight = previewBitmap.getHeight();
             videoWidth = previewBitmap.getWidth();
             portrait = videoWidth >= videoHeight ? true : false;

             // The ImageView now holds the bitmap, so the field reference is dropped.
             previewBitmap = null;
             //config the bg
             adjustLayout();
           }
        }
        else{
            if (session.hasStoredSession()) {
               //fetch the preview remotely
               Glide.with(context).load(mediaUrl + "pv")
                    .into(thumbImage);
           }

        }
    }



        /**
         * Idle state for a known local file: listeners set, first frame extracted from mediaPath,
         * load button shown and seek bar disabled; the views are not resized here.
         */
        public void showIdle() {
        //set listeners
        setListeners();
        //display the first frame of the video as an image
        loadThumbnail(mediaPath);

        //update UI
        thumbImage.setVisibility(View.VISIBLE);
        thumbBackground.setVisibility(View.VISIBLE);//set bg visible after image preview
        loadButton.setVisibility(View.VISIBLE);//make sure that ring icon is displayed
        loadRing.setVisibility(View.VISIBLE);//and the ring
        seekBar.setEnabled(false);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    }


    /*
     * Set up the initial state of the view
     */
    public void initLayout() {
        //use loadaction to know what layout to load
        if (loadaction == 2) {
            //set listeners
            setListeners();

            if(mediaPath.isEmpty()){
               //media has not been downloaded
                new MediaManager(context);

                thumbImage.setVisibility(View.VISIBLE);
                thumbBackground.setVisibility(View.VISIBLE);
                loadPreview((context.getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png"));

                int downloadState = new LocalDataStore(context).getMediaDownloading(kastId);
                // Both conditions are needed: the store must say downloading and the app registry
                // must still hold an entry under the kastId string, otherwise the download button
                // is offered.
                if(downloadState == 1 && LKApp.containsItem(Long.toString(kastId))){
                   //resume showing the progress of the running download
                   startDownload();
                }else{
                   //offer the download
                   downloadButton.setVisibility(View.VISIBLE);
                   downloadButton.setText("{fa-download} " + sizeLabel());
                   seekBar.setEnabled(false);
                }

            }else{
                //update UI
                thumbImage.setVisibility(View.VISIBLE);
                thumbBackground.setVisibility(View.VISIBLE);//set bg visible after image preview
                loadButton.setVisibility(View.VISIBLE);//make sure that ring icon is displayed
                loadRing.setVisibility(View.VISIBLE);//and the ring
                seekBar.setEnabled(false);

                new MediaManager(context);
                loadPreview((context.getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png"));

            }
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        }
    }


    /**
     * Fits the frame into the screen, 160 px shorter in landscape. With the portrait flag the
     * whole area is used, e.g. 1080x1920 and a 640x360 frame give scale min(1.6875, 5.33) and
     * 1080x607; otherwise only a third of the height, e.g. a 360x640 frame gets 640 px, scale
     * min(3, 1) = 1 and 360x640.
     */
    public void adjustLayout() {

        int p1, p2;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        p1 = dm.widthPixels;
        p2 = dm.heightPixels;

        int orientation = context.getResources().getConfiguration().orientation;

        //config the bg and the media view

        float availHeight, availWidth, heightScale, scale;
        availWidth = dm.widthPixels;
        availHeight = dm.heightPixels;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            availHeight = availHeight - 160f;
        }

        if(portrait){
            float widthScale = availWidth/videoWidth;
            heightScale = availHeight/videoHeight;
            scale = heightScale>widthScale?widthScale:heightScale;

            videoView.getLayoutParams().width =   this.thumbImage.getLayoutParams().width =   (int) (videoWidth*scale);
            videoView.getLayoutParams().height =  this.thumbImage.getLayoutParams().height =  (int) (videoHeight*scale);

            this.thumbBackground.getLayoutParams().width =   (int) (videoWidth*scale);
            this.thumbBackground.getLayoutParams().height = (int) (videoHeight*scale);

        }else{
            //in this case, utilize only up to a third of the screen height
            availHeight = availHeight/3;
            float widthScale = availWidth/videoWidth;
            heightScale = availHeight/videoHeight;
            scale = heightScale>widthScale?widthScale:heightScale;

            videoView.getLayoutParams().height =  this.thumbImage.getLayoutParams().height =  (int) (videoHeight*scale);
            videoView.getLayoutParams().width =   this.thumbImage.getLayoutParams().width =   (int) (videoWidth*scale);

            this.thumbBackground.getLayoutParams().width =   (int) (videoWidth*scale);
            this.thumbBackground.getLayoutParams().height = (int) (videoHeight*scale);

        }
    }


    //---------------------- download functionality ---------------------------------

    /*
     * Show the download progress and start watching it
     */
    public void startDownload() {

        //don't display download option
        downloadButton.setVisibility(View.GONE);
        seekBar.setEnabled(false);
        initialProgress.setVisibility(View.GONE);
        donutProgress.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);//make sure user can cancel it

        donutProgress.setMax(100);//percent
        downloadHandler = new Handler();
        downloadHandler.post(downloadWatcher);

        // get the extension
        for (int i = 1; i <= mediaUrl.length(); i++) {
            String s = Character.toString(mediaUrl.charAt(mediaUrl.length() - i));
            if (s.equals(".")) {
                //this is where the extension starts
                extension = mediaUrl.substring(mediaUrl.length() - i);
                break;//get out
            }

        }

    }
    //---------------------- end download functionality --------------------------------
    //*******************************************************************************************
    //------- playback -------

    Runnable progressUpdater;

    /**
     * Bound to the looper of the thread that constructs the instance.
     */
    Handler progressHandler = new Handler();

    /*
     * Create the runnable that keeps the progress updated
     */
    public void createProgressUpdater() {
        progressUpdater = new Runnable() {
            public void run() {
                updateProgress();
            }
        };
    }

    /*
     * Update the progress bar
     */
    public void updateProgress() {
       try{
        if (seekBar != null) {
            // seek bar works in milliseconds
            seekBar.setProgress(player.getCurrentPosition());
            playingDuration.setText(formatTime(player.getCurrentPosition()));

            if (player.isPlaying()) {

                // calls this method again after every 0.05s
                progressHandler.postDelayed(progressUpdater, 50);
            }
        }
        }catch(Exception e){

        }

    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
    }

    /**
     * Each time the surface is created the file at mediaPath is loaded anew.
     */
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        play(mediaPath, rootView);

    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {



    }

    /*
     * stop the player and release it
     */
    public void stopPlayback() {


        if (player != null) {
            //if at all its playing, pause it
            if(player.isPlaying()){
               player.pause();
            }

            if (audioManager != null) {
                this.audioManager.abandonAudioFocus(this);
            }
            // surfaceHolder is set only in restoreState, so it may still be null when a player
            // exists.
            if (this.surfaceHolder != null) {
                // Detaching keeps a later surfaceCreated from starting playback again.
                this.surfaceHolder.removeCallback(this);
            }
            player.stop();
            player.release();
            player = null;
            currentPath = "";
            playingView = null;

        }

    }
//------- end playback ---------

//------- controller ---------

    public void scheduleHideControls() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if(controlsShown) {
                    if(System.currentTimeMillis() >= (lastInteraction + 4000)){
                            AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.vp_slidedown);
                            mediaControls.setAnimation(set);
                            mediaControls.setVisibility(View.GONE);
                            mediaControls.clearAnimation();
                            controlsShown = false;
                            lastInteraction = 0L;
                    }else{
                       //schedule next hide
                       h.postDelayed(this, 1000);
                    }
                }
            }
         }, 1000);//check every one second

    }


    //-------end controller ---------



    public void setListeners() {
        //--------------init listeners-----

            this.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The download starts only when ensureNetwork succeeds; the task receives this
                    // instance through self.
                    MediaManager pkg = new MediaManager(context);
                    if (VideoPlayerView.this.session.ensureNetwork()) {
                        VideoPlayerView.this.cancelButton.setVisibility(View.VISIBLE);
                        VideoPlayerView.this.downloadButton.setVisibility(View.GONE);
                        VideoPlayerView.this.seekBar.setEnabled(false);
                        // start download
                        VideoPlayerView.this.downloadTask = pkg.startVideoDownloadTask(VideoPlayerView.this.mediaUrl, false, VideoPlayerView.this.channelId, kastId, false, self);

                    }
                }
            });

            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task is looked up in the app registry by the kastId string, not taken
                    // from downloadTask.
                    AsyncTask task = (AsyncTask) LKApp.getItemValue(Long.toString(kastId));
                    if (task != null) {
                        ((MediaManager.VideoDownloadTask) task).onRefresh();
                    }

                    VideoPlayerView.this.cancelButton.setVisibility(View.INVISIBLE);
                    VideoPlayerView.this.downloadButton.setVisibility(View.VISIBLE);
                    VideoPlayerView.this.donutProgress.setVisibility(View.INVISIBLE);
                    VideoPlayerView.this.initialProgress.setVisibility(View.INVISIBLE);
                    VideoPlayerView.this.seekBar.setEnabled(false);

                }
            });

            // In a card it stops current playback, resets the previous card and opens the
            // full-window activity to play from zero; in full-window mode it restarts this view at
            // seekPosition with playback on.
            this.loadButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (!VideoPlayerView.this.isFullWindow) {

                            Bundle pkg = new Bundle();

                            // send the params
                            pkg.putInt("isotherapp", 0);
                            pkg.putString("filepathname", mediaPath);
                            pkg.putInt("seekto", 0);
                            pkg.putInt("isplaying", 1);
                            pkg.putLong("channelid", VideoPlayerView.this.channelId);
                            pkg.putLong("kastid", VideoPlayerView.this.kastId);

                            Intent intent = new Intent(context, VideoFullWindowActivity.class);

                            intent.putExtra("intentparam", pkg);
                            (playingView != null ? playingView : VideoPlayerView.this).stopPlayback();

                            resetCurrentView();
                            context.startActivity(intent);

                    } else {
                        restoreState(seekPosition, 1,VideoPlayerView.this.channelId,  VideoPlayerView.this.kastId);

                    }
                }
            });

            this.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A different path loads a new player; the same path resumes the existing
                    // shared player, which must then be non-null.
                    if (mediaPath != currentPath) {
                        //new audio client play
                        if (!play(mediaPath, rootView)) {
                            return;
                        }
                        // Left enabled even though the actual start waits for preparation and
                        // audio focus.
                        VideoPlayerView.this.seekBar.setEnabled(true);
                    } else {
                        player.start();
                        updateProgress();
                    }

                    //show pause instead of play
                    VideoPlayerView.this.playButton.setVisibility(View.INVISIBLE);
                    VideoPlayerView.this.pauseButton.setVisibility(View.VISIBLE);
                    lastInteraction = System.currentTimeMillis();

                }
            });

            this.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check if playing
                    if (player.isPlaying()) {
                        player.pause();

                        VideoPlayerView.this.playButton.setVisibility(View.VISIBLE);
                        VideoPlayerView.this.pauseButton.setVisibility(View.INVISIBLE);
                        lastInteraction = System.currentTimeMillis();

                    }
                }
            });

            //show or hide the controls when the video is tapped

            this.videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posting runs the toggle after the click has been dispatched.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(!controlsShown) {
                                //start controller and ensure it hides
                                AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.vp_slideup);
                                mediaControls.setAnimation(set);
                                mediaControls.setVisibility(View.VISIBLE);
                                controlsShown = true;
                                lastInteraction = System.currentTimeMillis();

                                scheduleHideControls();
                            }else{
                               //hide controller
                               AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.vp_slidedown);
                               mediaControls.setAnimation(set);
                               mediaControls.setVisibility(View.GONE);
                               controlsShown = false;
                               mediaControls.clearAnimation();
                               lastInteraction = 0;



                            }

                        }
                    });

                }
            });

            //set the seekbar change listeners
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser){
                      lastInteraction = System.currentTimeMillis();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                // Seeks in milliseconds because the bar's maximum is the duration.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // new progress here
                    player.seekTo(seekBar.getProgress());
                    //alter duration on display
                    VideoPlayerView.this.playingDuration.setText(formatTime(seekBar.getProgress()));
                }
            });

            this.expandCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFullScreen();
                }
            });

    }

    /*
     * go to full screen mode and vice versa
     */
    public void toggleFullScreen() {

        if (!VideoPlayerView.this.isFullWindow) {

            Bundle pkg = new Bundle();

            // send the params
            pkg.putInt("isotherapp", 0);
            pkg.putString("filepathname", mediaPath);
            pkg.putInt("seekto", VideoPlayerView.this.seekBar.getProgress());

            if (player.isPlaying()) {
                pkg.putInt("isplaying", 1);
            } else {
                pkg.putInt("isplaying", 0);
            }

            if (portrait) {
                pkg.putInt("islandscape", 1);
            } else {
                pkg.putInt("islandscape", 0);
            }

            pkg.putInt("vHieght", videoHeight);
            pkg.putInt("vWidth", videoWidth);


            Intent intent = new Intent(context, VideoFullWindowActivity.class);

            intent.putExtra("intentparam", pkg);
            stopPlayback();
            resetCurrentView();
            context.startActivity(intent);

        } else {
            VideoPlayerView.this.isFullWindow = false;
            if (player != null) {
                playingView.stopPlayback();
            }

            ((Activity) context).finish();


        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (VideoPlayerView.player == null){
                    if(pausedByFocusLost){
                       play(this.resumePath, this.rootView);
                    }
                }else if (pausedByFocusLost) {
                    player.seekTo(seekPosition);

                    player.start();

                    player.pause();
                    this.updateProgress();

                    pausedByFocusLost = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time. Stop playback and release media player
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: stop playback and remember the position
                seekPosition = player.getCurrentPosition();//get playback time
                resumePath = mediaPath;
                stopPlayback();
                resetCurrentView();
                pausedByFocusLost = true;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                break;
        }
    }
    /**
     * Path to reload after a focus loss, copied from mediaPath.
     */
    public String resumePath;

}
