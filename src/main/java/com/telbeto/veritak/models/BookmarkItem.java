package com.telbeto.veritak.models;

/**
 * A bookmarked kast as the bookmark list shows it; id is the kast row id.
 */
public
class BookmarkItem
{
    public long id;
    public long channelId;
    public String createdOn;
    public int kastCategory;
    public int urlPath;
    public int urlType;
    public String url;
    public String mediaPath;
    public String msgSummary;
    public int hasNewUpdate;
    public String title;
    public String bookmarkedOn;
    public String channelName;
    public int isParticipated;
    public int isPollClosed;
    public int isRead;
    public int subscApprovalStatus;
    public int isDeleted;
    public int approvalStatus;
    public int isApprovalReceipt;
    public long lastChatThreadId;
    public int kastChatType;
    public int chatUnreadCount;
    public int kastChatUserStatus;
    public long serverFromId;
    public String originKastChannel;
    public String kastedBy;
    public boolean selected = false;

    public BookmarkItem(long id, long channelId, String createdOn, int kastCategory, int urlPath, int urlType,
                        String url, String mediaPath, String msgSummary, int hasNewUpdate, String title,
                        String bookmarkedOn, String channelName, int isParticipated, int isPollClosed, int isRead,
                        int subscApprovalStatus, int isDeleted, int approvalStatus, int isApprovalReceipt,
                        long lastChatThreadId, int kastChatType, int chatUnreadCount, int kastChatUserStatus,
                        long serverFromId, String originKastChannel, String kastedBy)
    {
        this.id = id;
        this.channelId = channelId;
        this.createdOn = createdOn;
        this.kastCategory = kastCategory;
        this.urlPath = urlPath;
        this.urlType = urlType;
        this.url = url;
        this.mediaPath = mediaPath;
        this.msgSummary = msgSummary;
        this.hasNewUpdate = hasNewUpdate;
        this.title = title;
        this.bookmarkedOn = bookmarkedOn;
        this.channelName = channelName;
        this.isParticipated = isParticipated;
        this.isPollClosed = isPollClosed;
        this.isRead = isRead;
        this.subscApprovalStatus = subscApprovalStatus;
        this.isDeleted = isDeleted;
        this.approvalStatus = approvalStatus;
        this.isApprovalReceipt = isApprovalReceipt;
        this.lastChatThreadId = lastChatThreadId;
        this.kastChatType = kastChatType;
        this.chatUnreadCount = chatUnreadCount;
        this.kastChatUserStatus = kastChatUserStatus;
        this.serverFromId = serverFromId;
        this.originKastChannel = originKastChannel;
        this.kastedBy = kastedBy;
    }
}
