package com.telbeto.veritak;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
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
}
