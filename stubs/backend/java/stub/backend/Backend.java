/*
 * Stand-in for the app's backend (not part of the app; the real one can't be had): starts Debian's prosody
 * on loopback (stubs/prosody/start.sh), logs the systemack client (Bot) into it and serves the HTTP API (Api)
 * on 127.0.0.1, all sharing one in-memory Store. Settings from system properties or the environment:
 *   LK_HTTP_PORT (8480)  LK_XMPP_PORT (5282)  LK_XMPP_DOMAIN (localhost)  LK_DATA (/tmp/lk-backend)
 *   LK_VERIFY (mobile; a comma list of mobile,email,location: the steps registration asks for)
 *   LK_PROSODY_DIR (stubs/prosody, found from the working dir or from target/test-classes)
 * A system property takes the lower-case dotted name, e.g. -Dlk.http.port=8480.
 * Run: stubs/run-backend.sh, or from a test: Backend.start() ... stop().
 */
package stub.backend;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.stringencoder.Base64;

public final class Backend {

    static final String SYSTEMACK = "systemack";

    public final int httpPort, xmppPort;
    public final String domain, verify;
    private final File data, prosodyDir;
    private final Store store = new Store();
    private long prosodyPid;
    private Bot bot;
    private Api api;

    static String setting(String name, String dflt) {
        String v = System.getProperty(name.toLowerCase().replace('_', '.'), System.getenv(name));
        return v == null || v.isEmpty() ? dflt : v;
    }

    private Backend() {
        httpPort = Integer.parseInt(setting("LK_HTTP_PORT", "8480"));
        xmppPort = Integer.parseInt(setting("LK_XMPP_PORT", "5282"));
        domain = setting("LK_XMPP_DOMAIN", "localhost");
        verify = setting("LK_VERIFY", "mobile");
        data = new File(setting("LK_DATA", "/tmp/lk-backend"));
        prosodyDir = new File(setting("LK_PROSODY_DIR", findProsodyDir()));
    }

    private static String findProsodyDir() {
        File here = new File("stubs/prosody");
        if (here.isDirectory()) return here.getAbsolutePath();
        try {      // .../target/test-classes -> .../stubs/prosody
            File classes = new File(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new File(classes.getParentFile().getParentFile(), "stubs/prosody").getAbsolutePath();
        } catch (Exception e) {
            return here.getAbsolutePath();
        }
    }

    /** Starts prosody, the systemack client and the HTTP API with the settings above. */
    public static Backend start() throws Exception {
        Backend b = new Backend();
        b.run();
        return b;
    }

    private void run() throws Exception {
        try (java.net.ServerSocket probe = new java.net.ServerSocket(xmppPort, 1, java.net.InetAddress.getLoopbackAddress())) {
            probe.close();           // prosody keeps running without a port it can't bind: check first
        } catch (IOException e) {
            throw new IOException("XMPP port " + xmppPort + " is in use", e);
        }
        File xmppData = new File(data, "prosody");
        deleteTree(xmppData);          // accounts match this run's in-memory state only
        xmppData.mkdirs();
        String password = store.token(16);
        List<String> out = exec(List.of("bash", new File(prosodyDir, "start.sh").getPath(), xmppData.getPath(),
                String.valueOf(xmppPort), SYSTEMACK + ":" + password));
        prosodyPid = Long.parseLong(out.get(out.size() - 1).trim());
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopProsody));
        useJdkBase64();
        bot = new Bot(store, domain);
        bot.start(xmppPort, password);
        api = new Api(this, store, bot, data);
        api.start(httpPort);
        log("backend stand-in: http://localhost:" + httpPort + "/mobile/registration/lk_device_regisration, xmpp "
                + domain + ":" + xmppPort + " (prosody pid " + prosodyPid + "), data " + data);
    }

    public void stop() {
        if (api != null) api.stop();
        if (bot != null) bot.stop();
        stopProsody();
    }

    private void stopProsody() {
        ProcessHandle.of(prosodyPid).ifPresent(p -> {
            p.destroy();
            p.onExit().join();
        });
    }

    /** Makes the XMPP account of a device on prosody (prosodyctl register). */
    boolean createAccount(String user, String password) {
        try {
            exec(List.of("prosodyctl", "--config", new File(prosodyDir, "prosody.cfg.lua").getPath(),
                    "register", user, domain, password));
            return true;
        } catch (Exception e) {
            log("account " + user + " not made: " + e.getMessage());
            return false;
        }
    }

    private List<String> exec(List<String> cmd) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("LK_XMPP_DATA", new File(data, "prosody").getPath());
        pb.environment().put("LK_XMPP_PORT", String.valueOf(xmppPort));
        pb.environment().put("LK_XMPP_DOMAIN", domain);
        Process p = pb.start();
        p.getOutputStream().close();
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = in.readLine()) != null; ) lines.add(l);
        }
        if (p.waitFor() != 0 || lines.isEmpty() && cmd.get(0).equals("bash")) throw new IOException(cmd + " failed: " + lines);
        return lines;
    }

    private static void deleteTree(File f) throws IOException {
        if (!f.exists()) return;
        try (var walk = Files.walk(f.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** Smack's SASL needs a Base64 coder; on the JVM (no Android, no smack-java7) the JDK's is used. */
    private static void useJdkBase64() {
        SmackConfiguration.getVersion();      // runs Smack's initializers first
        Base64.setEncoder(new Base64.Encoder() {
            public byte[] decode(String s) { return java.util.Base64.getMimeDecoder().decode(s); }
            public byte[] decode(byte[] in, int off, int len) { return java.util.Base64.getMimeDecoder().decode(Arrays.copyOfRange(in, off, off + len)); }
            public String encodeToString(byte[] in, int off, int len) { return java.util.Base64.getEncoder().encodeToString(Arrays.copyOfRange(in, off, off + len)); }
            public byte[] encode(byte[] in, int off, int len) { return java.util.Base64.getEncoder().encode(Arrays.copyOfRange(in, off, off + len)); }
        });
    }

    static synchronized void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Backend b = start();
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        Thread.currentThread().join();
    }
}
