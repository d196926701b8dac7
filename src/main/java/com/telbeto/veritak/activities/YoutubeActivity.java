/*
 * Plays a YouTube video or cues a playlist full screen, with IDs taken from the launching intent's
 * "videoid" and "playlistid" extras. onCreate reads the extras and any saved state, then starts
 * player initialization with this activity as the listener. The result arrives in
 * onInitializationSuccess or onInitializationFailure. On success the player is configured, and two
 * listeners keep the playerState code current and, on pause or buffering, lastPosition.
 * onSaveInstanceState stores those two values so a recreated activity can resume playback from
 * them.
 */
package com.telbeto.veritak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class YoutubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener{

    /**
     * Set only on a fresh, non-restored initialization; onDestroy releases it when it is non-null.
     */
    private YouTubePlayer player;
    private YouTubePlayerView playerView;
    private String videoId = "";
    private String playlistId = "";
    // Player state codes: 1 playing, 2 paused, 3 stopped, 4 buffering, 5 seeking, 6 loading,
    // 7 loaded, 8 ad started, 9 video started, 10 video ended, 11 error
    private int playerState = 0;
    /**
     * Player state code read back from the saved bundle; it decides how onInitializationSuccess
     * resumes after a restore.
     */
    private int savedPlayerState = 0;
    /**
     * Playback position in milliseconds, refreshed only on pause and buffering, so while playing
     * it holds the last such position rather than the live one.
     */
    private int lastPosition = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_youtube);

        videoId = getIntent().getStringExtra("videoid");
        playlistId = getIntent().getStringExtra("playlistid");

        playerView = (YouTubePlayerView)findViewById(R.id.youtube_view);
        playerView.initialize("YOUR_YOUTUBE_API_KEY",this);

        // The bundle is null on a first launch, which leaves both restore values at 0, and 0
        // matches no resume branch.
        if(savedInstanceState != null){
            savedPlayerState = savedInstanceState.getInt("playerstate",0);
            lastPosition = savedInstanceState.getInt("lastposition",0);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(player != null){
            player.release();
        }
    }


    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Recoverable errors get the library's error dialog with request code 1; all others show a
        // long toast with the result's text formatted into the player_error string.
        if(result.isUserRecoverableError()){
            result.getErrorDialog(this,1).show();
        }
        else{
            Toast.makeText(this,String.format(getString(R.string.player_error), result.toString()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRestored) {
        youTubePlayer.setFullscreenControlFlags(8);
        youTubePlayer.setShowFullscreenButton(false);

        if(!wasRestored){
            this.player = youTubePlayer;
            youTubePlayer.setFullscreen(true);

            // A non-empty playlist ID takes priority over the video ID; the playlist is only cued,
            // while a single video is loaded and play is called.
            if(playlistId != null && !playlistId.isEmpty()){
               youTubePlayer.cuePlaylist(playlistId);
            }
            else{
                youTubePlayer.loadVideo(videoId);
                youTubePlayer.play();
            }

        }
        else{
            // Resume by saved state: 1 (playing) calls play, and 2 (paused) or 4 (buffering) seek
            // to lastPosition. For example, pausing at 42000 ms before a rotation gives
            // savedPlayerState 2 and a seek to 42000. Any other code does nothing.
            if(savedPlayerState == 1){
                youTubePlayer.play();
            }
            else if(savedPlayerState == 2 || savedPlayerState == 4){
                youTubePlayer.seekToMillis(lastPosition);
            }

        }

        // Listeners are attached on every initialization, restored or not, so playerState stays
        // current for the next save.
        youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {
                playerState = 1;
            }

            @Override
            public void onPaused() {
                playerState = 2;
                lastPosition = youTubePlayer.getCurrentTimeMillis();
            }

            @Override
            public void onStopped() {
                playerState = 3;
            }

            @Override
            public void onBuffering(boolean b) {
                playerState = 4;
                lastPosition = youTubePlayer.getCurrentTimeMillis();
            }

            @Override
            public void onSeekTo(int i) {
                playerState = 5;
            }
        });

        youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {
                playerState = 6;
            }

            @Override
            public void onLoaded(String s) {
                playerState = 7;
            }

            @Override
            public void onAdStarted() {
                playerState = 8;
            }

            @Override
            public void onVideoStarted() {
                playerState = 9;
            }

            @Override
            public void onVideoEnded() {
                playerState = 10;
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
                playerState = 11;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate; the live playerState saved here becomes
        // savedPlayerState after recreation.
        outState.putInt("playerstate",playerState);
        outState.putInt("lastposition",lastPosition);
    }

}
