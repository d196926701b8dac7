// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubeThumbnailView),
// which was never published to a package registry. initialize answers the listener on the main
// thread with a loader (a later initialize of the view releases it, and a released one is not handed
// over); the loader reports a thumbnail loaded for any non-empty id and an error
// for an empty one. No picture is fetched or drawn.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalLoader loader;

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public void initialize(String developerKey, final OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        if (loader != null) {
            loader.release();
        }
        final LocalLoader given = new LocalLoader();
        loader = given;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!given.released) {         // superseded by a later initialize meanwhile
                    listener.onInitializationSuccess(YouTubeThumbnailView.this, given);
                }
            }
        });
    }

    private final class LocalLoader implements YouTubeThumbnailLoader {
        private boolean released;
        private OnThumbnailLoadedListener listener;

        private void checkAlive() {
            if (released) {
                throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
            }
        }

        @Override
        public void setVideo(String videoId) {
            checkAlive();
            load(videoId, videoId);
        }

        @Override
        public void setPlaylist(String playlistId) {
            checkAlive();
            // the first video of a playlist can't be looked up here, so it is reported without an id
            load(playlistId, null);
        }

        private void load(final String id, final String videoId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (released || listener == null) {
                        return;
                    }
                    if (id == null || id.isEmpty()) {
                        listener.onThumbnailError(YouTubeThumbnailView.this, ErrorReason.INTERNAL_ERROR);
                    } else {
                        listener.onThumbnailLoaded(YouTubeThumbnailView.this, videoId);
                    }
                }
            });
        }

        @Override
        public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
            checkAlive();
            this.listener = listener;
        }

        @Override
        public void release() {
            released = true;
            if (loader == this) {
                loader = null;
            }
        }
    }
}
