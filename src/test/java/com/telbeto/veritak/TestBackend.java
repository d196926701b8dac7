package com.telbeto.veritak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telbeto.veritak.core.ConnectionHolder;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.database.BaseRequest;
import com.telbeto.veritak.download.DownloadManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.backend.Backend;

/**
 * Test helper: the backend stand-in (stubs/backend) on free loopback ports with a data dir of its own, started once
 * per test class loader, and the app pointed at it through its registration URL setting.
 */
public final class TestBackend {

    static Backend backend;
    public static String base;

    public static synchronized Backend start() throws Exception {
        if (backend == null) {
            System.setProperty("lk.http.port", String.valueOf(freePort()));
            System.setProperty("lk.xmpp.port", String.valueOf(freePort()));
            System.setProperty("lk.data", Files.createTempDirectory("lk-backend").toString());
            backend = Backend.start();
            base = "http://127.0.0.1:" + backend.httpPort;
            Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        }
        System.setProperty("veritak.registration.url", base + "/mobile/registration/lk_device_regisration");
        return backend;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** POSTs a form (already url-encoded) to the stand-in and returns its JSON answer. */
    public static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    /** Idles the main looper until done holds, sleeping on the wall clock between turns, 20 s at most. */
    public static void waitFor(BooleanSupplier done) {
        boolean met = false;
        for (int i = 0; i < 1000 && !(met = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                TimeUnit.MILLISECONDS.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", met);
    }

    /**
     * The download queue and the local broadcasts are process singletons: this test's application gets its own, as a new
     * process would (an earlier test's screens, still registered, would take the broadcasts of kast ids reused here).
     */
    public static void newProcess() throws Exception {
        for (Field single : new Field[]{DownloadManager.class.getDeclaredField("instance"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            single.setAccessible(true);
            single.set(null, null);
        }
    }

    /** The app registers with the stand-in and its service logs in to the XMPP server. */
    public static ServiceController<LimeKastService> connectApp(LocalDataStore store) throws Exception {
        newProcess();
        final String[] outcome = new String[1];
        LKApp.instance.session.registerDevice(new BaseRequest.StatusListener() {
            @Override
            public void onSuccess() { outcome[0] = "ok"; }

            @Override
            public void showError(String message) { outcome[0] = message; }
        });
        waitFor(() -> outcome[0] != null);
        assertEquals("ok", outcome[0]);
        store.setDeviceRegCompleted(true);
        LKApp.instance.session.loadSettingsFromDb();
        ServiceController<LimeKastService> service = Robolectric.buildService(LimeKastService.class).create().startCommand(0, 1);
        waitFor(() -> ConnectionHolder.connection != null && ConnectionHolder.connection.isAuthenticated());
        return service;
    }

    /** Drops the app's XMPP session and the holder of this test's application session. */
    public static void disconnectApp() {
        if (ConnectionHolder.connection != null) ConnectionHolder.connection.disconnect();
        ConnectionHolder.connection = null;
        ConnectionHolder.instance = null;
    }

    /** The app subscribes as the channel screen does (mtype 14) and gets the approval. */
    public static void subscribeApp(LocalDataStore store, long serverChannelId) {
        LKApp.instance.session.sendAckRequest("<lkkast><mtype>14</mtype><deviceid>" + LKApp.instance.session.deviceId
                + "</deviceid><channelid>" + serverChannelId + "</channelid><intro></intro></lkkast>", 14, "SUB" + serverChannelId, true, "");
        waitFor(() -> store.isSubscribed(serverChannelId));
    }

    /** A verified mobile number for a device, through the stand-in's verification API. */
    public static void verifyMobile(String deviceKey, String mobile, String name) throws Exception {
        post("/mobile/urladdmobilenumber", "deviceid=" + deviceKey + "&ccode=91&mobile=" + mobile + "&name=" + name);
        JSONObject codes = post("/author/codes", "deviceid=" + deviceKey);
        assertEquals(codes.toString(), 1, codes.getInt("StatusValue"));
        String code = codes.getJSONObject("Data").getString("mobile");
        assertEquals(1, post("/mobile/urlmobileverification", "deviceid=" + deviceKey + "&vcode=" + code).getInt("StatusValue"));
    }

    /** A kast stored as the app stores a received one; its local id. */
    public static long kast(LocalDataStore store, long serverChannelId, long serverKastId, String title, Bundle extra) {
        Bundle b = new Bundle();
        b.putString("msgtype", "KAST");
        b.putLong("serverchannelid", serverChannelId);
        b.putLong("serverkastid", serverKastId);
        b.putString("title", title);
        if (extra != null) b.putAll(extra);
        assertTrue(store.saveKast(b));
        return store.getKastIdByServerId(serverKastId);
    }
}
