/*
 * Builds the pages of a swipeable view of forms. The constructor fills items once, either from
 * rows of a LocalDataStore cursor chosen by the request source or from SearchResultHolder.items,
 * and sets position to the page that should open first. getItem then turns one item into a
 * fragment and passes kastID, channelName and requestFrom to it in a Bundle. The cursor is closed
 * at the end of the constructor, so loadItems can only read it before that point.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telbeto.veritak.activities.CabinetListActivity;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.cache.SearchResultHolder;
import com.telbeto.veritak.fragments.ChatFragment;
import com.telbeto.veritak.fragments.ContactFragment;
import com.telbeto.veritak.fragments.KastListFragment;
import com.telbeto.veritak.fragments.PeopleFragment;
import com.telbeto.veritak.models.BaseForm;
import com.telbeto.veritak.models.FormData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pager over forms for one request source; the source string picked in the constructor decides
 * whether pages come from a database cursor or from SearchResultHolder, and getItem branches on
 * each item's kastCategory.
 */
public class KastPagerAdapter extends FragmentStatePagerAdapter {

    public LocalDataStore db;
    public Cursor cursor;
    /**
     * Index of the item whose kastId matches the id given to the constructor; stays 0 when nothing
     * matches.
     */
    public int position;
    public ArrayList<BaseForm> items = new ArrayList<>();
    /**
     * Holds the constructor's from value and is passed to every page as requestFrom.
     */
    private String requestType = "";

    public KastPagerAdapter(FragmentManager fm, Context c, long creatorId, long channelId,
                            String from, String filter) {
        super(fm);

        db = new LocalDataStore(c);
        requestType = from;
        switch (from) {
            case "AutoSubmitForm":
                cursor = db.getAutoSubmitForms(channelId);
                break;
            case "Inbox":
                // Inbox with a non-empty filter uses the filtered query and breaks here; a null or
                // empty filter falls through to the unfiltered inbox.
                if (filter != null)
                    if (!filter.isEmpty()) {
                        cursor = db.getFilteredInboxKasts(creatorId, filter);
                        break;
                    }

                cursor = db.getInboxKasts(creatorId);
                break;
            case "Bookmark":
                cursor = db.getBookmarkedKasts();
                break;
            case "Unread":
                cursor = db.getUnreadKasts(filter);
                break;
            case "SubmittedForms":
                cursor = db.getSubmittedForms(filter);
                break;
            case "Chat":
                cursor = db.getChatKasts(channelId);
                break;
            case "CABINET":
                String folderName = "";
                try {
                    // The filter is parsed as JSON and its folderKey entry names the folder;
                    // invalid JSON is ignored and folderName keeps its initial empty value.
                    JSONObject filterObj = new JSONObject(filter);
                    folderName = filterObj.optString(CabinetListActivity.folderKey);
                } catch (JSONException e) {

                }

                cursor = db.getCabinetKasts(creatorId, folderName);
                break;
            // Shows every search result and opens on the one whose kastId matches channelId; with
            // no match, position keeps its default of 0.
            case "DIRECTORY": {

                items.addAll(SearchResultHolder.items);
                int counter = 0;
                for (FormData f : SearchResultHolder.items) {
                    if (f.kastId == channelId) {
                        position = counter;
                        break;
                    }

                    counter++;
                }

                // Returns before loadItems and the close, so cursor stays null for search-result
                // sources.
                return;
            }

            // Only the matching search result becomes a page, so items holds one entry, or none if
            // no kastId matches. position is the index in SearchResultHolder.items, so a match at
            // index 3 gives position 3 while getCount is 1.
            case "CONTACT": {

                int counter = 0;
                for (FormData f : SearchResultHolder.items) {
                    if (f.kastId == channelId) {
                        position = counter;
                        items.add(SearchResultHolder.items.get(position));
                        break;
                    }

                    counter++;
                }

                return;
            }
        }

        // All rows are copied into items before the cursor is closed, so later calls never touch
        // the cursor.
        loadItems(channelId);
        cursor.close();
    }

