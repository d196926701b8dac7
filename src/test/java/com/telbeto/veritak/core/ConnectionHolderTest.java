package com.telbeto.veritak.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The XMPP session against a local prosody (stubs/prosody/start.sh): a stored registration makes the
 * service log in as the account it names, and a downstream lkkast KAST is stored and acknowledged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class ConnectionHolderTest {

    private long prosodyPid;
    private int port;
    private File data;
    private XMPPTCPConnection bot;

    @Before
    public void startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        data = new File(System.getProperty("java.io.tmpdir"), "lk-prosody-" + port);
        Process p = new ProcessBuilder("bash", "stubs/prosody/start.sh", data.getPath(), String.valueOf(port),
                "dev1:secret1", "lksystem:secret2").redirectErrorStream(true).start();
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertEquals(0, p.waitFor());
        prosodyPid = Long.parseLong(out.trim());
    }

    @After
    public void stopServer() throws Exception {
        if (ConnectionHolder.connection != null) ConnectionHolder.connection.disconnect();
        ConnectionHolder.connection = null;
        ConnectionHolder.instance = null; // holds this test's application session
        if (bot != null) bot.disconnect();
        ProcessHandle.of(prosodyPid).ifPresent(h -> {
            h.destroy();
            h.onExit().orTimeout(10, TimeUnit.SECONDS).join();
        });
        try (Stream<Path> files = Files.walk(data.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @Test
    public void storedRegistrationConnectsAndStoresIncomingKast() throws Exception {
        LKApp app = (LKApp) RuntimeEnvironment.getApplication();
        // The registration answer as the backend gives it, stored by the app's own handler.
        JSONObject data = new JSONObject()
                .put("channelid", 1).put("channelname", "Veritak").put("channelhandle", "veritak")
                .put("channeldescription", "System channel").put("channellogo", "")
                .put("deviceid", "7").put("devicekey", "k7").put("status", 1)
                .put("xusername", "dev1").put("xpassword", "secret1").put("xserver", "localhost")
                .put("xserverdomain", "localhost").put("xserverport", String.valueOf(port)).put("xsslrequired", "0")
                .put("webuserid", "w").put("webpwd", "w")
                .put("approle_form_mapping", new JSONArray()).put("approlecat", new JSONArray())
                .put("profilecustomfields", new JSONArray()).put("appsettings", new JSONObject());
        for (String k : new String[]{"deliveryack", "readack", "callbackack", "urlack", "locationack", "systemack"}) {
            data.put(k, "lksystem@localhost");
        }
        for (String k : new String[]{"urlsearch", "urlsubscribe", "urlunsubscribe", "urlverifymobile",
                "urladdmobilenumber", "urlmobileverification", "urllocationupdate", "urlpollsubmit",
                "urlspecialchannel", "urlchannelcategorydetails", "urlkastmessage", "urlkastpoll",
                "urlprofilephoto", "urlchatmedia"}) {
            data.put(k, "http://localhost/mobile/" + k);
        }
        app.session.onResult("", new JSONObject().put("StatusValue", 1).put("Data", data), "device-1");
        new LocalDataStore(app).setDeviceRegCompleted(true);
        app.session.loadSettingsFromDb();

        Robolectric.buildService(LimeKastService.class).create().startCommand(0, 1);
        for (int i = 0; i < 200 && (ConnectionHolder.connection == null || !ConnectionHolder.connection.isAuthenticated()); i++) {
            Thread.sleep(100);
        }
        assertNotNull(ConnectionHolder.connection);
        assertEquals("dev1@localhost/LimeKast", ConnectionHolder.connection.getUser());
        assertTrue(ConnectionHolder.connection.isSmEnabled());

        // The backend side: sends a KAST for the system channel and collects what the device sends.
        final BlockingQueue<String> upstream = new LinkedBlockingQueue<>();
        XMPPTCPConnectionConfiguration.Builder b = XMPPTCPConnectionConfiguration.builder();
        b.setServiceName("localhost").setHost("localhost").setPort(port).setUsernameAndPassword("lksystem", "secret2");
        b.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        bot = new XMPPTCPConnection(b.build());
        bot.addAsyncStanzaListener(s -> upstream.add(String.valueOf(((Message) s).getBody())), s -> s instanceof Message);
        bot.connect();
        bot.login();
        Message kast = new Message("dev1@localhost", Message.Type.chat);
        DefaultExtensionElement lk = new DefaultExtensionElement("lkkast", "urn:x-lk:0");
        String[][] fields = {{"msgtype", "KAST"}, {"channelid", "1"}, {"kastid", "900"}, {"uid", "1"}, {"notify", "0"},
                {"title", "Hello"}, {"description", "First kast"}, {"createdon", "2026-01-02 03:04:05"}, {"kc", "0"}};
        for (String[] f : fields) lk.setValue(f[0], f[1]);
        kast.addExtension(lk);
        bot.sendStanza(kast);

        String ack = upstream.poll(20, TimeUnit.SECONDS);
        assertNotNull("no delivery ack from the device", ack);
        assertTrue(ack, ack.contains("<mtype>1</mtype>") && ack.contains("<kastid>900</kastid>"));
        assertNotEquals(0L, new LocalDataStore(app).getKastLocalId(900L));
    }
}
