/*
 * Holds one kast's fields, built by one of two constructors. The full constructor copies all 38
 * arguments into matching fields and derives flagged from the session's user id. The short one
 * sets only ids, timestamp, text, channel name and media fields, and never reads the session.
 * Fields a constructor skips keep Java defaults (0, null, false) or their initializers, such as an
 * empty originKastChannel and kastedBy.
 */
package com.telbeto.veritak.models;

import com.telbeto.veritak.core.LKApp;

import java.util.Date;

public class Kast2 {
    public long kastId;
    public long channelId;
    public long timestamp;
    public String subject;
    public String createdOn;
    public int isRead;
    public int isBookmarked;
    public int kastCategory;
    public int urlPath;
    public int urlType;

    public String url;
    public String mediaPath;
    public String msgSummary;

    public int hasNewUpdate;

    public String title;
    /**
     * Initialized to 0, so the short constructor leaves these counters at 0 while the full one
     * overwrites them.
     */
    public int approvalStatus=0;
    public int isApprovalReceipt=0;
    public int kastChatType=0;
    public int chatUnreadCount=0;
    public int kastChatUserStatus=0;
    public long lastChatThreadId = 0;

    public int isParticipated;
    public int isPollClosed;
    public int contentType = 0;
    public String content;

    public int isMine;
    public int deliveryStatus;
    public String fromName;
    public Date createdDate;
    public int isChatRead;
    public long sizeBytes;
    public int canDelete;
    public int order;

    public String originKastChannel="";
    public String kastedBy="";
    public int kastContentType;
    public String kastUpdatedOn;
    public boolean flagged;

    public int hasSummary;
    public String channelName;

    /**
     * All 38 parameters are positional and many share the types int or long, so swapped arguments
     * compile without error; callers must follow this order exactly. channelName is not a
     * parameter and stays null here.
     */
    public Kast2(long kastId,long channelId,long timestamp,String subject,String createdOn, int isRead,int isBookmarked,int kastCategory,
                 int urlPath, int urlType,String url,String mediaPath,String msgSummary,int hasNewUpdate,String title,int approvalStatus,int isApprovalReceipt,
                 int kastChatType,int chatUnreadCount,int kastChatUserStatus, long lastChatThreadId,int isParticipated,int isPollClosed,int contentType,String content,
                 int isMine,int deliveryStatus,String fromName,Date createdDate,int isChatRead,long sizeBytes,int canDelete,String originKastChannel,
                 String kastedBy,int kastContentType, String kastUpdatedOn,int hasSummary,int order)
    {
        this.kastId=kastId;
        this.channelId=channelId;
        this.timestamp=timestamp;
        this.subject=subject;
        this.createdOn=createdOn;

        this.isRead=isRead;
        this.isBookmarked=isBookmarked;
        this.kastCategory=kastCategory;
        this.urlPath=urlPath;
        this.urlType=urlType;

        this.url=url;
        this.mediaPath=mediaPath;
        this.msgSummary=msgSummary;

        this.hasNewUpdate=hasNewUpdate;
        this.title=title;
        this.approvalStatus=approvalStatus;
        this.isApprovalReceipt=isApprovalReceipt;
        this.kastChatType=kastChatType;
        this.chatUnreadCount=chatUnreadCount;
        this.kastChatUserStatus=kastChatUserStatus;
        this.lastChatThreadId = lastChatThreadId;

        this.isParticipated=isParticipated;
        this.isPollClosed=isPollClosed;
        this.contentType = contentType;
        this.content=content;
        this.isMine=isMine;
        this.deliveryStatus=deliveryStatus;

        this.fromName=fromName;
        this.createdDate=createdDate;
        this.isChatRead=isChatRead;
        this.sizeBytes=sizeBytes;
        this.canDelete=canDelete;

        this.originKastChannel=originKastChannel;
        this.kastedBy = kastedBy;
        this.kastContentType=kastContentType;
        this.kastUpdatedOn=kastUpdatedOn;
        // flagged is true only when channelId equals the session user id. For example, channelId
        // 42 with user id 42 gives true, and channelId 43 gives false. LKApp.instance.session must
        // exist before construction.
        this.flagged=(channelId== LKApp.instance.session.getUserId()) ? true : false;

        // hasSummary and order come last in the parameter list, although order is declared earlier
        // among the fields.
        this.hasSummary=hasSummary;
        this.order=order;
    }

    /**
     * Leaves flagged false, counters such as approvalStatus and chatUnreadCount at 0, and
     * createdDate null. This is the only constructor that sets channelName.
     */
    public Kast2(long kastId,long channelId,long timestamp,String subject,String createdOn,String title,String channelName,int urlPath, int urlType,
                 String url,String mediaPath,long sizeBytes){

        this.kastId=kastId;
        this.channelId=channelId;
        this.timestamp=timestamp;
        this.subject=subject;
        this.createdOn=createdOn;
        this.title=title;
        this.channelName=channelName;
        this.urlPath=urlPath;
        this.urlType=urlType;
        this.url=url;
        this.mediaPath=mediaPath;
        this.sizeBytes=sizeBytes;
    }
}