    // POSITION_NONE, so pages are rebuilt whenever the data changes
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    @Override
    public Fragment getItem(int position) {

        // The position parameter hides the field; all three values come from the same item.
        int type = items.get(position).kastCategory;
        long channelId = items.get(position).kastId;
        String channelName = items.get(position).channelName;

        Bundle args = new Bundle();
        args.putLong("kastID", channelId);
        args.putString("channelName", channelName);
        args.putString("requestFrom", requestType);


        Fragment fragment = null;
        switch (type) {
            case 1:
                // A category-1 item becomes a PeopleFragment only when directoryType is 1,
                // channelType is 7 and urlPath is 0 or 1; every other category-1 item gets a
                // KastListFragment.
                if (items.get(position).directoryType == 1 && items.get(position).channelType == 7 && (items.get(position).urlPath == 1 || items.get(position).urlPath == 0)) {
                    fragment = new PeopleFragment();
                    // This reads the SearchResultHolder.items entry whose kastId matches the shown
                    // item.
                    if (SearchResultHolder.items != null)
                        for (FormData f : SearchResultHolder.items)
                            if (f.kastId == channelId) {
                                args.putInt("icnColor", f.color);
                                break;
                            }

                } else
                    fragment = new KastListFragment();
                break;
            case 2:
                fragment = new ChatFragment();
                break;
            case 3:
                fragment = new ContactFragment();
                break;
        }

        // A kastCategory other than 1, 2 or 3 leaves fragment null and this call throws.
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Appends one BaseForm per cursor row and records the index of the row whose kastId equals
     * createdId; with no match, position keeps its earlier value.
     */
    public void loadItems(long createdId) {

        // The do-while reads a row before checking isAfterLast, so this guard keeps an empty
        // cursor from being read and leaves items empty.
        if (cursor.getCount() >= 1) {

            cursor.moveToFirst();
            int pos = 0;
            do {

                // getColumnIndex returns -1 for a missing column, while CanDelete uses
                // getColumnIndexOrThrow and fails with IllegalArgumentException. CanDelete becomes
                // true only for the value 1.
                BaseForm base = new BaseForm(
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("ReceivedOn")),
                        cursor.getInt(cursor.getColumnIndex("IsRead")),
                        cursor.getInt(cursor.getColumnIndex("IsMarkedRead")),
                        cursor.getInt(cursor.getColumnIndex("IsBookMarked")),
                        cursor.getInt(cursor.getColumnIndex("HasNewUpdate")),
                        cursor.getLong(cursor.getColumnIndex("ChannelID")),
                        cursor.getLong(cursor.getColumnIndex("KastServerID")),
                        cursor.getString(cursor.getColumnIndex("ChannelName")),
                        cursor.getInt(cursor.getColumnIndex("KastCategeory")),
                        cursor.getInt(cursor.getColumnIndex("IsDeleted")),
                        cursor.getString(cursor.getColumnIndex("ChannelHandle")),
                        cursor.getInt(cursor.getColumnIndex("IsKastShareable")),
                        cursor.getLong(cursor.getColumnIndex("KastsChannelServerID")),
                        cursor.getInt(cursor.getColumnIndex("KastChatType")),
                        cursor.getInt(cursor.getColumnIndex("KastChatStatus")),
                        cursor.getInt(cursor.getColumnIndex("KastChatUserStatus")),
                        cursor.getInt(cursor.getColumnIndex("ChatUnreadCount")),
                        cursor.getString(cursor.getColumnIndex("Title")),
                        cursor.getLong(cursor.getColumnIndex("LastChatThreadID")),
                        cursor.getString(cursor.getColumnIndex("chatmobilenumber")),
                        cursor.getInt(cursor.getColumnIndex("ChannelType")),
                        cursor.getInt(cursor.getColumnIndex("ChannelDirectoryType")),
                        cursor.getInt(cursor.getColumnIndex("URLPath")),
                        cursor.getInt(cursor.getColumnIndex("AuthorType")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("CanDelete")) == 1,
                        cursor.getString(cursor.getColumnIndex("KastUpdatedOn")),
                        cursor.getString(cursor.getColumnIndex("LocationLat")),
                        cursor.getString(cursor.getColumnIndex("LocationLong")),
                        cursor.getInt(cursor.getColumnIndex("KastContentType")));

                items.add(base);
                // If several rows share createdId, the last one wins: kastIds 5, 9, 5 with
                // createdId 5 give position 2.
                if (base.kastId == createdId)
                    position = pos;

                pos++;
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
    }

    @Override
    public int getCount() {
        // The page count is fixed by what the constructor loaded.
        return items.size();
    }
}
