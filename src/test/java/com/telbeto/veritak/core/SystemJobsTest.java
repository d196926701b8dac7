package com.telbeto.veritak.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.fcm.LKFirebaseInstanceIdService;
import com.telbeto.veritak.fcm.LKFirebaseMessagingService;
import com.telbeto.veritak.receivers.LKBootReceiver;
import com.telbeto.veritak.receivers.LKKastAutoDelete;
import com.telbeto.veritak.receivers.LocationProviderReceiver;
import com.telbeto.veritak.utils.ServiceAlarmStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The system jobs: start-up, location sharing, wake-ups by push, boot and alarm, and
 * housekeeping / server orders, each through the app's own receivers, services and handler; the server's
 * version message (sent by the stand-in's author side) leads to the upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class SystemJobsTest {

    private LKApp app;
    private LocalDataStore store;
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() {
        app = (LKApp) RuntimeEnvironment.getApplication();
        store = new LocalDataStore(app);
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        app.stopSyncManager();
        ConnectionHolder.instance = null; // holds this test's application session
        ServerConfig.showChannelDesc = 0;
    }

    /** The settings row registration leaves, loaded into the session. */
    private void registered() {
        ContentValues v = new ContentValues();
        v.put("DeviceID", "dev1");
        v.put("ServerDeviceID", "17");
        v.put("DeviceRegistrationStatus", 1);
        v.put("xmppSystemAckUser", "systemack@localhost");
        store.getWritableDatabase().insert("LK_Settings", null, v);
        app.session.loadSettingsFromDb();
    }

    private long channel(long serverId) {
        Bundle b = new Bundle();
        b.putLong("serverChannelID", serverId);
        b.putString("channelName", "Chan" + serverId);
        b.putString("channelHandle", "c" + serverId);
        return store.insertChannel(b, false);
    }

    private void sql(String sql, Object... args) {
        store.getWritableDatabase().execSQL(sql, args);
    }

    private List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        Cursor c = store.getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    /** An lkkast message as the server sends it, through the app's own parser and handler. */
    private void serverSends(String fields) {
        ConnectionHolder h = ConnectionHolder.getInstance(app);
        h.processBundle(h.parseBundle("<lkkast>" + fields + "</lkkast>"), true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started service, past the push token's: with Play services there, loading settings fetches the token on a thread. */
    private String nextService() {
        Intent i;
        do i = shadowOf(app).getNextStartedService();
        while (i != null && i.getComponent().getClassName().equals(LKFirebaseInstanceIdService.class.getName()));
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void startLoadsStoredStateSchedulesTheAlarmAndKeepsCrashReports() {
        registered();
        sql("INSERT INTO LK_BasicSettings (FeedbackEmail, LocUpdateFrequency, RequireLocUpdate) VALUES (?, ?, ?)",
                "help@example.org", 45, 0);
        final List<Throwable> platform = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.add(e));

        app.onCreate();                                      // the process starts again over the stored state

        assertEquals("dev1", app.session.deviceId);
        assertEquals(1, app.session.deviceRegistrationStatus);
        assertEquals("help@example.org", ServerConfig.feedbackEmail);
        assertEquals(45, ServerConfig.locUpdateFrequency);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(5 * 60000L, alarm.interval);
        assertEquals(ServiceAlarmStarter.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        List<String> reports = rows("SELECT LogText FROM LK_Log WHERE LogType = 3");
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).startsWith("Exception Report : java.lang.RuntimeException: boom"));
        assertEquals(crash, platform.get(0));                // then the platform's handler still runs
    }

    @Test
    public void locationIsSharedWhileAProviderIsOnAndARegularIntervalChannelIsSubscribed() {
        registered();
        long ch = channel(31);
        sql("UPDATE LK_Channel SET ReqRegularIntervalLoc = 1 WHERE _id = ?", ch);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        new LocationProviderReceiver().onReceive(app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertNotNull(app.syncManager);
        assertTrue(app.pendingKey.startsWith("dev1"));

        final List<Intent> seen = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, new IntentFilter("LOCATION_UPDATE"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // the fused provider hands the same fix to the tracker's listener
        app.syncManager.onLocationChanged(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("12.5", seen.get(0).getStringExtra("latitude"));
        app.session.loadSettingsFromDb();
        assertEquals("12.5", app.session.locationLat);
        assertEquals("77.25", app.session.locationLong);
        List<String> sent = rows("SELECT Content FROM LK_PendingMessage WHERE AckType = 70");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("<lat>12.5</lat><lon>77.25</lon><track_id>" + app.pendingKey + "</track_id>"));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        new LocationProviderReceiver().onReceive(app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertNull(app.syncManager);
        assertEquals("", app.pendingKey);
    }

    @Test
    public void pushBootAndAlarmWakeTheServiceAndThePushedKastIsStored() {
        // no device yet: boot starts nothing
        new LKBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextService());

        registered();
        channel(36);
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("from", "sender");
        push.putExtra("rawdata", "<lkkast><msgtype>KAST</msgtype><channelid>36</channelid><kastid>3600</kastid>"
                + "<uid>1</uid><notify>0</notify><title>Pushed</title><description>By push</description>"
                + "<createdon>2026-01-02 03:04:05</createdon><kc>0</kc></lkkast>");
        LKFirebaseMessagingService fcm = Robolectric.buildService(LKFirebaseMessagingService.class).create().get();
        fcm.handleIntent(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LimeKastService.class.getName(), nextService());
        assertNotEquals(0L, store.getKastLocalId(3600L));

        new LKBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LimeKastService.class.getName(), nextService());

        Robolectric.buildService(ServiceAlarmStarter.class).create().startCommand(0, 1);
        assertEquals(LimeKastService.class.getName(), nextService());

        // a new push token goes to the server once (mtype 10 in the queue) and is kept
        Robolectric.buildService(LKFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, store.getFcmToken());
        List<String> sent = rows("SELECT Content FROM LK_PendingMessage WHERE AckType = 32 AND UID = ?", "Token_" + token);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("<deviceid>dev1</deviceid><notifkey>" + token + "</notifkey>"));

        // the started service stays (sticky), books the daily auto-delete and asks for a restart when its task goes
        ServiceController<LimeKastService> svc = Robolectric.buildService(LimeKastService.class).create();
        assertEquals(Service.START_STICKY, svc.get().onStartCommand(new Intent(), 0, 1));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.interval == AlarmManager.INTERVAL_DAY
                && LKKastAutoDelete.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
        svc.get().onTaskRemoved(new Intent());
        String restart = app.getString(R.string.config_restartsrvintent);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> restart.equals(i.getAction())));
        svc.destroy();
    }

    @Test
    public void autoDeleteRemovesOldReadKastsAndServerOrdersDeleteAndRestyle() {
        registered();
        long ch = channel(37);
        sql("UPDATE LK_Channel SET HasAutoDeleteKast = 1, AutoDeleteDays = 2, AutoDeleteIncludeUnRead = 0 WHERE _id = ?", ch);
        for (int k = 1; k <= 3; k++) {
            serverSends("<msgtype>KAST</msgtype><channelid>37</channelid><kastid>370" + k + "</kastid><uid>" + k
                    + "</uid><notify>0</notify><title>K" + k + "</title><createdon>2026-01-02 03:04:05</createdon><kc>0</kc>");
        }
        sql("UPDATE LK_Kast SET ReceivedOn = datetime('now', '-5 days'), IsRead = 1 WHERE KastServerID = 3701");
        sql("UPDATE LK_Kast SET ReceivedOn = datetime('now', '-5 days'), IsRead = 0 WHERE KastServerID = 3702");
        sql("UPDATE LK_Kast SET IsRead = 1 WHERE KastServerID = 3703");

        new LKKastAutoDelete().onReceive(app, new Intent());
        assertEquals(0L, store.getKastLocalId(3701L));          // old and read
        assertNotEquals(0L, store.getKastLocalId(3702L));       // old but unread
        assertNotEquals(0L, store.getKastLocalId(3703L));       // read but new

        // the server deletes one kast, then the whole channel
        serverSends("<msgtype>DELETE_REQUEST</msgtype><type>1</type><channelid>37</channelid><kasts>3702</kasts>");
        assertEquals(List.of("1", "0"), rows("SELECT IsDeleted FROM LK_Kast ORDER BY KastServerID"));
        serverSends("<msgtype>DELETE_REQUEST</msgtype><type>2</type><channelid>37</channelid>");
        assertEquals(List.of("0"), rows("SELECT IsSubscribed FROM LK_Channel WHERE _id = ?", String.valueOf(ch)));
        assertEquals(List.of("1", "1"), rows("SELECT IsDeleted FROM LK_Kast ORDER BY KastServerID"));

        // pushed settings are applied, stored, and the home screen is told to rebuild
        final List<String> ui = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ui.add(intent.getAction());
            }
        }, new IntentFilter("LKAPP.UI.CHANGE"));
        serverSends("<msgtype>APP_SETTINGS</msgtype><settings>{\"feedbackemail\":\"ops@example.org\",\"freqnsec\":60,"
                + "\"showchanneldescription\":1}</settings>");
        assertEquals("ops@example.org", ServerConfig.feedbackEmail);
        assertEquals(List.of("ops@example.org"), rows("SELECT FeedbackEmail FROM LK_BasicSettings"));
        assertEquals(List.of("LKAPP.UI.CHANGE"), ui);
        ActivityController<HomeActivity> inbox = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra("FragmentToPlace", "KastInbox").putExtra("channelID", channel(38)).putExtra("channelName", "Chan38")
                .putExtra("channelServerID", 38L).putExtra("channelDesc", "Harbour news"));
        inbox.get().setTheme(R.style.AppTheme);
        assertTrue(inbox.setup().get().findViewById(R.id.fki_channel_desc).isShown());     // the channel's description shows

        // a remote reset wipes the device's content
        serverSends("<msgtype>DELETE_REQUEST</msgtype><type>3</type>");
        assertEquals(List.of("0", "0"), rows("SELECT (SELECT COUNT(*) FROM LK_Channel) UNION ALL SELECT (SELECT COUNT(*) FROM LK_Kast)"));
    }

    @Test
    public void aVersionMessageFromTheServerLeadsToTheUpgrade() throws Exception {
        TestBackend.start();
        TestBackend.connectApp(store);
        try {
            String apk = TestBackend.base + "/files/veritak.apk";
            TestBackend.post("/author/send", "msgtype=VERSION_UPGRADE_INFO&deviceid=" + app.session.deviceId + "&android_current=2"
                    + "&android_min=1&update_type=1&info=Version+2+is+out&android_download=" + URLEncoder.encode(apk, "UTF-8"));
            Intent[] opened = new Intent[1];
            TestBackend.waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
            assertEquals(apk, opened[0].getDataString());
            assertEquals("Version 2 is out",
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString());
        } finally {
            TestBackend.disconnectApp();
        }
    }
}
