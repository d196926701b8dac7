/*
 * Data holder for one kast, filled entirely through one positional constructor, plus two rules
 * about its dates. isActive treats kastType 4 or 5 as always active; any other type is active only
 * when it has an endDate, and, if startDate is also set, only when endDate falls after it.
 * getEffectiveDate returns createdDate when either bound is missing, otherwise the later of
 * startDate and endDate.
 */
package com.telbeto.veritak.models;

import java.util.Date;

public
class Kast
{
    public long kastId;
    public long channelId;
    public String title;
    public String description;
    public String url;
    public int kastType;
    public int state;
    public String mediaPath;
    public int isRead;
    public int isBookmarked;
    public String summary;
    public int hasUpdate;
    public int approvalStatus;
    public int receiptFlag;
    public int chatType;
    public int chatUnread;
    public int chatUserStatus;
    public int lastChatThreadId;
    public int participated;
    public int pollClosed;
    public int contentType;
    public int content;
    public Date createdDate;
    public String fromName;
    public int deliveryStatus;
    public int isMine;
    public int fromId;
    public int canDelete;
    public int originChannel;
    public String kastedBy;
    public String creatorName;
    public int chatFlag;
    /**
     * The constructor always overwrites this 1 with its version argument.
     */
    public int version = 1;
    public Date startDate;
    public Date endDate;
    public String kastContentTypeName;
    public int kastContentType;
    public int hasSummary;
    /**
     * No constructor argument sets this, so it starts at 0.
     */
    public int unreadCount;

    /**
     * 38 positional arguments, many of them adjacent ints, so a misordered call compiles and swaps
     * values silently.
     */
    public Kast(long kastId, long channelId, String title, String description,
                String url, int kastType, int state, String mediaPath, int isRead,
                int isBookmarked, String summary, int hasUpdate, int approvalStatus,
                int receiptFlag, int chatType, int chatUnread, int chatUserStatus,
                int lastChatThreadId, int participated, int pollClosed, int contentType,
                int content, Date createdDate, String fromName, int deliveryStatus,
                int isMine, int fromId, int canDelete, int originChannel, String kastedBy,
                String creatorName, int chatFlag, int version, Date startDate, Date endDate,
                String kastContentTypeName, int kastContentType, int hasSummary)
    {
        this.kastId = kastId;
        this.channelId = channelId;
        this.title = title;
        this.description = description;
        this.url = url;
        this.kastType = kastType;
        this.state = state;
        this.mediaPath = mediaPath;
        this.isRead = isRead;
        this.isBookmarked = isBookmarked;
        this.summary = summary;
        this.hasUpdate = hasUpdate;
        this.approvalStatus = approvalStatus;
        this.receiptFlag = receiptFlag;
        this.chatType = chatType;
        this.chatUnread = chatUnread;
        this.chatUserStatus = chatUserStatus;
        this.lastChatThreadId = lastChatThreadId;
        this.participated = participated;
        this.pollClosed = pollClosed;
        this.contentType = contentType;
        this.content = content;
        this.createdDate = createdDate;
        this.fromName = fromName;
        this.deliveryStatus = deliveryStatus;
        this.isMine = isMine;
        this.fromId = fromId;
        this.canDelete = canDelete;
        this.originChannel = originChannel;
        this.kastedBy = kastedBy;
        this.creatorName = creatorName;
        this.chatFlag = chatFlag;
        this.version = version;
        this.startDate = startDate;
        this.endDate = endDate;
        this.kastContentTypeName = kastContentTypeName;
        this.kastContentType = kastContentType;
        this.hasSummary = hasSummary;
    }

    public boolean isActive()
    {
        // kastType 4 or 5 returns true without looking at any date.
        if (kastType == 4 ||
            kastType == 5)
            return true;
        else
        {
            // No endDate means inactive for every other type, even when startDate is set.
            if (endDate == null) return false;
            // after is strict, so equal start and end dates count as inactive.
            if (startDate != null) return endDate.after(startDate);
            // An endDate with no startDate counts as active.
            return true;
        }
    }

    public Date getEffectiveDate()
    {
        // The result is null if createdDate is also null.
        if (endDate == null || startDate == null) return this.createdDate;
        // For a start later than the end, the start is returned; equal dates return endDate, which
        // is the same instant.
        if (endDate.before(startDate)) return startDate;
        return endDate;
    }
}
