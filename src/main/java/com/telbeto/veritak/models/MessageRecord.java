/*
 * Builds a list entry for a message row and fills in extra state from a LocalDataStore while it is
 * being constructed. For type 1 it reads the kast row for threadId and rowId into a Kast2. Every
 * type then gets a chat status for channelId and threadId, and type 0 also gets an unread count
 * for rowId and threadId. Construction therefore does store work on whatever thread creates the
 * record.
 */
package com.telbeto.veritak.models;

import android.content.Context;
import android.database.Cursor;

import com.telbeto.veritak.core.LocalDataStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public
class MessageRecord
{
    public long     rowId;
    public long     threadId         = 0;
    public long     channelId        = 0;
    public int      type             = 0;
    public String   remoteId         = null;
    public String   channel          = null;
    /**
     * Stays null unless type is 1 and the store returns a row.
     */
    public Kast2    kast             = null;
    public String   chatStatus       = "";
    public boolean  isChat           = false;
    public int      unreadCount      = 0;
    public boolean  isApproval       = false;


    public
    MessageRecord(long rowId,
                  int type,
                  String channel,
                  long channelId,
                  long threadId,
                  String remoteId,
                  Context ctx,
                  int chatFlag,
                  int approvalFlag)
    {
        this.threadId   = threadId;
        this.channelId  = channelId;
        this.rowId      = rowId;
        this.channel    = channel;
        this.type       = type;
        this.remoteId   = remoteId;
        // Only exactly 1 counts as true; 0, 2 or any other value gives false, and approvalFlag is
        // treated the same way.
        this.isChat     = chatFlag == 1;
        this.isApproval = approvalFlag == 1;

        // A new store is made from ctx for each record.
        LocalDataStore store = new LocalDataStore(ctx);

        // type 1 rows load their full details
        if (type == 1)
        {
            // threadId is passed before rowId.
            Cursor c = store.queryKastRow(threadId, rowId);
            // An empty cursor leaves kast null and moves on to the chat status.
            if (c.moveToFirst())
            {
                // Column names must match the table as spelled, for example KastCategeory and
                // MessageDelveryStatus. The first 23 lookups use getColumnIndex, which gives -1
                // for a missing column; the rest use getColumnIndexOrThrow, which throws
                // IllegalArgumentException instead.
                kast = new Kast2(  c.getLong(c.getColumnIndex("_id")),
                        c.getLong(c.getColumnIndex("ChannelID")),
                        c.getLong(c.getColumnIndex("KastServerID")),
                        c.getString(c.getColumnIndex("ReceivedOn")),
                        c.getString(c.getColumnIndex("CreatedOn")),
                        c.getInt(c.getColumnIndex("IsRead")),
                        c.getInt(c.getColumnIndex("IsBookMarked")),
                        c.getInt(c.getColumnIndex("KastCategeory")),
                        c.getInt(c.getColumnIndex("URLPath")),
                        c.getInt(c.getColumnIndex("URLType")),
                        c.getString(c.getColumnIndex("URL")),
                        c.getString(c.getColumnIndex("MediaPath")),
                        c.getString(c.getColumnIndex("MsgSummary")),
                        c.getInt(c.getColumnIndex("HasNewUpdate")),
                        c.getString(c.getColumnIndex("Title")),
                        c.getInt(c.getColumnIndex("ApprovalStatus")),
                        c.getInt(c.getColumnIndex("IsApprovalReceipt")),
                        c.getInt(c.getColumnIndex("KastChatType")),
                        c.getInt(c.getColumnIndex("ChatUnreadCount")),
                        c.getInt(c.getColumnIndex("KastChatUserStatus")),
                        c.getLong(c.getColumnIndex("LastChatThreadID")),
                        c.getInt(c.getColumnIndex("IsParticipated")),
                        c.getInt(c.getColumnIndex("IsPollClosed")),
                        c.getInt(c.getColumnIndexOrThrow("MessageContentType")),
                        c.getString(c.getColumnIndexOrThrow("MessageContent")),
                        c.getInt(c.getColumnIndexOrThrow("IsMyMsg")),
                        c.getInt(c.getColumnIndexOrThrow("MessageDelveryStatus")),
                        c.getString(c.getColumnIndexOrThrow("MsgFromName")),
                        parseDate(c.getString(c.getColumnIndexOrThrow("CreatedDate"))),
                        c.getInt(c.getColumnIndexOrThrow("isChatRead")),
                        c.getLong(c.getColumnIndexOrThrow("ServerFromId")),
                        c.getInt(c.getColumnIndexOrThrow("CanDelete")),
                        c.getString(c.getColumnIndexOrThrow("OrginKastChannel")),
                        c.getString(c.getColumnIndexOrThrow("KastedBy")),
                        c.getInt(c.getColumnIndexOrThrow("KastContentType")),
                        c.getString(c.getColumnIndexOrThrow("KastUpdatedOn")),
                        c.getInt(c.getColumnIndexOrThrow("HasSummary")),
                        c.getInt(c.getColumnIndexOrThrow("PaymentType"))
                );
            }

            // Closed whether or not a row was found.
            c.close();
        }
        // load threadId chat status
        chatStatus = store.getChatStatus(channelId, threadId);


        // Unread counts are loaded only for type 0 rows; other types keep 0.
        if (this.type == 0)
            unreadCount = store.countUnread(rowId, threadId);

    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss as UTC; null input or any exception gives null.
     */
    Date parseDate(String rawDate)
    {
        Date date = null;
        if (rawDate != null)
        {
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try
            {
                originalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = originalFormat.parse(rawDate);
            } catch (Exception e)
            { /* silent */ }
        }
        return date;
    }



}
