package com.telbeto.veritak.models;

/**
 * One row of the chat list: a chat thread with its last message, or a channel that has no thread
 * yet (id 0). Some values are kept under two names because the list screens read them so:
 * timestamp and timeAgo are the created date, subtitle and channelName the second title line.
 * The cached media is named by channelId and kastId, isMine is 1 for the user's own last message,
 * and oneToOneDestId is the thread id.
 */
public
class ChatGroup
{
    public int id;
    public int unreadCount;
    public int threadType;
    public int contentType;
    public String timestamp;
    public String timeAgo;
    public String text;
    public long channelId;
    public int urlPath;
    public int urlType;
    public String localPath;
    public String remoteUrl;
    public String title;
    public String subtitle;
    public String channelName;
    public long kastId;
    public String oneToOneDestId;
    public int deliveryStatus;
    public int isMine;

    protected ChatGroup()
    {
    }

    public ChatGroup(int id, int unreadCount, int threadType, int contentType, String createdDate, String text,
                     String fromName, int fromUserType, long channelId, int urlPath, int urlType, String mediaPath,
                     String url, String title, String subtitle, long kastId, String threadId, int deliveryStatus,
                     int isMyMsg)
    {
        this.id = id;
        this.unreadCount = unreadCount;
        this.threadType = threadType;
        this.contentType = contentType;
        this.timestamp = createdDate;
        this.timeAgo = createdDate;
        this.text = text;
        this.channelId = channelId;
        this.urlPath = urlPath;
        this.urlType = urlType;
        this.localPath = mediaPath;
        this.remoteUrl = url;
        this.title = title;
        this.subtitle = subtitle;
        this.channelName = subtitle;
        this.kastId = kastId;
        this.oneToOneDestId = threadId;
        this.deliveryStatus = deliveryStatus;
        this.isMine = isMyMsg;
    }
}
