/*
 * Plain holder for one kast row, filled by a single constructor that copies thirty positional
 * arguments into public, mutable fields. The constructor has no parameter for isEditable or
 * isSubmitted, so both keep their 0 initializers until someone assigns them. The initializers on
 * urlPath, authorType and canDelete are always overwritten by the constructor.
 */
package com.telbeto.veritak.models;

/**
 * One kast row with its channel and chat state, as the kast pager reads it. Each field holds the
 * cursor column it is named after; updatedMillis holds KastServerID and expiresMillis holds
 * KastsChannelServerID.
 */
public
class BaseForm
{
    public long kastId;
    public String receivedOn;
    public int isRead;
    public int isMarkedRead;
    public int isBookmarked;
    public int hasNewUpdate;
    public long channelId;
    public long updatedMillis;
    public String channelName;
    public int kastCategory;
    public int isDeleted;
    public String channelHandle;
    public int isShareable;
    public long expiresMillis;
    public int chatType;
    public int chatStatus;
    public int chatUserStatus;
    public int chatUnreadCount;
    public String title;
    public long lastChatThreadId;
    public String chatMobileNumber;
    public int channelType;
    public int directoryType;
    /**
     * The 0 initializers here and on authorType are replaced by the constructor argument.
     */
    public int urlPath           =0;
    public int authorType        =0;
    public String kastUpdatedOn;
    public String latitude;
    public String longitude;
    public boolean canDelete     = false;
    public int kastContentType;
    // Set by nothing in the pager's cursor: a message kast's page starts not editable, and its
    // form fragment reports editing through KastActivity.onFlagChanged.
    public int isEditable        =0;
    /**
     * No constructor argument reaches this field, so it starts at 0 for every instance.
     */
    public int isSubmitted       =0;

    /**
     * Many neighbouring parameters share a type (isRead, isMarkedRead, isBookmarked, hasNewUpdate
     * are all int), so passing two of them in the wrong order still compiles and silently swaps
     * values; match callers by position with care.
     */
    public
    BaseForm(long kastId,
             String receivedOn,
             int isRead,
             int isMarkedRead,
             int isBookmarked,
             int hasNewUpdate,
             long channelId,
             long updatedMillis,
             String channelName,
             int kastCategory,
             int isDeleted,
             String channelHandle,
             int isShareable,
             long expiresMillis,
             int chatType,
             int chatStatus,
             int chatUserStatus,
             int chatUnreadCount,
             String title,
             long lastChatThreadId,
             String chatMobileNumber,
             int channelType,
             int directoryType,
             int urlPath,
             int authorType,
             boolean canDelete,
             String kastUpdatedOn,
             String latitude,
             String longitude,
             int kastContentType )
    {
        
        // Assignments follow the field list, not the parameter list, so check by name when adding
        // a column.
        this.kastId         = kastId;
        this.receivedOn     = receivedOn;
        this.isRead         = isRead;
        this.isMarkedRead   = isMarkedRead;
        this.isBookmarked   = isBookmarked;
        this.hasNewUpdate   = hasNewUpdate;
        this.channelId      = channelId;
        this.updatedMillis  = updatedMillis;
        this.channelName    = channelName;
        this.kastCategory   = kastCategory;
        this.isDeleted      = isDeleted;
        this.channelHandle  = channelHandle;
        this.isShareable    = isShareable;
        this.expiresMillis  = expiresMillis;
        this.chatType       = chatType;
        this.chatStatus     = chatStatus;
        this.chatUserStatus = chatUserStatus;
        this.chatUnreadCount = chatUnreadCount;
        this.title          = title;
        this.lastChatThreadId = lastChatThreadId;
        this.chatMobileNumber = chatMobileNumber;
        this.channelType    = channelType;
        this.directoryType  = directoryType;
        this.urlPath        = urlPath;
        this.authorType     = authorType;
        this.canDelete      = canDelete;
        this.kastUpdatedOn  = kastUpdatedOn;
        this.latitude       = latitude;
        this.longitude      = longitude;
        this.kastContentType = kastContentType;
    }
}
