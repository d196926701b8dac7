package com.telbeto.veritak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.core.ConnectionHolder;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.database.BaseRequest;
import com.telbeto.veritak.models.Group;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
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

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Jobs that rest on what the backend stand-in starts or pushes for the channel author's side: a kast written in
 * the app, a chat thread the app starts, a one-to-one chat asked for from a kast, cabinet folders and kast
 * classifications. The app registers and logs in with its own code; another device is a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class AuthorJobsTest {

    private LocalDataStore store;
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void registeredConnectedDevice() throws Exception {
        store = new LocalDataStore(LKApp.instance);
        final String[] outcome = new String[1];
        LKApp.instance.session.registerDevice(new BaseRequest.StatusListener() {
            public void onSuccess() { outcome[0] = "ok"; }
            public void showError(String message) { outcome[0] = message; }
        });
        TestBackend.waitFor(() -> outcome[0] != null);
        assertEquals("ok", outcome[0]);
        store.setDeviceRegCompleted(true);
        LKApp.instance.session.loadSettingsFromDb();
        Robolectric.buildService(LimeKastService.class).create().startCommand(0, 1);
        TestBackend.waitFor(() -> ConnectionHolder.connection != null && ConnectionHolder.connection.isAuthenticated());
    }

    @After
    public void disconnect() {
        if (ConnectionHolder.connection != null) ConnectionHolder.connection.disconnect();
        ConnectionHolder.connection = null;
        ConnectionHolder.instance = null;
        for (XMPPTCPConnection p : peers) p.disconnect();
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
        LKApp.instance.session.sendAckRequest("<lkkast><mtype>14</mtype><deviceid>" + LKApp.instance.session.deviceId
                + "</deviceid><channelid>" + serverChannel + "</channelid><intro></intro></lkkast>", 14, "SUB" + serverChannel, true, "");
        TestBackend.waitFor(() -> store.isSubscribed(serverChannel));
        return store.getLocalChannelId(serverChannel);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        c.get().setTheme(R.style.AppTheme);
        T a = c.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Another device: registered over HTTP (with a verified number if given), logged in, collecting what it gets. */
    private final class Peer {
        final String key;
        final String domain;
        final XMPPTCPConnection xmpp;
        final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();

        Peer(String mobile) throws Exception {
            key = "peer-" + System.nanoTime();
            JSONObject d = TestBackend.post("/mobile/registration/lk_device_regisration",
                    "device=" + key + "&appcode=" + LKApp.instance.session.appCode).getJSONObject("Data");
            if (mobile != null) {
                TestBackend.post("/mobile/urladdmobilenumber", "deviceid=" + key + "&ccode=91&mobile=" + mobile + "&name=Bea");
                String code = author("codes", "deviceid=" + key).getString("mobile");
                TestBackend.post("/mobile/urlmobileverification", "deviceid=" + key + "&vcode=" + code);
            }
            domain = d.getString("xserverdomain");
            xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(d.getString("xusername"), d.getString("xpassword"))
                    .setServiceName(domain).setHost("127.0.0.1").setPort(Integer.parseInt(d.getString("xserverport")))
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
            xmpp.addAsyncStanzaListener(s -> inbox.add(s.toXML().toString()), s -> s instanceof Message);
            xmpp.connect();
            xmpp.login();
            peers.add(xmpp);
        }

        void subscribe(long serverChannel) throws Exception {
            Message m = new Message("systemack@" + domain, Message.Type.chat);
            m.setBody("<lkkast><mtype>14</mtype><deviceid>" + key + "</deviceid><channelid>" + serverChannel + "</channelid></lkkast>");
            xmpp.sendStanza(m);
            await("CHANNEL_SUBAPPROVAL");
        }

        /** The first message holding every part, idling the app meanwhile. */
        String await(String... parts) throws InterruptedException {
            Instant end = Instant.now().plusSeconds(20);
            while (Instant.now().isBefore(end)) {
                shadowOf(Looper.getMainLooper()).idle();
                String m = inbox.poll(50, TimeUnit.MILLISECONDS);
                if (m == null) continue;
                boolean all = true;
                for (String p : parts) all &= m.contains(p);
                if (all) return m;
            }
            throw new AssertionError("no message with " + String.join(", ", parts));
        }
    }

    // ---- a kast written in the app -------------------------------------------------------------

    @Test
    public void newKastFromTheComposerReachesASubscriberAndComesBackAsItsReceipt() throws Exception {
        long serverChannel = newChannel("");
        long channel = subscribeApp(serverChannel);
        Peer bea = new Peer(null);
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

    // ---- chats the app starts ------------------------------------------------------------------

    @Test
    public void channelChatStartedInTheAppGetsTheServersThreadId() throws Exception {
        long serverChannel = newChannel("");
        long channel = subscribeApp(serverChannel);
        Peer bea = new Peer(null);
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

        Peer bea = new Peer("9876500031");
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
        TestBackend.waitFor(() -> store.getKastIdByServerId(serverKast) != 0);

        CabinetListActivity cab = open(CabinetListActivity.class, new Intent(LKApp.instance, CabinetListActivity.class)
                .putExtra("channelid", channel).putExtra("title", "Cabinet"));
        ListView lv = (ListView) cab.findViewById(R.id.a_cabinet_list);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Reports", lv.getAdapter().getItem(0));
        lv.performItemClick(null, 0, 0);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Q1 report", lv.getAdapter().getItem(0));
    }

    @Test
    public void classificationMastersArePushedOnMakingAndOnSubscribing() throws Exception {
        long serverChannel = newChannel("");
        long before = author("classification", "name=Triage&states=New,Done&channelid=" + serverChannel).getLong("clsid");
        subscribeApp(serverChannel);
        long after = author("classification", "name=Review&states=Open,Closed&channelid=" + serverChannel).getLong("clsid");
        TestBackend.waitFor(() -> store.getClassifications(after).length == 1);
        assertEquals("Review", store.getClassifications(after)[0].name);
        assertEquals("Triage", store.getClassifications(before)[0].name);
    }
}
