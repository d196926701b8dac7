package com.telbeto.veritak.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.views.VideoPlayerView;

/**
 * Plays one video in a full window: a VideoPlayerView on the player layout, restored from the
 * "intentparam" bundle (filepathname, seekto, isplaying, channelid, kastid, islandscape) its
 * callers put. The player's collapse button finishes the activity.
 */
public class VideoFullWindowActivity extends ReceiverBaseActivity {

    VideoPlayerView playerView;

    /** The play parameters; FullScreenVideoActivity builds them from a gallery item. */
    Bundle playParams() {
        Bundle params = getIntent().getBundleExtra("intentparam");
        return params == null ? new Bundle() : params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.video_player_view, null);
        setContentView(root);

        Bundle params = playParams();
        // islandscape is 1 for a video at least as wide as it is high
        if (params.getInt("islandscape", 0) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        String path = params.getString("filepathname");
        playerView = new VideoPlayerView(this, root, path == null ? "" : path, 0);
        playerView.restoreState(params.getInt("seekto", 0), params.getInt("isplaying", 0),
                params.getLong("channelid", 0), params.getLong("kastid", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (VideoPlayerView.player != null && VideoPlayerView.playingView != null)
            VideoPlayerView.playingView.stopPlayback();
    }
}
