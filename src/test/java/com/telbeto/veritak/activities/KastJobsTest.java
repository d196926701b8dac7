package com.telbeto.veritak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.core.ConnectionHolder;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.database.BaseRequest;
import com.telbeto.veritak.download.DownloadManager;
import com.telbeto.veritak.views.ThumbMediaPlayer;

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
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Reading, sharing, media, polls, forms and new kasts, each against the backend stand-in: a device
 * registered through the app's own request, connected by its service and subscribed to a channel
 * over XMPP; the author side of the stand-in posts, the app receives, stores and shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class KastJobsTest {

    private LocalDataStore store;
    private long serverChannel, channel;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void registeredSubscribedDevice() throws Exception {
        store = new LocalDataStore(LKApp.instance);
        // the download queue is a process singleton: this test's application gets its own, as a new process would
        Field queue = DownloadManager.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        DownloadManager.start();
        final boolean[] done = new boolean[1];
        LKApp.instance.session.registerDevice(new BaseRequest.StatusListener() {
            public void onSuccess() { done[0] = true; }
            public void showError(String message) { throw new AssertionError(message); }
        });
        TestBackend.waitFor(() -> done[0]);
        store.setDeviceRegCompleted(true);
        LKApp.instance.session.loadSettingsFromDb();
        Robolectric.buildService(LimeKastService.class).create().startCommand(0, 1);
        TestBackend.waitFor(() -> ConnectionHolder.connection != null && ConnectionHolder.connection.isAuthenticated());

        serverChannel = author("channel", "name=News" + System.nanoTime()).getLong("channelid");
        LKApp.instance.session.sendAckRequest("<lkkast><mtype>14</mtype><deviceid>" + LKApp.instance.session.deviceId
                + "</deviceid><channelid>" + serverChannel + "</channelid><intro></intro></lkkast>", 14, "SUB" + serverChannel, true, "");
        TestBackend.waitFor(() -> store.isSubscribed(serverChannel));
        channel = store.getLocalChannelId(serverChannel);
    }

    @After
    public void disconnect() {
        if (ConnectionHolder.connection != null) ConnectionHolder.connection.disconnect();
        ConnectionHolder.connection = null;
        ConnectionHolder.instance = null;
    }

    static JSONObject author(String what, String form) throws Exception {
        return author(what, form.getBytes("UTF-8"), "application/x-www-form-urlencoded");
    }

    /** The author side with a file as the request body (the stand-in keeps it under /media). */
    static JSONObject author(String whatAndQuery, byte[] file) throws Exception {
        return author(whatAndQuery, file, "application/octet-stream");
    }

    static JSONObject author(String what, byte[] body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.base + "/author/" + what).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body);
        }
        JSONObject answer;
        try (InputStream in = c.getInputStream()) {
            answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        assertEquals(answer.toString(), 1, answer.getInt("StatusValue"));
        return answer.getJSONObject("Data");
    }

    /** Posts a kast/poll/form to the channel and waits until the app has stored it; its server id. */
    long received(String what, String form) throws Exception {
        long serverKast = author(what, "channelid=" + serverChannel + "&" + form).getLong("kastid");
        TestBackend.waitFor(() -> store.getKastIdByServerId(serverKast) != 0);
        return serverKast;
    }

    static JSONObject backendKast(long serverKast) throws Exception {
        JSONArray kasts = TestBackend.post("/author/state", "").getJSONObject("Data").getJSONArray("kasts");
        for (int i = 0; i < kasts.length(); i++)
            if (kasts.getJSONObject(i).getLong("id") == serverKast) return kasts.getJSONObject(i);
        throw new AssertionError("no kast " + serverKast);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void readAKastFromTheChannelInbox() throws Exception {
        long serverKast = received("kast", "title=" + enc("Road closed") + "&description=" + enc("Main street until noon"));
        long kast = store.getKastIdByServerId(serverKast);

        Intent home = new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "KastInbox")
                .putExtra("channelID", channel).putExtra("channelName", "News").putExtra("channelServerID", serverChannel)
                .putExtra("channelDesc", "");
        HomeActivity inbox = open(HomeActivity.class, home);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) inbox.findViewById(R.id.fki_kastinobxlist);
        int at = position(list, kast);
        list.performItemClick(list.getChildAt(at), at, kast);
        Intent pager = shadowOf(inbox).getNextStartedActivity();
        assertEquals(KastActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(kast, pager.getLongExtra("kastID", 0));

        KastActivity reader = open(KastActivity.class, pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.findViewById(android.R.id.content).toString(), textShown(reader, "Road closed"));
        TestBackend.waitFor(() -> {
            try {
                return backendKast(serverKast).getJSONObject("acks").has("2");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void shareAKastAsText() throws Exception {
        long serverKast = received("kast", "isshareable=1&title=" + enc("Road closed") + "&description=" + enc("Until noon"));
        KastActivity reader = open(KastActivity.class, pagerAt(store.getKastIdByServerId(serverKast)));
        reader.findViewById(R.id.a_kast_share_button).performClick();
        reader.findViewById(R.id.a_kast_share_textbtn).performClick();

        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("ROAD CLOSED\n\nUntil noon", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndViewKastImage() throws Exception {
        long serverKast = author("kast?channelid=" + serverChannel + "&title=Photo&urltype=2&urlcontent=1&name=photo.png", PNG)
                .getLong("kastid");
        TestBackend.waitFor(() -> store.getKastIdByServerId(serverKast) != 0);
        long kast = store.getKastIdByServerId(serverKast);
        KastActivity reader = open(KastActivity.class, pagerAt(kast));
        ThumbMediaPlayer player = (ThumbMediaPlayer) reader.findViewById(R.id.ThumbMedia);
        player.findViewById(R.id.actionButton).performClick();

        TestBackend.waitFor(() -> !mediaPath(kast).isEmpty());
        File file = new File(LKApp.instance.getFilesDir(), "LK/" + channel + "/" + mediaPath(kast));
        assertTrue(file.getPath(), Arrays.equals(PNG, Files.readAllBytes(file.toPath())));
        player.findViewById(R.id.playerImageView).performClick();
        Intent viewer = shadowOf(reader).getNextStartedActivity();
        assertEquals(FullScreenImageAMainActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void downloadRulesSetOnTheSettingsScreenDecideAutoDownload() {
        SettingMediaDLActivity rules = open(SettingMediaDLActivity.class, new Intent(LKApp.instance, SettingMediaDLActivity.class));
        CheckBox wifiImages = (CheckBox) rules.findViewById(R.id.a_set_wifi_image);
        assertTrue(wifiImages.isChecked());
        wifiImages.performClick();
        ((CheckBox) rules.findViewById(R.id.a_set_md_audio)).performClick();
        assertFalse(store.isAutoDownloadAllowed(1, 1, 0));     // Wi-Fi, image
        assertTrue(store.isAutoDownloadAllowed(1, 3, 0));      // Wi-Fi, audio
        assertTrue(store.isAutoDownloadAllowed(2, 3, 0));      // mobile, audio
        assertFalse(store.isAutoDownloadAllowed(2, 1, 0));     // mobile, image
    }

    @Test
    public void answerAPollAndSeeTheResult() throws Exception {
        long serverKast = received("poll", "question=" + enc("Open on Sunday?") + "&option1=Yes&option2=No");
        KastActivity reader = open(KastActivity.class, pagerAt(store.getKastIdByServerId(serverKast)));
        RadioGroup options = (RadioGroup) reader.findViewById(R.id.f_poll_optionGroup);
        RadioButton no = null;
        for (int i = 0; i < options.getChildCount(); i++)
            if (options.getChildAt(i) instanceof RadioButton && ((RadioButton) options.getChildAt(i)).getText().toString().equals("No"))
                no = (RadioButton) options.getChildAt(i);
        no.setChecked(true);
        reader.findViewById(R.id.f_poll_submit).performClick();

        TestBackend.waitFor(() -> textShown(reader, "100%"));
        JSONObject votes = backendKast(serverKast).getJSONObject("votes");
        assertEquals(1, votes.length());
        assertEquals(no.getTag().toString().split("#")[1], String.valueOf(votes.getLong(votes.keys().next())));
    }

    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    String mediaPath(long kast) {
        Cursor c = store.getKast(kast);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("MediaPath")) : "";
        } finally {
            c.close();
        }
    }

    /** The pager as the channel inbox opens it on one kast. */
    Intent pagerAt(long kast) {
        return new Intent(LKApp.instance, KastActivity.class).putExtra("requestFrom", "Inbox")
                .putExtra("kastID", kast).putExtra("channelID", channel);
    }

    /** The row of the list that shows the kast (the subscription notice is a kast of the channel too). */
    static int position(ListView list, long kast) {
        for (int i = 0; i < list.getCount(); i++) if (list.getItemIdAtPosition(i) == kast) return i;
        throw new AssertionError("kast " + kast + " not listed");
    }

    static boolean textShown(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text);
    }

    static boolean findText(android.view.View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (findText(g.getChildAt(i), text)) return true;
        }
        return false;
    }
}
