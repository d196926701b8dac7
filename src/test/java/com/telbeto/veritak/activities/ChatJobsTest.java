package com.telbeto.veritak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.TestPeer;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.PhoneContact;
import com.telbeto.veritak.models.Selection;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Chat, moderation, invitation, bookmark and channel media jobs through the app's screens; the ones
 * that talk to the server run against the backend stand-in with the app's own XMPP session, and a
 * second device is a plain XMPP client registered with the same stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class ChatJobsTest {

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
        if (service != null) service.destroy();
        TestBackend.disconnectApp();
        TestPeer.disconnectAll();
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        c.get().setTheme(R.style.AppTheme);
        T a = c.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static long newChannel(String name) throws Exception {
        return TestBackend.post("/author/channel", "name=" + name + "&handle=" + name.toLowerCase() + "&sar=0")
                .getJSONObject("Data").getLong("channelid");
    }

    /** The app subscribes as the channel screen does (mtype 14) and gets the approval. */
    private long subscribeApp(final long serverChannelId) {
        TestBackend.subscribeApp(store, serverChannelId);
        return store.getChannelIdByServerId(serverChannelId);
    }

    /** A finger's tap in the middle of the view. */
    private static void tap(View v) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String latestToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    // ---- chat in a channel ----------------------------------------------------------------------

    @Test
    public void channelChatRelaysBetweenTwoSubscribedDevices() throws Exception {
        service = TestBackend.connectApp(store);
        long serverChannel = newChannel("Team");
        long channelId = subscribeApp(serverChannel);
        TestPeer bea = new TestPeer("peer-team", null);
        bea.subscribe(serverChannel);

        // the other subscriber opens the channel's group thread
        bea.send("<lkkast><mtype>25</mtype><ctid>grp-" + serverChannel + "</ctid><cmct>0</cmct><cmc>Morning</cmc>"
                + "<cmfn>Bea</cmfn><kastid>0</kastid><channelid>" + serverChannel + "</channelid><ctt>4</ctt><cmuid>b-1</cmuid></lkkast>");
        TestBackend.waitFor(() -> {             // the thread is stored before its message
            long t = store.getChatThreadId(4, "grp-" + serverChannel);
            if (t == 0) return false;
            Cursor c = store.getThreadMessages(t);
            boolean stored = c.getCount() == 1;
            c.close();
            return stored;
        });
        long thread = store.getChatThreadId(4, "grp-" + serverChannel);

        // the home list keeps the channel and lists no group thread row by a creator number
        HomeActivity home = open(HomeActivity.class, new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "Home"));
        ListView homeList = (ListView) home.findViewById(R.id.fsc_subchnlList);
        boolean listed = false;
        for (int p = 0; p < homeList.getAdapter().getCount(); p++) {
            assertFalse(((Selection) homeList.getAdapter().getItem(p)).isGroup);
            listed |= homeList.getAdapter().getItemId(p) == channelId;
        }
        assertTrue(listed);

        Intent i = new Intent(LKApp.instance, KastChatActivity.class);
        i.putExtra("pthreadid", thread);
        i.putExtra("kastid", 0);
        i.putExtra("channelid", channelId);
        i.putExtra("threadtype", 4);
        KastChatActivity chat = open(KastChatActivity.class, i);
        assertEquals(1, chat.adapter.getCount());
        assertEquals("Morning", chat.messages.get(0).text);

        ((EditText) chat.findViewById(R.id.a_kastchat_msgtext)).setText("Hi Bea");
        chat.findViewById(R.id.a_kastchat_send).performClick();
        String relayed = bea.await("KAST_CHAT", "<cmc>Hi+Bea</cmc>");
        assertTrue(relayed, relayed.contains("<ctid>grp-" + serverChannel + "</ctid>"));
        // the stand-in acknowledged the message as passed on to a member
        TestBackend.waitFor(() -> {
            Cursor c = store.getThreadMessages(thread);
            c.moveToLast();
            int status = c.getInt(c.getColumnIndex("MessageDelveryStatus"));
            c.close();
            return status == 1;
        });

        // a picked file that is no decodable video is sent from the video editor all the same
        File clip = new File(LKApp.instance.getFilesDir(), "clip.mp4");
        try (FileOutputStream o = new FileOutputStream(clip)) { o.write(new byte[200]); }
        chat.findViewById(R.id.a_kastchat_attach).performClick();
        latestDialog().getListView().performItemClick(null, 1, 1);                 // "video"
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(clip)));
        ChatVideoEditorActivity editor = open(ChatVideoEditorActivity.class, shadowOf(chat).getNextStartedActivity());
        editor.findViewById(R.id.video_editor_send).performClick();
        TestBackend.waitFor(editor::isFinishing);
        assertEquals(5, shadowOf(editor).getResultCode());
        assertTrue(new File(LKApp.instance.getFilesDir(), "LK/Chat/" + thread + "/" + editor.messageId + ".mp4").exists());
        // it is uploaded, and Bea gets it as a video with the uploaded file's address
        String video = bea.await("KAST_CHAT", "<cmct>2</cmct>");
        assertTrue(video, video.contains("<cmurl>" + TestBackend.base + "/media/"));
    }

    // a picked picture that is gone by the time it is sent makes no message and no sent result
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)                                     // decodes files as a device does
    public void aPickedImageThatCannotBeReadIsNotSent() throws Exception {
        service = TestBackend.connectApp(store);
        Bundle ch = new Bundle();
        ch.putLong("serverChannelID", 930);
        ch.putString("channelName", "Snaps");
        long channelId = store.insertChannel(ch, false);
        long thread = store.createChatThread(0, channelId, "", 4);
        KastChatActivity chat = open(KastChatActivity.class, new Intent(LKApp.instance, KastChatActivity.class)
                .putExtra("pthreadid", thread).putExtra("channelid", channelId).putExtra("threadtype", 4));
        tap(chat.findViewById(R.id.a_kastchat_attach));
        latestDialog().getListView().performItemClick(null, 0, 0);                 // "image"
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new File(LKApp.instance.getFilesDir(), "gone.jpg"))));
        ChatImageEditorActivity editor = open(ChatImageEditorActivity.class, shadowOf(chat).getNextStartedActivity());
        tap(editor.findViewById(R.id.image_editor_send));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        Cursor rows = store.getThreadMessages(thread);
        assertEquals(0, rows.getCount());
        rows.close();
        assertEquals(LKApp.instance.getString(R.string.error_media_sending), latestToast());
    }

    @Test
    public void kastPageShowsItsChatButtonOnATouchWhenTheKastAllowsChat() {
        Bundle ch = new Bundle();
        ch.putLong("serverChannelID", 920);
        ch.putString("channelName", "Talk");
        long channelId = store.insertChannel(ch, false);
        Bundle chat = new Bundle();
        chat.putInt("kastchattype", 1);
        long kastId = TestBackend.kast(store, 920, 9920, "Ask here", chat);

        KastActivity page = open(KastActivity.class, new Intent(LKApp.instance, KastActivity.class)
                .putExtra("kastID", kastId).putExtra("channelID", channelId).putExtra("requestFrom", "Inbox"));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, page.findViewById(R.id.a_kast_chatframe).getVisibility());
    }

    // ---- one-to-one chat -------------------------------------------------------------------------

    @Test
    public void oneToOneChatIsAcceptedAndCarriesMessagesBothWays() throws Exception {
        service = TestBackend.connectApp(store);
        TestBackend.verifyMobile(LKApp.instance.session.deviceId, "9876500002", "Ana");
        TestPeer bea = new TestPeer("peer-oto", "9876500003");

        bea.send("<lkkast><mtype>51</mtype><deviceid>peer-oto</deviceid><mobileno>919876500002</mobileno></lkkast>");
        TestBackend.waitFor(() -> {
            Cursor c = store.getOneToOneThread("peer-oto");
            boolean accepted = c.moveToFirst() && c.getInt(c.getColumnIndex("ChatThreadOneToOneStatus")) == 2;
            c.close();
            return accepted;
        });

        Intent i = new Intent(LKApp.instance, KastChatActivity.class);      // as the chat tab opens it
        i.putExtra("pthreadid", 0L);
        i.putExtra("kastid", 0);
        i.putExtra("channelid", 0);
        i.putExtra("onetoonedestdid", "peer-oto");
        i.putExtra("threadtype", 5);
        ActivityController<KastChatActivity> chatScreen = Robolectric.buildActivity(KastChatActivity.class, i);
        chatScreen.get().setTheme(R.style.AppTheme);
        KastChatActivity chat = chatScreen.setup().get();
        ((EditText) chat.findViewById(R.id.a_kastchat_msgtext)).setText("Hello");
        chat.findViewById(R.id.a_kastchat_send).performClick();
        String relayed = bea.await("KAST_CHAT", "<cmc>Hello</cmc>");
        String ctid = relayed.replaceAll("(?s).*<ctid>([^<]*)</ctid>.*", "$1");

        bea.send("<lkkast><mtype>25</mtype><ctid>" + ctid + "</ctid><cmct>0</cmct><cmc>Hey</cmc><cmfn>Bea</cmfn>"
                + "<kastid>0</kastid><channelid>0</channelid><ctt>5</ctt><cmuid>b-2</cmuid></lkkast>");
        TestBackend.waitFor(() -> chat.adapter.getCount() == 2);
        assertEquals("Hey", chat.messages.get(1).text);
        Cursor threads = store.getOneToOneThread("peer-oto");
        assertEquals(1, threads.getCount());
        threads.moveToFirst();
        long thread = threads.getLong(threads.getColumnIndex("_id"));
        threads.close();

        // away from the chat, the next message raises a notification that opens the thread
        chatScreen.pause();
        bea.send("<lkkast><mtype>25</mtype><ctid>" + ctid + "</ctid><cmct>0</cmct><cmc>Later</cmc><cmfn>Bea</cmfn>"
                + "<kastid>0</kastid><channelid>0</channelid><ctt>5</ctt><cmuid>b-3</cmuid></lkkast>");
        NotificationManager notices = LKApp.instance.getSystemService(NotificationManager.class);
        TestBackend.waitFor(() -> shadowOf(notices).getAllNotifications().stream()
                .anyMatch(n -> "Bea:Later".equals(String.valueOf(shadowOf(n).getContentText()))));
        Notification notice = shadowOf(notices).getNotification(2);
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(KastChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(thread, tap.getLongExtra("pthreadid", 0));
    }

    /** A file uploaded as the chat editors upload one (multipart "file"); its URL. */
    private static String upload(String deviceId, String name) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TestBackend.base + "/mobile/urlchatmedia").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (java.io.OutputStream o = c.getOutputStream()) {
            o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"deviceid\"\r\n\r\n" + deviceId + "\r\n").getBytes());
            o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
            o.write(new byte[200]);
            o.write("\r\n--XyZ--\r\n".getBytes());
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("Data");
        }
    }

    // Automatic download: chat media downloads by itself when the Media Download rule of its kind allows it.
    @Test
    public void chatAudioDownloadsByItselfWhenItsRuleAllowsAndADocumentStays() throws Exception {
        service = TestBackend.connectApp(store);
        int network = LKApp.instance.session.getNetworkType();
        store.insertDownloadSetting(network);
        store.updateDownloadSetting(1, network, 2);                   // audio on, documents off, as Settings > Media Download stores them
        store.updateDownloadSetting(0, network, 4);
        long serverChannel = newChannel("Album");
        long channelId = subscribeApp(serverChannel);
        TestPeer bea = new TestPeer("peer-album", null);
        bea.subscribe(serverChannel);
        for (String[] m : new String[][]{{"3", "a.mp3"}, {"4", "d.pdf"}})
            bea.send("<lkkast><mtype>25</mtype><ctid>grp-" + serverChannel + "</ctid><cmct>" + m[0] + "</cmct><cmc>" + m[1] + "</cmc><cmfn>Bea</cmfn>"
                    + "<cmurl>" + upload(bea.key, m[1]) + "</cmurl><mediasize>200</mediasize><kastid>0</kastid><channelid>" + serverChannel
                    + "</channelid><ctt>4</ctt><cmuid>b-" + m[1] + "</cmuid></lkkast>");
        TestBackend.waitFor(() -> store.getChatThreadId(4, "grp-" + serverChannel) != 0);

        KastChatActivity chat = open(KastChatActivity.class, new Intent(LKApp.instance, KastChatActivity.class)
                .putExtra("pthreadid", store.getChatThreadId(4, "grp-" + serverChannel)).putExtra("channelid", channelId).putExtra("threadtype", 4));
        TestBackend.waitFor(() -> chat.messages.size() == 2);
        ListView list = chat.messageList;
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        int audio = chat.messages.get(0).contentType == 3 ? 0 : 1;                                     // the app takes stanzas concurrently
        TestBackend.waitFor(() -> store.getMediaDownloadStatus(chat.messages.get(audio).id) == 2);
        assertEquals(0, store.getMediaDownloadStatus(chat.messages.get(1 - audio).id));                // the document
        ListView again = open(KastChatActivity.class, chat.getIntent()).messageList;
        again.measure(0, 0);
        again.layout(0, 0, 1000, 2000);
        assertTrue(again.getChildAt(audio).findViewById(R.id.ap_play).isShown());                      // playable here
        assertTrue(again.getChildAt(1 - audio).findViewById(R.id.pp_download).isShown());             // still to download
    }

    // With its rule off, a picture's preview is fetched once; the rows bound again (a new message) fetch it no more.
    @Test
    public void chatPicturePreviewIsFetchedOnceWhenItsRuleIsOff() throws Exception {
        service = TestBackend.connectApp(store);
        int network = LKApp.instance.session.getNetworkType();
        store.insertDownloadSetting(network);
        store.updateDownloadSetting(0, network, 1);                   // images off, as Settings > Media Download stores it
        long serverChannel = newChannel("Shots");
        long channelId = subscribeApp(serverChannel);
        TestPeer bea = new TestPeer("peer-shots", null);
        bea.subscribe(serverChannel);
        String head = "<lkkast><mtype>25</mtype><ctid>grp-" + serverChannel + "</ctid><cmfn>Bea</cmfn><kastid>0</kastid><channelid>"
                + serverChannel + "</channelid><ctt>4</ctt>";
        bea.send(head + "<cmct>1</cmct><cmc></cmc><cmurl>" + upload(bea.key, "p.jpg") + "</cmurl><mediasize>200</mediasize><cmuid>b-pic</cmuid></lkkast>");
        TestBackend.waitFor(() -> store.getChatThreadId(4, "grp-" + serverChannel) != 0);

        KastChatActivity chat = open(KastChatActivity.class, new Intent(LKApp.instance, KastChatActivity.class)
                .putExtra("pthreadid", store.getChatThreadId(4, "grp-" + serverChannel)).putExtra("channelid", channelId).putExtra("threadtype", 4));
        TestBackend.waitFor(() -> chat.messages.size() == 1);
        ListView list = chat.messageList;
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        long picture = chat.messages.get(0).id;
        File preview = new File(LKApp.instance.getFilesDir(), "LK/Chat/" + chat.messages.get(0).threadId + "/pv" + picture + ".jpeg");
        TestBackend.waitFor(() -> store.getPreviewMediaFlag(picture) == 1 && store.findItem(picture, 12, "") == null);   // fetched, off the queue
        long fetched = preview.lastModified();
        bea.send(head + "<cmct>0</cmct><cmc>Nice</cmc><cmuid>b-txt</cmuid></lkkast>");
        TestBackend.waitFor(() -> chat.messages.size() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TestBackend.waitFor(() -> store.findItem(picture, 12, "") == null);                                // a fetch queued here is done
        assertEquals(fetched, preview.lastModified());                                                     // the preview was not fetched again
    }

    // ---- moderation: classification state and statistics ----------------------------------------

    @Test
    public void authorReadsKastStatisticsAndMovesItToAnotherState() throws Exception {
        service = TestBackend.connectApp(store);
        long serverChannel = newChannel("Desk");
        long channelId = subscribeApp(serverChannel);
        store.getWritableDatabase().execSQL("UPDATE LK_Channel SET AuthorType = 1 WHERE _id = " + channelId);
        JSONObject cls = TestBackend.post("/author/classification", "name=Review&states=Open,Closed").getJSONObject("Data");
        long clsId = cls.getLong("clsid");
        String[] states = {"Open", "Closed"};
        for (int s = 0; s < states.length; s++) {          // the classification master as the app keeps it
            Bundle b = new Bundle();
            b.putLong("clsid", clsId);
            b.putString("classification", "Review");
            b.putLong("stateid", s + 1);
            b.putString("statename", states[s]);
            store.saveKastClassificationMaster(b);
        }
        final long serverKast = TestBackend.post("/author/kast", "channelid=" + serverChannel + "&title=Leak&clsid=" + clsId
                + "&clsstate=1").getJSONObject("Data").getLong("kastid");
        TestBackend.waitFor(() -> store.getKastIdByServerId(serverKast) != 0);
        long kastId = store.getKastIdByServerId(serverKast);

        KastActivity page = open(KastActivity.class, new Intent(LKApp.instance, KastActivity.class)
                .putExtra("kastID", kastId).putExtra("channelID", channelId).putExtra("requestFrom", "Inbox"));
        page.findViewById(R.id.kf_statistics).performClick();
        TextView sent = (TextView) page.findViewById(R.id.ks_sentcount);
        TestBackend.waitFor(() -> sent.getText().toString().equals("Sent : 1"));        // shown once KAST_STATISTICS arrives

        shadowOf(page).clickMenuItem(R.id.menu_item_duplicate);
        AlertDialog statesDialog = latestDialog();
        ListView choices = statesDialog.getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        statesDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LKApp.instance.getString(R.string.kast_status_update_requested), latestToast());
        TextView state = (TextView) page.findViewById(R.id.classificationDetail);
        TestBackend.waitFor(() -> state.getText().toString().equals("Review: Closed"));   // shown once KAST_STATE_UPDATE arrives
    }

    // ---- invite ----------------------------------------------------------------------------------

    @Test
    public void authorInvitesAPersonWhoseDeviceGetsTheRequest() throws Exception {
        service = TestBackend.connectApp(store);
        long serverChannel = newChannel("Club");
        long channelId = subscribeApp(serverChannel);
        store.getWritableDatabase().execSQL("UPDATE LK_Channel SET AuthorType = 1 WHERE _id = " + channelId);
        TestPeer bea = new TestPeer("peer-invite", "9876500004");

        ChannelViewActivity screen = open(ChannelViewActivity.class,
                new Intent(LKApp.instance, ChannelViewActivity.class).putExtra("channelID", channelId));
        shadowOf(screen).clickMenuItem(R.id.menu_item_invite);
        AlertDialog invite = latestDialog();
        ((EditText) invite.findViewById(R.id.full_name_txt)).setText("Bea 2");          // a name holds no digit
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(invite.isShowing());
        assertEquals(LKApp.instance.getString(R.string.full_name_error), latestToast());

        ((EditText) invite.findViewById(R.id.full_name_txt)).setText("Bea Lopez");
        ((EditText) invite.findViewById(R.id.phone_number_txt)).setText("9876500004");
        Spinner country = (Spinner) invite.findViewById(R.id.countryCode);
        for (int p = 1; p < country.getAdapter().getCount(); p++) {
            if ("91".equals(((PhoneContact) country.getAdapter().getItem(p)).phoneCode)) country.setSelection(p);
        }
        shadowOf(Looper.getMainLooper()).idle();
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(invite.isShowing());
        assertEquals(LKApp.instance.getString(R.string.invite_send), latestToast());

        bea.await("CHANNEL_SUB_REQUEST", "<channelid>" + serverChannel + "</channelid>");
        JSONArray invites = TestBackend.post("/author/state", "").getJSONObject("Data").getJSONArray("invites");
        JSONObject sent = invites.getJSONObject(invites.length() - 1);
        assertEquals("Bea Lopez", sent.getString("fullname"));
        assertEquals("9876500004", sent.getString("mobilenumber"));
    }

    // ---- bookmarks -------------------------------------------------------------------------------

    @Test
    public void kastPageBookmarksAndUnbookmarksTheKast() {
        Bundle ch = new Bundle();
        ch.putLong("serverChannelID", 900);
        ch.putString("channelName", "News");
        long channelId = store.insertChannel(ch, false);
        long kastId = TestBackend.kast(store, 900, 9900, "Keep me", null);

        KastActivity page = open(KastActivity.class, new Intent(LKApp.instance, KastActivity.class)
                .putExtra("kastID", kastId).putExtra("channelID", channelId).putExtra("requestFrom", "Inbox"));
        page.findViewById(R.id.a_kast_bm_buttondo).performClick();
        Cursor marked = store.getBookmarks();
        assertEquals(1, marked.getCount());
        marked.close();

        page.findViewById(R.id.a_kast_bm_buttonundo).performClick();
        Cursor none = store.getBookmarks();
        assertEquals(0, none.getCount());
        none.close();
        page.onBackPressed();
        assertEquals(1, shadowOf(page).getResultIntent().getIntExtra("actionBM", 0));
    }

    // ---- delete channel media --------------------------------------------------------------------

    @Test
    public void channelScreenDeletesTheChannelMedia() throws Exception {
        Bundle ch = new Bundle();
        ch.putLong("serverChannelID", 910);
        ch.putString("channelName", "Pics");
        long channelId = store.insertChannel(ch, false);
        Bundle url = new Bundle();
        url.putString("url", "http://127.0.0.1/m.png");
        url.putInt("urltype", 2);
        url.putInt("urlcontent", 1);
        long kastId = TestBackend.kast(store, 910, 9910, "Photo", url);
        File dir = new File(LKApp.instance.getFilesDir(), "LK/" + channelId);
        dir.mkdirs();
        File media = new File(dir, kastId + ".png");
        new FileOutputStream(media).close();
        store.setKastMediaPath(kastId + ".png", kastId, 0);

        ChannelViewActivity screen = open(ChannelViewActivity.class,
                new Intent(LKApp.instance, ChannelViewActivity.class).putExtra("channelID", channelId));
        shadowOf(screen).clickMenuItem(R.id.menu_item_delete_media);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(media.exists());
        Cursor c = store.getKast(kastId);
        assertTrue(c.moveToFirst());
        assertEquals("", c.getString(c.getColumnIndex("MediaPath")));
        c.close();
    }
}
