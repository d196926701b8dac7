// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubeThumbnailLoader),
// which was never published to a package registry.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {

    void setVideo(String videoId);

    void setPlaylist(String playlistId);

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

    void release();

    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    enum ErrorReason {
        NETWORK_ERROR,
        INTERNAL_ERROR,
        UNKNOWN
    }
}
