package com.telbeto.veritak;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telbeto.veritak.core.LKApp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: another device, registered with the backend stand-in over HTTP (with a verified number if given),
 * logged in as its own XMPP account, collecting what it gets.
 */
public final class TestPeer {

    private static final List<XMPPTCPConnection> peers = new ArrayList<>();

    public final String key;
    public final String domain;
    public final XMPPTCPConnection xmpp;
    final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();

    public TestPeer(String mobile) throws Exception {
        this("peer-" + System.nanoTime(), mobile);
    }

    public TestPeer(String key, String mobile) throws Exception {
        this.key = key;
        JSONObject d = TestBackend.post("/mobile/registration/lk_device_regisration",
                "device=" + key + "&appcode=" + LKApp.instance.session.appCode).getJSONObject("Data");
        if (mobile != null) TestBackend.verifyMobile(key, mobile, "Bea");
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

    /** Disconnects every peer made so far. */
    public static void disconnectAll() {
        for (XMPPTCPConnection p : peers) p.disconnect();
        peers.clear();
    }

    public void send(String lkkast) throws Exception {
        Message m = new Message("systemack@" + domain, Message.Type.chat);
        m.setBody(lkkast);
        xmpp.sendStanza(m);
    }

    public void subscribe(long serverChannel) throws Exception {
        send("<lkkast><mtype>14</mtype><deviceid>" + key + "</deviceid><channelid>" + serverChannel + "</channelid></lkkast>");
        await("CHANNEL_SUBAPPROVAL");
    }

    /** The first message holding every part, idling the app meanwhile. */
    public String await(String... parts) throws InterruptedException {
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
