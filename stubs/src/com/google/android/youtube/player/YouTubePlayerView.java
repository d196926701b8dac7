// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubePlayerView),
// which was never published to a package registry. initialize answers the listener on the main
// thread with a player that plays nothing but keeps its state and calls its listeners.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final Handler handler = new Handler(Looper.getMainLooper());
    LocalPlayer player;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!(context instanceof YouTubeBaseActivity)) {
            throw new IllegalStateException("A YouTubePlayerView can only be created with an Activity which extends YouTubeBaseActivity as its context.");
        }
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        if (listener == null) {
            throw new NullPointerException("listener cannot be null");
        }
        final YouTubeBaseActivity activity = (YouTubeBaseActivity) getContext();
        final Bundle restored = activity.attach(this);
        if (player != null) {
            player.release();
        }
        player = new LocalPlayer(handler, restored);
        final LocalPlayer given = player;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !activity.isDestroyed() && !given.released) {
                    listener.onInitializationSuccess(YouTubePlayerView.this, given, restored != null);
                }
            }
        });
    }

    /** The player behind the view: nothing plays, so the position moves only by seeking. */
    static final class LocalPlayer implements YouTubePlayer {
        private final Handler handler;
        boolean released;
        private String videoId;
        private String playlistId;
        private int positionMillis;
        private boolean playing;
        private boolean started;
        private boolean fullscreen;
        private int fullscreenControlFlags;
        private boolean showFullscreenButton = true;
        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;

        LocalPlayer(Handler handler, Bundle restored) {
            this.handler = handler;
            if (restored != null) {
                videoId = restored.getString("videoId");
                playlistId = restored.getString("playlistId");
                positionMillis = restored.getInt("positionMillis");
                fullscreen = restored.getBoolean("fullscreen");
            }
        }

        Bundle saveState() {
            Bundle state = new Bundle();
            state.putString("videoId", videoId);
            state.putString("playlistId", playlistId);
            state.putInt("positionMillis", positionMillis);
            state.putBoolean("fullscreen", fullscreen);
            return state;
        }

        private void checkAlive() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        private void post(Runnable event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        event.run();
                    }
                }
            });
        }

        @Override
        public void release() {
            released = true;
            playing = false;
        }

        @Override
        public void loadVideo(final String videoId) {
            checkAlive();
            this.videoId = videoId;
            this.playlistId = null;
            load(videoId, true);
        }

        @Override
        public void cuePlaylist(final String playlistId) {
            checkAlive();
            this.playlistId = playlistId;
            // the videos of a playlist can't be listed here, so its first video has no id
            this.videoId = null;
            load(null, false);
        }

        private void load(final String loadedId, final boolean autoPlay) {
            positionMillis = 0;
            playing = false;
            started = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onLoading();
                        stateListener.onLoaded(loadedId);
                    }
                    if (autoPlay) {
                        startPlaying();
                    }
                }
            });
        }

        @Override
        public void play() {
            checkAlive();
            post(new Runnable() {
                @Override
                public void run() {
                    startPlaying();
                }
            });
        }

        private void startPlaying() {
            if (playing || (videoId == null && playlistId == null)) {
                return;
            }
            playing = true;
            if (!started) {
                started = true;
                if (stateListener != null) {
                    stateListener.onVideoStarted();
                }
            }
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public void seekToMillis(final int milliSeconds) {
            checkAlive();
            positionMillis = Math.max(0, milliSeconds);
            post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null) {
                        playbackListener.onSeekTo(positionMillis);
                    }
                }
            });
        }

        @Override
        public int getCurrentTimeMillis() {
            checkAlive();
            return positionMillis;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            checkAlive();
            this.fullscreen = fullscreen;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            checkAlive();
            this.fullscreenControlFlags = flags;
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            checkAlive();
            this.showFullscreenButton = show;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            checkAlive();
            this.playbackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            checkAlive();
            this.stateListener = listener;
        }
    }
}
