/*
 * Stand-in for the app's backend (not part of the app): the state shared by the HTTP API (Api) and the
 * systemack XMPP client (Bot). Kept in memory; uploaded files live under the data dir. Callers lock the
 * Store instance (synchronized (store) {...}) around every read-modify-write.
 */
package stub.backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

final class Store {

    static final class Device {
        long id;
        String key, xuser, xpass, webUser, webPwd, deviceKey, appcode, appversion, notifkey = "";
        String name = "", first = "", last = "", ccode = "", mobile = "", email = "";
        boolean mobileOk, emailOk;
        String[] pendingMobile;            // ccode, mobile, name, first, last while a code is out
        String mobileCode, pendingEmail, emailCode;
        String lat = "", lon = "", locTime = "", fields = "[]";
        long roleId, lastSeen;
        int regStatus = 1;                 // registration status: 1 approved, 3 waiting, 4 rejected, 6 restricted, 7 under review
        String regMsg = "", blockInfo;     // blockInfo: set while the device is blocked
        Map<String, String> info = new LinkedHashMap<>();           // mtype 8 (device/app version)
        Map<Long, String> range = new HashMap<>(), autoJoin = new HashMap<>();
        Map<Long, Set<Long>> filterSel = new HashMap<>();           // channel -> selected filter groups
        List<String[]> points = new ArrayList<>();                 // track_id, lat, lon, loc_time
        String number() { return ccode + mobile; }
    }

    static final class Channel {
        long id, formId;
        String name, handle, description, logo, category = "", pwd = "", appcode;
        int catId, sar, mvr, searchType = 3, channelType;
        Map<Long, String> subs = new LinkedHashMap<>();             // device id -> subscribed_on
        Set<Long> waiting = new LinkedHashSet<>();
        List<Long> kasts = new ArrayList<>();
        Map<Long, String> filters = new LinkedHashMap<>();          // filter group id -> name
        Map<Long, String[]> folders = new LinkedHashMap<>();        // cabinet folder id -> parent id, name, updated on
        Map<Long, Integer> authors = new LinkedHashMap<>();         // device id -> authtyp (1 admin, 2 author)
        int isLocr, showLoc, reqLoc, showSubList, geoSel, subKast;  // properties (CHANNEL_PROPERTYUPDATE)
        int kastApproval;                                           // 1: kasts/polls written in the app wait for an author
        boolean whitelabel;                                         // listed in every device's directory
        String summaryFields = "";                                  // a directory's fields shown and searched (DIR_ADV_PROPERTIES)
    }

    static final class Kast {
        long id, channel, uid;
        String msgtype;                                             // KAST, POLL_NEW or SURVEY
        Map<String, String> fields = new LinkedHashMap<>();         // elements sent as they are
        Set<Long> sentTo = new LinkedHashSet<>();
        Map<Integer, Set<Long>> acks = new HashMap<>();             // ack type 1..5 -> devices
        List<Long> optionIds = new ArrayList<>();                   // polls
        Map<Long, Long> votes = new LinkedHashMap<>();              // device -> option id
        Map<Long, long[]> states = new HashMap<>();                 // device -> {clsid, stateid}
        long heldBy;                                                // the writer while it waits for approval
    }

    static final class Form {
        long id, channel;
        String name, html, view, fieldsXml, thumb;
        int version = 1;
        List<Map<String, String>> answers = new ArrayList<>();
    }

    static final class Thread {
        String ctid;
        int ctt;
        long kast, channel;
        Set<Long> members = new LinkedHashSet<>();
        List<Map<String, String>> messages = new ArrayList<>();
    }

    final Map<Long, Device> devices = new LinkedHashMap<>();
    final Map<Long, Channel> channels = new LinkedHashMap<>();
    final Map<Long, Kast> kasts = new LinkedHashMap<>();
    final Map<Long, Form> forms = new LinkedHashMap<>();
    final Map<String, Thread> threads = new LinkedHashMap<>();
    final Map<Long, String> roles = new LinkedHashMap<>();                  // app role id -> name
    final Map<Long, Long> roleForms = new LinkedHashMap<>();               // app role id -> its profile form
    int newDeviceStatus = 1;                                               // registration status a new device gets
    final Map<Long, String[]> classifications = new LinkedHashMap<>();     // clsid -> name, state names...
    final Map<Long, Long> clsChannel = new HashMap<>();                    // clsid -> its channel (0: every device)
    final List<Map<String, String>> invites = new ArrayList<>();
    final List<Map<String, String>> payments = new ArrayList<>();          // every one stays unpaid
    final Map<String, String> appSettings = new LinkedHashMap<>();         // appsettings keys set by the author
    String privacyUrl = "";
    final Map<Long, String[]> categories = new LinkedHashMap<>();          // catid -> name, icontext, iconcolor, isurlicon, weight
    int categorySearch;                                                    // ENABLE_CATEGORY_SEARCH mode
    private long nextId = 1;
    private final SecureRandom random = new SecureRandom();

    long newId() { return nextId++; }

    String token(int n) {
        String abc = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    String code() { return String.format("%04d", random.nextInt(10000)); }

    /** "yyyy-MM-dd HH:mm:ss" UTC, the app's format; at(0) is now. */
    static String at(long fromNowMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + fromNowMs));
    }

    static String now() { return at(0); }

    /** The app sends its own device key as deviceid; the server's number is accepted too. */
    Device device(String deviceid) {
        if (deviceid == null) return null;
        for (Device d : devices.values())
            if (deviceid.equals(d.key) || deviceid.equals(String.valueOf(d.id))) return d;
        return null;
    }

    Device deviceByKey(String key) {
        for (Device d : devices.values()) if (d.key.equals(key)) return d;
        return null;
    }

    Device deviceByXmppUser(String user) {
        for (Device d : devices.values()) if (d.xuser.equals(user)) return d;
        return null;
    }

    /** A verified device by number: "ccode"+"mobile", or the mobile alone, with or without '+'. */
    Device deviceByNumber(String ccode, String mobile) {
        String n = (ccode == null ? "" : ccode) + (mobile == null ? "" : mobile);
        n = n.replace("+", "").replace(" ", "");
        if (n.isEmpty()) return null;
        for (Device d : devices.values())
            if (d.mobileOk && (n.equals(d.number()) || n.equals(d.mobile))) return d;
        return null;
    }

    Channel channel(String id) {
        try { return channels.get(Long.parseLong(id.trim())); } catch (RuntimeException e) { return null; }
    }

    Kast kast(String id) {
        try { return kasts.get(Long.parseLong(id.trim())); } catch (RuntimeException e) { return null; }
    }

    Channel masterChannel(String appcode) {
        for (Channel c : channels.values()) if (appcode.equals(c.appcode)) return c;
        return null;
    }

    int ackCount(Kast k, int type) { return k.acks.getOrDefault(type, Collections.emptySet()).size(); }

    long votes(Kast k, long optionId) {
        return k.votes.values().stream().filter(v -> v == optionId).count();
    }
}
