/*
 * Turns message rows from LocalDataStore into Kast2 objects. loadMessages queries either every
 * message of a channel or those matching a search key, builds one Kast2 per row in cursor order,
 * closes the cursor and returns the list. parseDate supplies the Date for the CreatedDate
 * argument.
 */
package com.telbeto.veritak.utils;

import android.content.Context;
import android.database.Cursor;

import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Kast2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class MessageMapper {
    Context context;
    public MessageMapper(Context _context){
        context = _context;
    }

    /**
     * Returns an empty list, not null, when the query has no rows; order follows the rows the
     * store returns.
     */
    public ArrayList<Kast2> loadMessages(long cID, String searchKey){
        ArrayList<Kast2> list = new ArrayList<Kast2>();
        Cursor kastIDs;

        // A null or empty key loads the whole channel; any other key, even whitespace, goes to
        // searchKasts.
        if (searchKey == null || searchKey.length() <= 0) {
            LocalDataStore database = new LocalDataStore(context);
            kastIDs = database.getKastsByChannel(cID);
        } else {
            LocalDataStore database = new LocalDataStore(context);
            kastIDs = database.searchKasts(cID, searchKey);
        }

        // moveToFirst and the do-while are only reached with at least one row; the loop ends once
        // moveToNext passes the last row.
        if (kastIDs.getCount() >= 1) {
            kastIDs.moveToFirst();
            do {
                // Arguments are positional, so their order must match the Kast2 constructor's
                // parameters; adding or moving a column means changing both. The first lookups use
                // getColumnIndex, which returns -1 for a missing column, while the later ones use
                // getColumnIndexOrThrow, which throws IllegalArgumentException instead.
                Kast2 k=   new Kast2(kastIDs.getLong(kastIDs
                        .getColumnIndex("_id")),
                        kastIDs.getLong(kastIDs
                                .getColumnIndex("ChannelID")),
                        kastIDs.getLong(kastIDs
                                .getColumnIndex("KastServerID")),
                        kastIDs.getString(kastIDs
                                .getColumnIndex("ReceivedOn")),
                        kastIDs.getString(kastIDs
                                .getColumnIndex("CreatedOn")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("IsRead")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("IsBookMarked")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("KastCategeory")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("URLPath")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("URLType")),
                        kastIDs.getString(kastIDs
                                .getColumnIndex("URL")),
                        kastIDs.getString(kastIDs
                                .getColumnIndex("MediaPath")),
                        kastIDs.getString(kastIDs
                                .getColumnIndex("MsgSummary")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("HasNewUpdate")),
                        kastIDs.getString(kastIDs.
                                getColumnIndex("Title")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("ApprovalStatus")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("IsApprovalReceipt")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("KastChatType")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("ChatUnreadCount")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("KastChatUserStatus")),
                        kastIDs.getLong(kastIDs
                                .getColumnIndex("LastChatThreadID")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("IsParticipated")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndex("IsPollClosed")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndexOrThrow("MessageContentType")),
                        kastIDs.getString(kastIDs
                                .getColumnIndexOrThrow("MessageContent")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndexOrThrow("IsMyMsg")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndexOrThrow("MessageDelveryStatus")),
                        kastIDs.getString(kastIDs
                                .getColumnIndexOrThrow("MsgFromName")),
                        parseDate(kastIDs.getString(kastIDs
                                .getColumnIndexOrThrow("CreatedDate"))),
                        kastIDs.getInt(kastIDs
                                .getColumnIndexOrThrow("isChatRead")),
                        kastIDs.getLong(kastIDs
                                .getColumnIndexOrThrow("ServerFromId")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndexOrThrow("CanDelete")),
                        kastIDs.getString(kastIDs
                                .getColumnIndexOrThrow("OrginKastChannel")),
                        kastIDs.getString(kastIDs
                                .getColumnIndexOrThrow("KastedBy")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndexOrThrow("KastContentType")),
                        kastIDs.getString(kastIDs
                                .getColumnIndexOrThrow("KastUpdatedOn")),
                        kastIDs.getInt(kastIDs
                                .getColumnIndexOrThrow("HasSummary")),
                                kastIDs.getInt(kastIDs
                                        .getColumnIndexOrThrow("PaymentType")));

                list.add(k);
                kastIDs.moveToNext();
            } while (!kastIDs.isAfterLast());
        }
        // The cursor is closed whether or not any rows were found.
        kastIDs.close();
        return list;
    }

    /**
     * Reads text in the pattern yyyy-MM-dd HH:mm:ss as UTC, so the Date is the same instant on any
     * device time zone. Returns null for null input or text that fails to parse. A new formatter
     * per call means no formatter state is shared between threads.
     */
    Date parseDate(String createdDate) {
        Date date = null;
        if (createdDate != null) {
            SimpleDateFormat postFormater = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            try {
                postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = postFormater.parse(createdDate);
            } catch (Exception e) {
            }
        }
        return date;
    }
}
