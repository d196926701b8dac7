/*
 * Describes one media file with its location, name, size, duration and thumbnail, tagged with one
 * of four MediaKind constants.
 */
package com.telbeto.veritak.models;

public
class MediaItem extends BaseRecord
{
    public String url;
    public String fileName;
    public boolean isLocal = false;
    public long sizeBytes = 0;
    public long durationMs = 0;
    public String thumbnailUrl;
    /**
     * Null until assigned, since nothing here sets it.
     */
    public MediaItem.MediaKind kind;
    public long addedAt = 0;
    // 1 = image; any other value is video (thumbnail kind in ImageHelper.createThumbnail)
    public int mediaType = 0;

    public
    enum MediaKind
    {
        KAST_MEDIA,
        KAST_CHAT_MEDIA,
        CHANNEL_CHAT_MEDIA,
        CHAT_MEDIA; 
    }
}
