package com.telbeto.veritak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.URLEncoder;
import java.util.List;

/**
 * Screen jobs: subscriber list and location track, reception range, paying, app settings and
 * content shared from other apps. The subscriber list / location track and paying tests run
 * against the backend stand-in with the device registered and connected over XMPP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class SettingsJobsTest {

    private LocalDataStore store;
    private ServiceController<LimeKastService> service;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void setUp() {
        store = new LocalDataStore(LKApp.instance);
    }

    @After
    public void tearDown() {
        TestBackend.disconnectApp();
        if (service != null) service.destroy();
        LKApp.instance.stopSyncManager();
        LKApp.paymentInProgress = false;
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        c.get().setTheme(R.style.AppTheme);
        return c.setup().get();
    }

    private Intent intent(Class<?> cls) {
        return new Intent(LKApp.instance, cls);
    }

    private String nextStarted(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    /** The settings row registration leaves, without a server. */
    private void registeredOffline() {
        store.getWritableDatabase().execSQL("INSERT INTO LK_Settings (DeviceID, ServerDeviceID, DeviceRegistrationStatus,"
                + " LocationLat, LocationLong) VALUES ('dev1', '17', 1, '12.5', '77.25')");
        LKApp.instance.session.loadSettingsFromDb();
    }

    /** Registers with the backend stand-in through the app's own request and logs in over XMPP. */
    private void registerAndConnect() throws Exception {
        // a device of its own for each test (the key is made from the device ids)
        Settings.Secure.putString(LKApp.instance.getContentResolver(), Settings.Secure.ANDROID_ID, "t" + System.nanoTime());
        service = TestBackend.connectApp(store);
    }

    private long channel(long serverId, int type) {
        Bundle b = new Bundle();
        b.putLong("serverChannelID", serverId);
        b.putString("channelName", "Chan" + serverId);
        b.putString("channelHandle", "c" + serverId);
        b.putInt("ChannelType", type);
        return store.insertChannel(b, false);
    }

    /** What the map stand-in keeps (it draws nothing): its markers, polylines or circles. */
    private static <T> List<T> drawn(GoogleMap map, String what) throws Exception {
        return field(map, what);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** What the WebView does with the gateway page: POSTs the form and reads the page it gets. */
    private static String visit(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String toastText() {
        Toast t = ShadowToast.getLatestToast();
        View v = t.getView();
        TextView msg = v == null ? null : v.findViewById(R.id.toast_msg);
        return msg != null ? msg.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void subscriberListShowsTheChannelsSubscribersAndPlotsATrack() throws Exception {
        registerAndConnect();
        long master = store.getServerChannelId(LKApp.instance.session.systemChannelId);
        // this device shares its location on a regular-interval channel: two fixes on one track
        store.getWritableDatabase().execSQL("UPDATE LK_Channel SET ReqRegularIntervalLoc = 1, ShowLocation = 1 WHERE _id = ?",
                new Object[]{LKApp.instance.session.systemChannelId});
        LocationManager lm = LKApp.instance.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LKApp.instance.startSyncManager();
        for (double lat : new double[]{12.5, 12.6}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(77.25);
            fix.setTime(System.currentTimeMillis());
            LKApp.instance.syncManager.onLocationChanged(fix);
        }
        TestBackend.waitFor(() -> {
            try {
                JSONArray devices = TestBackend.post("/author/state", "").getJSONObject("Data").getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    if (devices.getJSONObject(i).optInt("trackpoints") == 2) return true;
                }
            } catch (Exception e) {
                // not yet
            }
            return false;
        });

        HomeActivity channel = open(HomeActivity.class, intent(HomeActivity.class).putExtra("FragmentToPlace", "KastInbox")
                .putExtra("channelID", LKApp.instance.session.systemChannelId).putExtra("channelName", "Master")
                .putExtra("channelServerID", master).putExtra("channelDesc", ""));
        shadowOf(channel).clickMenuItem(R.id.menu_item_subscriber_list);
        SubscriberListActivity list = open(SubscriberListActivity.class, ChannelJobsTest.started(channel, SubscriberListActivity.class));
        ListView rows = list.findViewById(R.id.contentList);
        TestBackend.waitFor(() -> rows.getAdapter().getCount() == 1);
        EditText field = list.findViewById(R.id.search_txt);                 // Search with the field empty: the list stays
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertEquals(1, rows.getAdapter().getCount());
        field.setText("zzzz");                                               // nobody has it: the server's message, no row
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        TextView empty = list.findViewById(R.id.emptyText);
        TestBackend.waitFor(() -> empty.isShown() && empty.getText().toString().equals("No subscribers found") && rows.getChildCount() == 0);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})   // a drag up the list
            rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rows.getWidth() / 2f, rows.getHeight() / (action == MotionEvent.ACTION_DOWN ? 2f : 4f), 0));
        String mobile = String.valueOf(9_000_000_000L + System.nanoTime() % 1_000_000_000L);
        TestBackend.verifyMobile(LKApp.instance.session.deviceId, mobile, "Me");
        field.setText(mobile);                                               // this device's number: its row
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        TestBackend.waitFor(() -> rows.getAdapter().getCount() == 1);
        View track = ChannelJobsTest.shownRow(rows, 0).findViewById(R.id.show_location);
        assertTrue(track.isShown());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})      // a tap on the row's location button
            track.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, track.getWidth() / 2f, track.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent plot = shadowOf(list).getNextStartedActivity();
        assertEquals(PlotLocationActivity.class.getName(), plot.getComponent().getClassName());
        assertEquals(LKApp.instance.session.deviceId, plot.getStringExtra("subdeviceid"));

        PlotLocationActivity map = open(PlotLocationActivity.class, plot);
        Spinner sessions = map.findViewById(R.id.filter_session);
        TestBackend.waitFor(() -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 2);
        sessions.setSelection(1);
        GoogleMap shown = field(map, "map");
        TestBackend.waitFor(() -> {
            try {
                return drawn(shown, "polylines").size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        List<com.google.android.gms.maps.model.Polyline> lines = drawn(shown, "polylines");
        assertEquals(2, lines.get(0).getPoints().size());
        assertEquals(12.6, lines.get(0).getPoints().get(1).latitude, 1e-9);
    }

    @Test
    public void subscriberListShowsTheServersRefusalAndStopsPaging() throws Exception {
        registeredOffline();
        store.getWritableDatabase().execSQL("UPDATE LK_Settings SET URLSearch = ?", new Object[]{TestBackend.base + "/mobile/urlsearch"});
        LKApp.instance.session.loadSettingsFromDb();
        Intent open = intent(SubscriberListActivity.class);
        open.putExtra("serverChannelID", 99999L);               // no such channel on the server
        SubscriberListActivity list = open(SubscriberListActivity.class, open);
        TextView empty = list.findViewById(R.id.emptyText);
        TestBackend.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("unknown channel or kast", empty.getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.emptyProgress).getVisibility());
        assertEquals(-1, list.totalCount);
        assertTrue(list.loading);                                   // no further page is asked for
    }

    @Test
    public void receptionRangeIsStoredSentAndDrawn() throws Exception {
        registeredOffline();
        long ch = channel(310, 1);
        Intent i = intent(MapsActivity.class);
        i.putExtra("requestFrom", "ReceptRange");
        i.putExtra("serverchannelID", 310L);
        i.putExtra("channelID", ch);
        i.putExtra("currentRange", 5);
        MapsActivity maps = open(MapsActivity.class, i);
        shadowOf(Looper.getMainLooper()).idle();

        SeekBar bar = maps.findViewById(R.id.loc_seekbar);
        bar.setProgress(25);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        assertEquals("25 KM ", ((TextView) maps.findViewById(R.id.loc_seektext)).getText().toString());
        Cursor c = store.getReadableDatabase().rawQuery("SELECT KastReceivingRadious FROM LK_Channel WHERE _id = ?",
                new String[]{String.valueOf(ch)});
        assertTrue(c.moveToFirst());
        assertEquals(25, c.getInt(0));
        c.close();
        c = store.getReadableDatabase().rawQuery("SELECT Content FROM LK_PendingMessage WHERE AckType = 21", null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(0), c.getString(0).contains("<channelid>310</channelid><range>25</range>"));
        c.close();
        List<com.google.android.gms.maps.model.Circle> circles = drawn(maps.map, "circles");
        assertEquals(1, circles.size());
        assertEquals(25000, circles.get(0).getRadius(), 0.1);
    }

    @Test
    public void channelThatLetsThePersonChooseTakesARangeAndShowsTheMap() throws Exception {
        registerAndConnect();
        long server = TestBackend.post("/author/channel", "name=Nearby&sar=0&islocr=1&geoselectiontype=1").getJSONObject("Data").getLong("channelid");
        TestBackend.subscribeApp(store, server);
        ChannelViewActivity page = open(ChannelViewActivity.class, intent(ChannelViewActivity.class).putExtra("channelID", store.getChannelIdByServerId(server)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.loc_setting).getVisibility());
        SeekBar bar = page.findViewById(R.id.loc_seekbar);
        bar.setProgress(30);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        TestBackend.waitFor(() -> {
            try {
                return TestBackend.post("/author/state", "").toString().contains("\"range\":{\"" + server + "\":\"30\"}");
            } catch (Exception e) {
                return false;
            }
        });
        page.findViewById(R.id.vewmap).performClick();
        Intent map = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(30, map.getIntExtra("currentRange", 0));
    }

    @Test
    public void cartPaymentIsRefusedByTheUnpaidBillingAndStaysUnpaid() throws Exception {
        registerAndConnect();
        // PAYMENT_SETTINGS arrives over XMPP after registration
        TestBackend.waitFor(() -> !store.getPaymentUrls().getString("payurl").isEmpty());
        Bundle bag = new Bundle();
        bag.putString("amount", "12.50");
        bag.putString("currency", "USD");
        long bagId = store.addShoppingBag(bag);
        Bundle item = new Bundle();
        item.putLong("shoppingbagid", bagId);
        item.putString("itemcode", "A1");
        item.putString("itemdesc", "Ticket");
        item.putInt("quantity", 1);
        item.putString("amount", "12.50");
        item.putString("currency", "USD");
        store.addShoppingBagItem(item);

        PaymentTransactionActivity cart = open(PaymentTransactionActivity.class, intent(PaymentTransactionActivity.class));
        cart.findViewById(R.id.btn_pay).performClick();
        ShadowActivity.IntentForResult toGateway = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(PaymentGatewayActivity.class.getName(), toGateway.intent.getComponent().getClassName());
        Bundle pay = toGateway.intent.getBundleExtra("paymentBundle");
        assertEquals("12.50", pay.getString("amount"));
        assertEquals(3, pay.getInt("paymentType"));

        PaymentGatewayActivity gateway = open(PaymentGatewayActivity.class, toGateway.intent);
        // the page the WebView posts to: the billing stand-in answers unpaid and pushes PAYMENT_STATUS 0
        String txn = pay.getString("lkTransId");
        visit(store.getPaymentUrls().getString("payurl"),
                "deviceid=" + URLEncoder.encode(LKApp.instance.session.deviceId, "UTF-8") + "&txnid=" + txn
                        + "&amount=12.50&currency=USD&paymenttype=3&itemjsonarray=%5B%5D");
        TestBackend.waitFor(gateway::isFinishing);
        Intent result = shadowOf(gateway).getResultIntent();
        assertEquals(2, result.getIntExtra("paymentStatus", 0));
        assertEquals(txn, result.getStringExtra("transid"));

        shadowOf(cart).receiveResult(toGateway.intent, Activity.RESULT_OK, result);
        assertEquals("Payment Unsuccessful", toastText());
        Cursor c = store.getReadableDatabase().rawQuery("SELECT Status FROM LK_ShoppingBag WHERE _id = ?",
                new String[]{String.valueOf(bagId)});
        assertTrue(c.moveToFirst());
        assertFalse("the bag must not be paid", c.getInt(0) == 1);
        c.close();
        JSONArray payments = TestBackend.post("/author/state", "").getJSONObject("Data").getJSONArray("payments");
        JSONObject last = payments.getJSONObject(payments.length() - 1);
        assertEquals(txn, last.getString("txnid"));
        assertEquals("unpaid", last.getString("status"));
    }

    @Test
    public void homeShowsTheTabsAndTheMergedInboxTheAuthorSets() throws Exception {
        registerAndConnect();
        String tabs = "[{\"name\":\"News\",\"channeltype\":1,\"icon\":\"fa-bullhorn\",\"status\":1},"
                + "{\"name\":\"Groups\",\"channeltype\":4,\"icon\":\"fa-users\",\"status\":1}]";
        final boolean[] applied = {false};          // the app tells its screens once the settings are applied whole
        LKApp.instance.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                applied[0] = true;
            }
        }, new android.content.IntentFilter("LKAPP.UI.CHANGE"));
        try {
            TestBackend.post("/author/appsettings", "theme=1&mergebroadcast=1&privacyurl=www.example.org%2Fp&tabbars="
                    + URLEncoder.encode(tabs, "UTF-8"));
            TestBackend.waitFor(() -> applied[0] && "www.example.org/p".equals(ServerConfig.privacyUrl));
            HomeActivity home = open(HomeActivity.class, intent(HomeActivity.class).putExtra("FragmentToPlace", "Home"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, home.findViewById(R.id.tabBase).getVisibility());
            assertEquals("Groups", ((TextView) home.findViewById(R.id.tab2txt)).getText().toString());
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.ah_container)
                    instanceof com.telbeto.veritak.fragments.KastInboxFragment2);
        } finally {
            TestBackend.post("/author/appsettings", "theme=0&mergebroadcast=0");
            TestBackend.waitFor(() -> ServerConfig.appTheme == 0 && ServerConfig.mergeBroadcast == 0);
        }
    }

    @Test
    public void settingsListOpensItsScreensAndNotificationSwitchesAreStored() {
        registeredOffline();
        ServerConfig.feedbackEmail = "help@example.org";
        ServerConfig.privacyUrl = "www.example.org/privacy";
        SettingListActivity settings = open(SettingListActivity.class, intent(SettingListActivity.class));
        ListView rows = settings.findViewById(R.id.sl_list);

        rows.performItemClick(null, 4, 4);                       // Notification
        assertEquals(NotificationActivity.class.getName(), nextStarted(settings));
        rows.performItemClick(null, 5, 7);                       // Send Feedback
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Version - 3.57"));
        rows.performItemClick(null, 4, 5);                       // Privacy Policy
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/privacy", browser.getDataString());
        rows.performItemClick(null, 6, 6);                       // About
        SettingAboutActivity about = open(SettingAboutActivity.class, shadowOf(settings).getNextStartedActivity());
        assertTrue(((TextView) about.findViewById(R.id.sa_version)).getText().toString().contains("3.57"));

        NotificationActivity notes = open(NotificationActivity.class, intent(NotificationActivity.class));
        SwitchCompat notify = notes.findViewById(R.id.notification);
        SwitchCompat sound = notes.findViewById(R.id.mute);
        assertTrue(notify.isChecked());
        sound.setChecked(false);
        assertTrue(LKApp.instance.session.isAppMuted);
        notify.setChecked(false);
        assertFalse(sound.isEnabled());
        assertFalse(LKApp.instance.session.isNotificationEnabled);
    }

    @Test
    public void notificationSwitchSilencesTheNextKast() throws Exception {
        registerAndConnect();
        NotificationActivity notes = open(NotificationActivity.class, intent(NotificationActivity.class));
        ((SwitchCompat) notes.findViewById(R.id.notification)).setChecked(false);
        long channel = TestBackend.post("/author/channel", "name=Quiet&sar=0").getJSONObject("Data").getLong("channelid");
        TestBackend.subscribeApp(store, channel);

        long kast = TestBackend.post("/author/kast", "channelid=" + channel + "&title=Quiet+news").getJSONObject("Data").getLong("kastid");
        TestBackend.waitFor(() -> store.getKastIdByServerId(kast) != 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(LKApp.instance.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
        notes = open(NotificationActivity.class, intent(NotificationActivity.class));
        assertFalse(((SwitchCompat) notes.findViewById(R.id.notification)).isChecked());
    }

    @Test
    public void sharedContentIsKeptAndGoesToThePickedChannelOrChat() throws Exception {
        registeredOffline();
        long posting = channel(340, 1);
        long chat = channel(341, 4);
        store.getWritableDatabase().execSQL("UPDATE LK_Channel SET SubscApprovalStatus = 1");
        java.io.File png = new java.io.File(LKApp.instance.getCacheDir(), "shared.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setClass(LKApp.instance, ShareActivity.class);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_TEXT, "look at this");
        send.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(png));
        ShareActivity share = open(ShareActivity.class, send);
        assertNotNull(ShareActivity.shareIntent);
        assertEquals("look at this", ShareActivity.shareIntent.getStringExtra(Intent.EXTRA_TEXT));

        ListView targets = share.findViewById(R.id.list);
        assertEquals(2, targets.getAdapter().getCount());        // by name: Chan340, Chan341
        targets.performItemClick(null, 0, 0);
        Intent post = shadowOf(share).getNextStartedActivity();
        assertEquals(NewKastContentActivity.class.getName(), post.getComponent().getClassName());
        Bundle p = post.getBundleExtra("intentparam");
        assertEquals(340L, p.getLong("serverChannelID"));
        assertEquals(posting, p.getLong("channelID"));
        assertTrue(share.isFinishing());
        NewKastContentActivity composer = open(NewKastContentActivity.class, post);
        assertEquals("look at this", ((TextView) composer.findViewById(R.id.nk_content)).getText().toString());
        assertEquals(1, composer.composed().getInt("mediaType"));
        assertTrue(new java.io.File(composer.composed().getString("selectedMediaFullPathName")).length() > 0);

        ShareActivity again = open(ShareActivity.class, send);
        ((ListView) again.findViewById(R.id.list)).performItemClick(null, 1, 1);
        Intent chatIntent = shadowOf(again).getNextStartedActivity();
        assertEquals(KastChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        assertEquals(chat, chatIntent.getLongExtra("channelid", 0));
        assertEquals(4, chatIntent.getIntExtra("threadtype", 0));
        KastChatActivity chatScreen = open(KastChatActivity.class, chatIntent);
        assertEquals("look at this", ((TextView) chatScreen.findViewById(R.id.a_kastchat_msgtext)).getText().toString());
        Intent editor = shadowOf(chatScreen).getNextStartedActivityForResult().intent;
        assertEquals(ChatImageEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(png.getPath(), editor.getStringExtra("selectedmedia"));
    }
}
