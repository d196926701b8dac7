/*
 * Inline audio player view that streams one media item's URL through a single MediaPlayer held in
 * static fields, so starting any player tears down whichever one was loaded before. bindViews must
 * run before setupControls, which wires the buttons and fetches the AudioManager. play then builds
 * a fresh player and prepares it asynchronously. Once it is prepared and audio focus is granted,
 * playback starts along with a progress loop that repaints the seek bar and visualizer every 50
 * ms. playingView records the layout whose controls the static reset helpers restore, and
 * currentUrl lets the play button tell a resume from a new track.
 */
package com.telbeto.veritak.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.models.MediaItem;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;

public class AudioPlayer extends RelativeLayout implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Shared by every instance and null whenever nothing is loaded, because release and both error
     * paths null it after releasing.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Instance that last called play; release clears it and also uses it to abandon focus and free
     * its visualizer.
     */
    public static AudioPlayer activePlayer;
    /**
     * Layout whose controls the static reset helpers update; setCurrentView replaces it each time
     * a new track is played.
     */
    public static View playingView;
    public static AudioPlayer boundPlayer;
    public DeviceRegistrationRequest session = LKApp.instance.session;
    IconTextView infoIcon;
    public View rootView;
    LKAudioVisualizer audioVisualizer;
    public IconButton playButton;
    IconButton pauseButton;
    TextView infoText;
    public SeekBar seekBar;
    TextView seekText;
    public Context context;
    public AudioManager audioManager;
    /**
     * Passed to requestAudioFocus from inside the prepared listener, where "this" would mean the
     * anonymous listener rather than the view.
     */
    public AudioPlayer focusListener = this;
    /**
     * Set only when a transient focus loss pauses playback, so a later focus gain resumes just
     * that case and not a user pause.
     */
    public boolean resumeOnFocusGain = false;
    /**
     * When set and focus is gained with no player loaded, onAudioFocusChange starts the bound
     * track from scratch.
     */
    public boolean pendingPlay = false;
    Runnable progressUpdater;
    /**
     * URL of the loaded track, or empty after release; the play button compares it with track.url
     * to choose between resuming and starting anew.
     */
    public static String currentUrl;
    public PlaybackCompletionListener completionListener;
    public MediaItem track;
    Visualizer visualizer;
    /**
     * Only consulted when a saved seekPosition is applied: playback then starts after the seek
     * only if this is set.
     */
    public boolean autoStart=false;
    Handler handler=new Handler();
    /**
     * Offset in milliseconds that is applied once after preparation and then cleared; zero means
     * start from the beginning.
     */
    int seekPosition=0;

    public AudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AudioPlayer(Context context) {
        super(context);
        initView();
    }

    public AudioPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Puts the tracked view back to idle (play shown, pause and visualizer hidden) but leaves the
     * seek bar and position alone, so a paused track can continue.
     */
    public static void resetControls() {
        if (playingView != null) {
            playingView.findViewById(R.id.playBtn).setVisibility(View.VISIBLE);
            playingView.findViewById(R.id.pauseBtn).setVisibility(View.INVISIBLE);
            playingView.findViewById(R.id.visualizer).setVisibility(View.INVISIBLE);
            playingView.findViewById(R.id.infoIcn).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Like resetControls, but also rewinds the seek bar to zero, hides the elapsed time and
     * disables seeking, for when the track is unloaded.
     */
    public static void resetControlsAndSeek() {
        if (playingView != null) {
            playingView.findViewById(R.id.playBtn).setVisibility(View.VISIBLE);
            playingView.findViewById(R.id.pauseBtn).setVisibility(View.INVISIBLE);
            playingView.findViewById(R.id.visualizer).setVisibility(View.INVISIBLE);
            playingView.findViewById(R.id.infoIcn).setVisibility(View.VISIBLE);
            ((SeekBar) playingView.findViewById(R.id.seekBar)).setProgress(0);
            playingView.findViewById(R.id.seekText).setVisibility(View.INVISIBLE);
            playingView.findViewById(R.id.seekBar).setEnabled(false);
        }
    }
    /**
     * Called from every constructor; child views are not looked up here, so bindViews must run
     * before any control method.
     */
    private void initView() {
        context=getContext();
        inflate(getContext(), R.layout.audio_player_view_layout, this);
    }

    /**
     * Attaches a Visualizer to the shared player's audio session and forwards waveform captures to
     * the on-screen visualizer at half the maximum capture rate, with FFT capture off. Any failure
     * is logged and playback continues without a visualizer.
     */
    private void startVisualizer() {
        try {
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            // Uses the largest capture size the device supports, the second entry of the min/max
            // range pair.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                      int samplingRate) {
                        audioVisualizer.updateVisualizer(bytes);

                    }

                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, false);
       } catch (Exception e) {
        String s=e.getMessage();
        Log.v("AUDIO",""+e);
        }

    }

    /**
     * Turns milliseconds into a clock string. Under a minute it gives 00:SS (5000 becomes 00:05).
     * Under an hour it gives M:SS (125000 becomes 2:05). From an hour on it gives H:MM and drops
     * the seconds: 3725000 yields seconds 3725, minutes 62 and hours 1, which prints as 1:02.
     */
    public String formatTime(int milliSeconds) {
        String print;
        int seconds = milliSeconds / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        if (seconds > 59) {
            if (minutes > 59) {
                minutes = minutes % 60;
                print = hours + ":" + ((minutes > 9) ? minutes : ("0" + minutes));
            } else {
                seconds = seconds % 60;
                print = minutes + ":" + ((seconds > 9) ? seconds : ("0" + seconds));
            }
        } else {
            print = "00:" + ((seconds > 9) ? seconds : ("0" + seconds));
        }
        return print;
    }

    /**
     * Before switching the tracked view, releases any loaded player and resets the old view's
     * controls, so only one row shows a playing state. If teardown throws, the player is released
     * directly and nulled, and playingView keeps its old value.
     */
    public void setCurrentView(View newView) {
        try {
            if (mediaPlayer != null) {
                release();
                if (playingView != null) {
                    resetControlsAndSeek();
                }
            }
            playingView = newView;
        } catch (Exception e) {
           String s= e.getMessage();
           if (mediaPlayer != null) {
               mediaPlayer.release();
               mediaPlayer = null;
           }
        }
    }

    /**
     * Caches this layout's child controls and the item to play, and marks this instance as the
     * bound player; setupControls and the playback listeners rely on these fields.
     */
    public void bindViews(MediaItem file) {
        this.rootView = this;
        this.track = file;
        playButton = (IconButton) findViewById(R.id.playBtn);
        pauseButton = (IconButton) findViewById(R.id.pauseBtn);
        infoIcon = (IconTextView) findViewById(R.id.infoIcn);
        audioVisualizer = (LKAudioVisualizer) findViewById(R.id.visualizer);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        infoText = (TextView) findViewById(R.id.infoText);
        seekText = (TextView) findViewById(R.id.seekText);
        boundPlayer = this;
    }

    /**
     * Returns false if setting up the source throws, after clearing currentUrl and dropping the
     * player. True only means preparation was started, because errors reported later through the
     * error listener do not change it.
     */
    public boolean play(String url, final View rootView) {
        boolean bSuccess=true;
        try{
        // Tears down any earlier player and its view before the new player is created.
        setFreshAudioPlayer(rootView);
        currentUrl = url;
        activePlayer = this;
        mediaPlayer.setDataSource(url);

        // Runs once the stream is ready. It sets the bar's maximum to the duration in milliseconds
        // so progress values equal playback positions. It starts playback only if audio focus is
        // granted; otherwise the duration is shown but nothing plays.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                seekBar.setEnabled(true);
                startVisualizer();
                if (visualizer != null)
                    visualizer.setEnabled(true);
                seekBar.setMax(mediaPlayer.getDuration());
                int focusResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // A saved offset is applied and cleared, and playback then starts only if
                    // autoStart is set; with no offset, playback always starts.
                    if(seekPosition>0) {
                        mediaPlayer.seekTo(seekPosition);
                        seekPosition=0;
                        if(autoStart)
                            mediaPlayer.start();
                    }else
                        mediaPlayer.start();

                    // The runnable must exist before updateProgress posts it.
                    createProgressUpdater();
                    updateProgress();
                }
                infoText.setText(formatTime(mediaPlayer.getDuration()));
            }
        });
        // Keeps the CPU running during playback while the screen is off; this requires the
        // wake-lock permission.
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        // At the end of the track, the controls go back to idle, the player is released, and the
        // listener is told which item finished.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                if (visualizer != null)
                    visualizer.setEnabled(false);
                // release nulls mediaPlayer and currentUrl, so the next tap on play starts the
                // track fresh.
                release();
                audioVisualizer.setVisibility(View.INVISIBLE);
                seekBar.setProgress(0);
                seekText.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                infoIcon.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.VISIBLE);
                if (completionListener != null)
                    completionListener.onPlaybackComplete(track);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.v("AUDIO","on Error");
                // Returning false makes MediaPlayer go on to call the completion listener, which
                // resets the controls and releases the player.
                return false;
            }
        });
        // Returns at once; the prepared listener above does the actual starting.
        mediaPlayer.prepareAsync();


    } catch (Exception ie) {
           String s=ie.getMessage();
            currentUrl = "";
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            bSuccess=false;
    }
            return bSuccess;
    }


    /**
     * Requires bindViews first; seeking stays disabled until a track is prepared.
     */
    public void setupControls() {
        setClickListeners();
        playButton.setVisibility(View.VISIBLE);
        seekBar.setEnabled(false);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void createProgressUpdater() {
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };
    }
    /**
     * Copies the player's position into the seek bar and time label and makes the playing-state
     * controls visible. It reposts itself every 50 ms while the player is playing, so the loop
     * ends on the first pass after a pause or stop, and a resume must call it again. Exceptions
     * are logged and also end the loop.
     */
    public void updateProgress() {
       try {
           if (seekBar != null && mediaPlayer != null) {
               seekBar.setProgress(mediaPlayer.getCurrentPosition());
               seekText.setText(formatTime(mediaPlayer.getCurrentPosition()));
               if (mediaPlayer.isPlaying()) {
                   if (audioVisualizer.getVisibility() != View.VISIBLE) {
                       audioVisualizer.setVisibility(View.VISIBLE);
                       infoIcon.setVisibility(View.INVISIBLE);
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
                   // keep refreshing the progress while playback runs
                   handler.postDelayed(progressUpdater, 50);
               }
           }
       }catch (Exception e){
           Log.v("AUDIO",""+e);
       }

    }

    /**
     * Stops and frees the shared player, the audio focus and the visualizers held by this instance
     * and by activePlayer, then clears currentUrl and activePlayer. Listeners are unset before
     * reset and release. Does nothing when no player is loaded.
     */
    public void release() {
        if(mediaPlayer!=null){
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                resetControlsAndSeek();
            }
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
                if (activePlayer != null)
                    audioManager.abandonAudioFocus(activePlayer);
            }
            try {
                if (visualizer != null) {
                    visualizer.setEnabled(false);
                    visualizer.release();
                    visualizer = null;
                }
                // The active player can be a different instance whose visualizer is still attached
                // to the shared session. Errors here are swallowed, so the player below is still
                // stopped and released.
                if (activePlayer.visualizer != null) {
                    activePlayer.visualizer.setEnabled(false);
                    activePlayer.visualizer.release();
                    activePlayer.visualizer = null;
                }
            }catch (Exception e){
            }
            mediaPlayer.stop();

            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentUrl="";
            activePlayer=null;
        }

    }

    public void setClickListeners() {
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A URL other than the loaded one means a new track: play starts preparation, and
                // the UI switches to the playing state right away. The same URL means a paused
                // track, which resumes in place.
                if (!track.url.equals(currentUrl)) {
                    if (!play(track.url, rootView))
                        return;
                    seekBar.setEnabled(true);
                } else {
                    if (visualizer != null)
                        visualizer.setEnabled(true);
                    mediaPlayer.start();
                    updateProgress();
                }
                audioVisualizer.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.INVISIBLE);
                seekText.setVisibility(View.VISIBLE);
                infoIcon.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing keeps the player and its position, so the play button can resume it.
                if (mediaPlayer.isPlaying()) {

                    mediaPlayer.pause();
                    if (visualizer != null)
                        visualizer.setEnabled(false);

                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                    audioVisualizer.setVisibility(View.INVISIBLE);
                    infoIcon.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user lets go of the thumb, not on every progress change.
                mediaPlayer.seekTo(seekBar.getProgress());
                seekText.setText(formatTime(seekBar.getProgress()));
            }
        });
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mediaPlayer == null) {
                    if(pendingPlay){
                        play(track.url, rootView);
                        seekBar.setEnabled(true);
                        pendingPlay=false;
                    }
                }else if (!mediaPlayer.isPlaying()) {
                    if (resumeOnFocusGain) {
                        mediaPlayer.start();
                        updateProgress();
                        audioVisualizer.setVisibility(View.VISIBLE);
                        infoIcon.setVisibility(View.INVISIBLE);
                        infoText.setVisibility(View.INVISIBLE);
                        playButton.setVisibility(View.INVISIBLE);
                        pauseButton.setVisibility(View.VISIBLE);
                        resumeOnFocusGain = false;
                    }
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    resetControls();
                    resumeOnFocusGain = true;
                }
                break;
        }
    }

    /**
     * setCurrentView releases any prior player before the new one replaces the shared field.
     */
    public void setFreshAudioPlayer(View rootView) {
        setCurrentView(rootView);
        mediaPlayer = new MediaPlayer();
    }


    /**
     * Receives the item whose playback reached its end.
     */
    public interface PlaybackCompletionListener {
        public void onPlaybackComplete(MediaItem track);
    }
}
