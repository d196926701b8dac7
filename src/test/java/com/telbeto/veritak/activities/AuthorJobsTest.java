package com.telbeto.veritak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.TestPeer;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;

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
import org.robolectric.shadows.ShadowToast;


/**
 * Jobs that rest on what the backend stand-in starts or pushes for the channel author's side: a kast written in
 * the app, a chat thread the app starts, a one-to-one chat asked for from a kast, cabinet folders and kast
 * classifications. The app registers and logs in with its own code; another device is a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class AuthorJobsTest {

    private LocalDataStore store;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void registeredConnectedDevice() throws Exception {
        store = new LocalDataStore(LKApp.instance);
        TestBackend.connectApp(store);
    }

    @After
    public void disconnect() {
        TestBackend.disconnectApp();
        TestPeer.disconnectAll();
    }

    static JSONObject author(String what, String form) throws Exception {
        JSONObject answer = TestBackend.post("/author/" + what, form);
        assertEquals(answer.toString(), 1, answer.getInt("StatusValue"));
        return answer.getJSONObject("Data");
    }

    static long newChannel(String properties) throws Exception {
        return author("channel", "name=Ch" + System.nanoTime() + "&" + properties).getLong("channelid");
    }

    /** The app subscribes as the channel screen does (mtype 14); the local channel id. */
    long subscribeApp(long serverChannel) throws Exception {
        TestBackend.subscribeApp(store, serverChannel);
        return store.getLocalChannelId(serverChannel);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        c.get().setTheme(R.style.AppTheme);
        T a = c.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    // ---- a kast written in the app -------------------------------------------------------------

    @Test
    public void newKastFromTheComposerReachesASubscriberAndComesBackAsItsReceipt() throws Exception {
        long serverChannel = newChannel("");
        long channel = subscribeApp(serverChannel);
        TestPeer bea = new TestPeer(null);
        bea.subscribe(serverChannel);

        Bundle param = new Bundle();
        param.putString("channelName", "News");
        param.putLong("serverChannelID", serverChannel);
        param.putLong("channelID", channel);
        param.putInt("kastType", 1);
        NewKastContentActivity compose = open(NewKastContentActivity.class,
                new Intent(LKApp.instance, NewKastContentActivity.class).putExtra("intentparam", param));
        ((EditText) compose.findViewById(R.id.nk_title)).setText("Road closed");
        ((EditText) compose.findViewById(R.id.nk_content)).setText("Main street until noon");
        compose.findViewById(R.id.nk_send).performClick();
        TestBackend.waitFor(compose::isFinishing);

        String kast = bea.await("<msgtype>KAST</msgtype>", "<title>Road closed</title>");
        assertTrue(kast, kast.contains("<description>Main street until noon</description>"));
        long serverKast = Long.parseLong(kast.replaceAll("(?s).*<kastid>(\\d+)</kastid>.*", "$1"));
        TestBackend.waitFor(() -> store.getKastIdByServerId(serverKast) != 0);
        Cursor c = store.getKast(store.getKastIdByServerId(serverKast));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("IsApprovalReceipt")));
        c.close();
    }

    int channelColumn(long channel, String column) {
        Cursor c = store.getChannel(channel);
        int v = c.getInt(c.getColumnIndexOrThrow(column));
        c.close();
        return v;
    }

    // ---- a device made author or admin of a channel --------------------------------------------

    @Test
    public void aDeviceMadeAdminGetsThePostMenuAndTheChannelsLocationProperties() throws Exception {
        long serverChannel = newChannel("");
        long channel = subscribeApp(serverChannel);
        author("properties", "channelid=" + serverChannel + "&islocr=1&geoselectiontype=1&showloc=1");
        author("admin", "channelid=" + serverChannel + "&deviceid=" + LKApp.instance.session.deviceId + "&authtyp=1");
        TestBackend.waitFor(() -> channelColumn(channel, "AuthorType") == 1           // each stanza stores its own columns,
                && channelColumn(channel, "isLocationReq") == 1                       // in either order
                && channelColumn(channel, "KastReceiveByUserSetting") == 1);

        HomeActivity inbox = open(HomeActivity.class, new Intent(LKApp.instance, HomeActivity.class)
                .putExtra("FragmentToPlace", "KastInbox").putExtra("channelID", channel).putExtra("channelName", "News")
                .putExtra("channelServerID", serverChannel).putExtra("channelDesc", ""));
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.fki_mainmenuframe).getVisibility());

        inbox.findViewById(R.id.inb_search_icn).performClick();        // a search hides the post menu,
        ((EditText) inbox.findViewById(R.id.search_txt)).setText("Road");
        inbox.findViewById(R.id.search_btn).performClick();
        assertEquals(View.GONE, inbox.findViewById(R.id.fki_mainmenuframe).getVisibility());
        inbox.findViewById(R.id.inb_search_icn).performClick();        // clearing it brings the menu back
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.fki_mainmenuframe).getVisibility());
    }

    // ---- moderation ------------------------------------------------------------------------------

    @Test
    public void anAuthorsKastWaitsUntilAnotherAuthorApprovesItFromTheKastPage() throws Exception {
        long serverChannel = newChannel("");
        long channel = subscribeApp(serverChannel);
        author("properties", "channelid=" + serverChannel + "&kastapproval=1");
        author("admin", "channelid=" + serverChannel + "&deviceid=" + LKApp.instance.session.deviceId + "&authtyp=1");
        TestPeer bea = new TestPeer(null);
        author("admin", "channelid=" + serverChannel + "&deviceid=" + bea.key);
        bea.await("CHANNEL_AUTHORUPDATE");

        long serverKast = TestBackend.post("/mobile/urlkastmessage", "deviceid=" + bea.key + "&channelid=" + serverChannel
                + "&msgTitle=Flood+warning").getJSONObject("Data").getLong("kastid");
        bea.await("KAST_APPROVAL_RECEIPT", "<status>1</status>");
        TestBackend.waitFor(() -> store.getKastIdByServerId(serverKast) != 0);
        KastActivity page = open(KastActivity.class, new Intent(LKApp.instance, KastActivity.class)
                .putExtra("kastID", store.getKastIdByServerId(serverKast)).putExtra("channelID", channel)
                .putExtra("requestFrom", "Inbox"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.kab_buttons).getVisibility());
        page.findViewById(R.id.kab_approve).performClick();

        bea.await("KAST_APPROVAL_RECEIPT", "<status>0</status>");
        TestBackend.waitFor(() -> {
            Cursor c = store.getKast(store.getKastIdByServerId(serverKast));
            int approval = c.getInt(c.getColumnIndexOrThrow("ApprovalStatus"));
            c.close();
            return approval == 0;
        });
    }

    // ---- chats the app starts ------------------------------------------------------------------

    @Test
    public void channelChatStartedInTheAppGetsTheServersThreadId() throws Exception {
        long serverChannel = newChannel("");
        long channel = subscribeApp(serverChannel);
        TestPeer bea = new TestPeer(null);
        bea.subscribe(serverChannel);

        Intent i = new Intent(LKApp.instance, KastChatActivity.class);
        i.putExtra("pthreadid", 0L);
        i.putExtra("kastid", 0L);
        i.putExtra("channelid", channel);
        i.putExtra("threadtype", 4);
        KastChatActivity chat = open(KastChatActivity.class, i);
        ((EditText) chat.findViewById(R.id.a_kastchat_msgtext)).setText("Who is in?");
        chat.findViewById(R.id.a_kastchat_send).performClick();

        String relayed = bea.await("KAST_CHAT", "<cmc>Who+is+in%3F</cmc>");
        String ctid = relayed.replaceAll("(?s).*<ctid>([^<]*)</ctid>.*", "$1");
        assertTrue(relayed, !ctid.isEmpty() && !ctid.contains("<"));
        TestBackend.waitFor(() -> store.getChatThreadId(4, ctid) != 0);
        assertEquals(store.getChatThreadId(4, ctid), chat.pThreadId);
    }

    @Test
    public void chatWithTheKastsContactAsksForTheDeviceAndOpensTheChat() throws Exception {
        long serverChannel = newChannel("");
        long channel = subscribeApp(serverChannel);
        long serverKast = author("kast", "channelid=" + serverChannel + "&title=Call+me&kastchattype=4"
                + "&chatmobilenumber=919876500031").getLong("kastid");
        TestBackend.waitFor(() -> store.getKastIdByServerId(serverKast) != 0);
        LKApp.instance.session.isMobileVerified = 1;

        KastActivity page = open(KastActivity.class, new Intent(LKApp.instance, KastActivity.class)
                .putExtra("kastID", store.getKastIdByServerId(serverKast)).putExtra("channelID", channel)
                .putExtra("requestFrom", "Inbox"));
        page.findViewById(R.id.a_kast_chatbtn).performClick();          // nobody has the number yet
        TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null && "+919876500031 does not use the app".equals(
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString()));

        TestPeer bea = new TestPeer("9876500031");
        page.findViewById(R.id.a_kast_chatbtn).performClick();
        final Intent[] next = new Intent[1];
        TestBackend.waitFor(() -> {
            Intent n = shadowOf(page).getNextStartedActivity();
            if (n != null && KastChatActivity.class.getName().equals(n.getComponent().getClassName())) next[0] = n;
            return next[0] != null;
        });
        assertEquals(bea.key, next[0].getStringExtra("onetoonedestdid"));
        assertEquals(5, next[0].getIntExtra("threadtype", 0));
    }

    // ---- cabinet folders and classifications ------------------------------------------------------

    @Test
    public void cabinetChannelListsAPushedFolderWithTheKastFiledInIt() throws Exception {
        long serverChannel = newChannel("channeltype=6");
        long channel = subscribeApp(serverChannel);
        long folder = author("folder", "channelid=" + serverChannel + "&foldername=Reports").getLong("folderid");
        long serverKast = author("kast", "channelid=" + serverChannel + "&title=Q1+report&folderid=" + folder).getLong("kastid");
        TestBackend.waitFor(() -> {             // the folder and the kast come in messages of their own
            Cursor f = store.getCabinetFolders(serverChannel, 0);
            boolean listed = f.getCount() == 1;
            f.close();
            return listed && store.getKastIdByServerId(serverKast) != 0;
        });

        CabinetListActivity cab = open(CabinetListActivity.class, new Intent(LKApp.instance, CabinetListActivity.class)
                .putExtra("channelid", channel).putExtra("title", "Cabinet"));
        ListView lv = (ListView) cab.findViewById(R.id.a_cabinet_list);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Reports", lv.getAdapter().getItem(0));
        lv.performItemClick(null, 0, 0);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Q1 report", lv.getAdapter().getItem(0));
        lv.performItemClick(null, 0, 0);
        Intent next = shadowOf(cab).getNextStartedActivity();
        assertEquals("CABINET", next.getStringExtra("requestFrom"));
        assertEquals(store.getKastIdByServerId(serverKast), next.getLongExtra("kastID", 0));
        assertEquals(serverChannel, next.getLongExtra("serverchannelID", 0));
        assertEquals("Reports", new JSONObject(next.getStringExtra(CabinetListActivity.jsonDataKey))
                .getString(CabinetListActivity.folderKey));
    }

    @Test
    public void classificationMastersArePushedOnMakingAndOnSubscribing() throws Exception {
        long serverChannel = newChannel("");
        long before = author("classification", "name=Triage&states=New,Done&channelid=" + serverChannel).getLong("clsid");
        subscribeApp(serverChannel);
        long after = author("classification", "name=Review&states=Open,Closed&channelid=" + serverChannel).getLong("clsid");
        TestBackend.waitFor(() -> store.getClassifications(after).length == 1 && store.getClassifications(before).length == 1);
        assertEquals("Review", store.getClassifications(after)[0].name);
        assertEquals("Triage", store.getClassifications(before)[0].name);
    }
}
