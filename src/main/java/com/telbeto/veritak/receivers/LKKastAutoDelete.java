/*
 * Removes expired kasts when its broadcast arrives. deleteExpired walks each row of the
 * auto-delete settings. For each row it asks LocalDataStore for kasts expired under that row's day
 * count and unread flag, then deletes them one by one, passing the setting row's id along.
 * onReceive swallows any exception, so a failure ends the sweep quietly.
 */
package com.telbeto.veritak.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;

public class LKKastAutoDelete extends BroadcastReceiver{
    public void deleteExpired() {
        String appFolder = LKApp.instance.getFilesDir().toString();
        LocalDataStore localDataStore = new LocalDataStore(LKApp.instance.getApplicationContext());
        Cursor cursor = localDataStore.getAutoDeleteSettings();
        // The count check is needed because a do-while reads before testing; without it, an empty
        // cursor would be read with no current row.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long kastId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                int autoDeleteDays = cursor.getInt(cursor.getColumnIndexOrThrow("AutoDeleteDays"));
                int includeUnRead = cursor.getInt(cursor.getColumnIndexOrThrow("AutoDeleteIncludeUnRead"));
                Cursor s = localDataStore.getExpiredKasts(kastId, autoDeleteDays, includeUnRead);
                int expiredKastCount = s.getCount();
                if (expiredKastCount > 0) {
                    s.moveToFirst();
                    do {
                        long currentKastId = s.getLong(s.getColumnIndexOrThrow("_id"));
                        localDataStore.deleteKast(currentKastId, kastId);
                        s.moveToNext();
                    } while (!s.isAfterLast());
                }
                // Each inner cursor is closed before the next settings row is read.
                s.close();
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
        cursor.close();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            deleteExpired();
        } catch (Exception e) {

        }
    }
}
