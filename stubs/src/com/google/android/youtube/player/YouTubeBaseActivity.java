// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubeBaseActivity),
// which was never published to a package registry. An Activity that keeps the state its player
// views save, so a recreated activity's player reports wasRestored, as the library does.
package com.google.android.youtube.player;

import android.app.Activity;
import android.os.Bundle;

public class YouTubeBaseActivity extends Activity {
    static final String KEY_PLAYER_STATE = "YouTubeBaseActivity.KEY_PLAYER_VIEW_STATE";
    private Bundle restoredPlayerState;
    private YouTubePlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoredPlayerState = savedInstanceState == null ? null : savedInstanceState.getBundle(KEY_PLAYER_STATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (playerView != null && playerView.player != null && !playerView.player.released) {
            outState.putBundle(KEY_PLAYER_STATE, playerView.player.saveState());
        }
    }

    @Override
    protected void onDestroy() {
        if (playerView != null && playerView.player != null) {
            playerView.player.release();
        }
        super.onDestroy();
    }

    /** Called by the player view on initialize; answers the state saved before recreation, once. */
    Bundle attach(YouTubePlayerView view) {
        playerView = view;
        Bundle state = restoredPlayerState;
        restoredPlayerState = null;
        return state;
    }
}
