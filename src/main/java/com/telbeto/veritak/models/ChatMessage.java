package com.telbeto.veritak.models;

/**
 * One chat message row. The chat screens read several values under more than one name; those
 * names are set once here and only downloadState, uploadState, previewFlag, fileName, duration
 * and selected change afterwards:
 * id, dbId and rowId are the message row id; chatId and threadId the thread (its media folder is
 * "Chat/&lt;id&gt;"); contentType and mediaType the content type; uid, transferKey and taskKey the
 * message uid; side, outgoing and messageType are 1 for the user's own message; fileSize and size
 * the media size.
 */
public
class ChatMessage
{
    public int id;
    public int dbId;
    public int rowId;
    public long chatId;
    public long threadId;
    public int contentType;
    public int mediaType;
    public int messageType;
    public String text;
    public String creatorName;
    public String creatorPhone;
    public String photoUrl;
    public String timestamp;
    public String fileName;
    public int senderType;
    public int readFlag;
    public String uid;
    public String transferKey;
    public String taskKey;
    public int deliveryStatus;
    public int side;
    public int outgoing;
    public int systemType;
    public int downloadState;
    public int previewFlag;
    public int fileSize;
    public int size;
    public int threadType;
    public int uploadState;
    public String remoteUrl;
    public long duration;
    public boolean selected = false;

    public ChatMessage(int id, long threadId, int contentType, String text, String fromName, String fromNo,
                       String fromPhoto, String createdDate, String receivedDate, String mediaPath, int fromUserType,
                       int isRead, String uid, int deliveryStatus, int isMyMsg, int sysMsgType, int downloadState,
                       int previewFlag, int mediaSize, int streamingType, int threadType, int uploadState,
                       String mediaUrl, long duration, String fromDid)
    {
        this.id = id;
        this.dbId = id;
        this.rowId = id;
        this.chatId = threadId;
        this.threadId = threadId;
        this.contentType = contentType;
        this.mediaType = contentType;
        this.messageType = isMyMsg;
        this.text = text;
        this.creatorName = fromName;
        this.creatorPhone = fromNo;
        this.photoUrl = fromPhoto;
        this.timestamp = createdDate;
        this.fileName = mediaPath;
        this.senderType = fromUserType;
        this.readFlag = isRead;
        this.uid = uid;
        this.transferKey = uid;
        this.taskKey = uid;
        this.deliveryStatus = deliveryStatus;
        this.side = isMyMsg;
        this.outgoing = isMyMsg;
        this.systemType = sysMsgType;
        this.downloadState = downloadState;
        this.previewFlag = previewFlag;
        this.fileSize = mediaSize;
        this.size = mediaSize;
        this.threadType = threadType;
        this.uploadState = uploadState;
        this.remoteUrl = mediaUrl;
        this.duration = duration;
    }
}
