package com.telbeto.veritak.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.telbeto.veritak.core.LocalDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What registration, a subscribed channel, a kast, a poll and a chat message store comes back as
 * their readers read it, and an upgrade from an older file keeps the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class KastDatabaseTest {

    private Context context;
    private LocalDataStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new LocalDataStore(context);
    }

    private long subscribe(long serverId, int channelType) {
        Bundle b = new Bundle();
        b.putLong("serverChannelID", serverId);
        b.putString("channelName", "News");
        b.putString("channelHandle", "news");
        b.putString("channelDescription", "desc");
        b.putInt("ChannelType", channelType);
        b.putInt("isEmailReq", 1);
        return store.insertChannel(b, false);
    }

    private Bundle kast(String msgtype, long serverChannelId, long serverKastId, String title) {
        Bundle b = new Bundle();
        b.putString("msgtype", msgtype);
        b.putLong("serverchannelid", serverChannelId);
        b.putLong("serverkastid", serverKastId);
        b.putString("title", title);
        b.putString("uid", "17");
        return b;
    }

    @Test
    public void registrationRowReadsBackWithDefaults() {
        // the saveDeviceSettings path: clear, master channel, raw insert into LK_Settings
        store.saveFcmToken("tok", 1);
        store.clearSettings();
        Bundle master = new Bundle();
        master.putLong("serverChannelID", 1);
        master.putString("channelName", "Master");
        long sys = store.insertChannel(master, true);
        ContentValues v = new ContentValues();
        v.put("ServerDeviceID", "d17");
        v.put("DeviceID", "local");
        v.put("IsMobileNoVerified", "0");
        v.put("XmppServerPort", "5222");
        v.put("SystemChannelID", sys);
        store.getWritableDatabase().insert("LK_Settings", null, v);
        assertFalse(new LocalDataStore(context).isRegistrationPending());

        Cursor c = new LocalDataStore(context).getSettingsCursor();
        assertTrue(c.moveToFirst());
        assertEquals("local", c.getString(c.getColumnIndexOrThrow("DeviceID")));
        assertEquals(5222, c.getInt(c.getColumnIndexOrThrow("XmppServerPort")));
        assertEquals(sys, c.getLong(c.getColumnIndexOrThrow("SystemChannelID")));
        for (String col : new String[]{"ReceiveMessages", "SendMessages", "AccessWebservices", "IsNotificationEnabled"}) {
            assertEquals(col, 1, c.getInt(c.getColumnIndexOrThrow(col)));
        }
        assertEquals("0", c.getString(c.getColumnIndexOrThrow("JsMobileClintVersion")));
        c.close();
        // a token saved before registration survives the clear
        assertEquals("tok", store.getFcmToken());
        // the master channel is no user subscription
        assertFalse(store.hasSubscribedChannels());
    }

    @Test
    public void subscribedChannelComesBackByServerAndLocalId() {
        long id = subscribe(500, 1);
        assertTrue(store.isChannelSubscribed(500));
        assertEquals(id, store.getChannelIdByServerId(500));
        assertEquals(500, store.getServerChannelId(id));
        assertEquals("News", store.getChannelName(500));
        assertEquals(id, store.getChannelIdByHandle("@news"));
        assertEquals(0, store.getChannelIdByServerId(501));

        // getSubscribedChannel callers read without moveToFirst; both label spellings exist
        Cursor c = store.getSubscribedChannel(id);
        assertEquals(1, c.getInt(c.getColumnIndex("IsEmailReq")));
        assertEquals(1, c.getInt(c.getColumnIndex("isEmailReq")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("SubscApprovalStatus")));
        c.close();

        store.setNotificationMuted(id, 1);
        assertEquals(1, store.getChannelMuteState(500));
        // subscribing again reuses the row
        assertEquals(id, subscribe(500, 1));
    }

    @Test
    public void kastIsStoredForItsChannelAndReadByThePager() {
        long channel = subscribe(600, 1);
        assertFalse(store.saveKast(kast("KAST", 999, 1, "lost")));   // unknown channel
        assertTrue(store.saveKast(kast("KAST", 600, 7001, "Hello"), null));
        long kastId = store.getKastIdByServerId(7001);
        assertEquals("17", store.getKastUid(7001));
        assertEquals(1, store.getUnreadCount(1));

        Cursor list = store.getInboxKasts(channel);
        assertTrue(list.moveToFirst());
        assertEquals("Hello", list.getString(list.getColumnIndex("Title")));
        assertEquals("News", list.getString(list.getColumnIndex("ChannelName")));
        assertEquals(1, list.getInt(list.getColumnIndex("KastCategeory")));
        assertEquals(channel, list.getLong(list.getColumnIndex("ChannelID")));
        list.close();

        Cursor one = store.getKast(kastId);                       // positioned on its row
        assertEquals("Hello", one.getString(one.getColumnIndexOrThrow("Title")));
        one.close();

        store.setKastRead(kastId, 1);
        assertEquals(0, store.getUnreadCount(1));
        assertTrue(store.deleteKast(kastId, channel));
        assertEquals(0, store.getKastIdByServerId(7001));
    }

    @Test
    public void pollOptionsComeBackInOrderWithResults() {
        subscribe(700, 1);
        Bundle b = kast("POLL_NEW", 700, 8001, "");
        b.putString("question", "Tea?");
        b.putInt("optionnos", 2);
        b.putString("option1", "Yes");
        b.putLong("optionserverid1", 11);
        b.putString("option2", "No");
        b.putLong("optionserverid2", 12);
        assertTrue(store.savePoll(b, null));
        long kastId = store.getKastIdByServerId(8001);

        Bundle result = kast("POLL_CLOSE", 700, 8001, "");
        result.putLong("optionserverid2", 12);
        result.putLong("optioncount2", 5);
        assertTrue(store.updatePollResult(result));

        Cursor c = store.getPollKast(kastId);                     // positioned on the first option
        assertEquals(2, c.getCount());
        assertEquals("Tea?", c.getString(c.getColumnIndexOrThrow("Question")));
        assertEquals("Yes", c.getString(c.getColumnIndexOrThrow("Option")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("IsPollClosed")));
        assertEquals(5, c.getInt(c.getColumnIndexOrThrow("TotalCount")));
        assertTrue(c.moveToNext());
        assertEquals(12, c.getLong(c.getColumnIndexOrThrow("OptionServerID")));
        assertEquals(5, c.getInt(c.getColumnIndexOrThrow("Count")));
        c.close();
    }

    @Test
    public void chatMessageCreatesItsThreadAndAnEchoIsAReceipt() {
        subscribe(800, 1);
        store.saveKast(kast("KAST", 800, 9001, "Topic"));
        Bundle m = new Bundle();
        m.putString("msgtype", "KAST_CHAT");
        m.putInt("ctt", 1);
        m.putString("ctid", "T1");
        m.putLong("serverchannelid", 800);
        m.putLong("serverkastid", 9001);
        m.putInt("cmct", 0);
        m.putString("cmc", "hi there");
        m.putString("cmfn", "Ann");
        m.putString("cmfp", "+15550001");
        m.putString("cmuid", "u-1");
        m.putString("cmdid", "d99");
        assertEquals(2, store.saveKastChatMessage(m));
        assertEquals(1, store.saveKastChatMessage(m));            // same uid again: delivery receipt

        Cursor t = store.getChatThread("T1");                    // positioned on the thread
        assertEquals(store.getKastIdByServerId(9001), t.getLong(t.getColumnIndex("KastID")));
        assertEquals("Topic", t.getString(t.getColumnIndex("Title")));
        t.close();
        assertEquals(1, store.getUnreadChatCount(store.getKastIdByServerId(9001)));

        Cursor list = store.getChatThreadsWithKasts();
        assertTrue(list.moveToFirst());
        assertEquals("hi there", list.getString(list.getColumnIndex("MessageContent")));
        assertEquals(1, list.getInt(list.getColumnIndex("KCU")));
        assertEquals(store.getKastIdByServerId(9001), list.getLong(list.getColumnIndex("kastID")));   // label as the list reads it
        list.close();
    }

    @Test
    public void upgradeFromAnOlderFileKeepsTheRows() {
        // a version-1 file: a settings table with fewer columns and no kast table
        store.close();
        context.deleteDatabase(KastDatabase.databaseName);
        context.getDatabasePath(KastDatabase.databaseName).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(KastDatabase.databaseName), null);
        old.execSQL("CREATE TABLE LK_Settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, ServerDeviceID TEXT, DeviceID TEXT)");
        old.execSQL("INSERT INTO LK_Settings (ServerDeviceID, DeviceID) VALUES ('d5', 'kept')");
        old.setVersion(1);
        old.close();

        LocalDataStore upgraded = new LocalDataStore(context);
        Cursor c = upgraded.getSettingsCursor();
        assertTrue(c.moveToFirst());
        assertEquals("kept", c.getString(c.getColumnIndexOrThrow("DeviceID")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("SendMessages")));
        c.close();
        assertEquals(KastDatabase.DB_VERSION, upgraded.getWritableDatabase().getVersion());
        subscribe(900, 1);
        assertTrue(upgraded.saveKast(kast("KAST", 900, 1, "after upgrade")));
    }
}
