/*
 * Stand-in for the app's backend (not part of the app): the HTTP API on loopback (JDK HttpServer).
 * /mobile/registration/lk_device_regisration registers a device (its XMPP account is made on prosody) and
 * hands out every other URL as http://<Host>/mobile/<key>; those URLs, /media and /files (downloads with
 * Content-Length and Range) and /author/* (the channel author's side, for tests) are answered from the Store.
 */
package stub.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class Api {

    static final String[] URL_KEYS = {"urlsearch", "urlsubscribe", "urlunsubscribe", "urlverifymobile",
            "urladdmobilenumber", "urlmobileverification", "urllocationupdate", "urlpollsubmit", "urlspecialchannel",
            "urlchannelcategorydetails", "urlkastmessage", "urlkastpoll", "urlprofilephoto", "urlchatmedia",
            "urladdemail", "urlemailverification", "urlapproleupdate", "urlchannelsubscribers"};
    static final int PAGE = 10;

    private final Backend backend;
    private final Store store;
    private final Bot bot;
    private final File media, files;
    private HttpServer server;

    Api(Backend backend, Store store, Bot bot, File data) {
        this.backend = backend;
        this.store = store;
        this.bot = bot;
        media = new File(data, "media");
        files = new File(data, "files");
        media.mkdirs();
        files.mkdirs();
    }

    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    void stop() {
        if (server != null) server.stop(0);
    }

    /** One request: its parameters (query, form or multipart body) and the base URL it came in on. */
    static final class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final Map<String, byte[]> fileData = new HashMap<>();
        String path, base;
        String get(String k) { return p.getOrDefault(k, "").trim(); }
        long num(String k, long dflt) { try { return Long.parseLong(get(k)); } catch (RuntimeException e) { return dflt; } }
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Req r = read(ex);
            Backend.log("http " + ex.getRequestMethod() + " " + r.path + " " + r.p
                    + (r.fileNames.isEmpty() ? "" : " files " + r.fileNames));
            if (r.path.startsWith("/media/")) { serve(ex, new File(media, name(r.path))); return; }
            if (r.path.startsWith("/files/")) { serve(ex, new File(files, name(r.path))); return; }
            if (r.path.startsWith("/pay/")) {
                String page;
                synchronized (store) { page = pay(r); }
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer;
            synchronized (store) { answer = route(r); }
            if (answer == null) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
            String text = answer.toString();
            Backend.log("  = " + (text.length() > 300 ? text.substring(0, 300) + "…" : text));
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Backend.log("http request failed: " + e);      // e.g. an upload cut off: nothing is kept
            ex.close();
        } catch (RuntimeException e) {
            Backend.log("http error: " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private JsonObject route(Req r) {
        if (r.path.endsWith("/lk_device_regisration")) return register(r);
        if (r.path.startsWith("/author/")) return author(r.path.substring(8), r, null);
        if (!r.path.startsWith("/mobile/")) return null;
        switch (r.path.substring(8)) {
            case "urlverifymobile": case "urladdmobilenumber": case "urlmobileverification": return mobile(r);
            case "urladdemail": case "urlemailverification": return email(r);
            case "urllocationupdate": return location(r);
            case "urlsearch": case "urlspecialchannel": case "urlchannelsubscribers":
                if (r.p.containsKey("limit") && r.p.containsKey("channelid")) return subscribers(r);
                return search(store, r, store.device(r.get("deviceid")));
            case "urlapproleupdate": return role(r);
            case "urlchatmedia": case "urlprofilephoto": return upload(r);
            case "jssettings": return jsSettings(r);
            case "urlkastmessage": case "urlkastpoll": return newKast(r, r.path.endsWith("poll"));
            default: return fail("not implemented: " + r.path);
        }
    }

    static JsonObject ok(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("StatusValue", 1);
        o.addProperty("StatusText", text);
        return o;
    }

    static JsonObject fail(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("StatusValue", 0);
        o.addProperty("StatusText", text);
        return o;
    }

    static JsonObject ok(String text, JsonElement data) {
        JsonObject o = ok(text);
        o.add("Data", data);
        return o;
    }

    // ---- registration ------------------------------------------------------------------------

    private JsonObject register(Req r) {
        String key = r.get("device");
        if (key.isEmpty()) return fail("device missing");
        Store.Device d = store.deviceByKey(key);
        boolean isNew = d == null;
        if (isNew) {
            d = new Store.Device();
            d.id = store.newId();
            d.key = key;
            d.xuser = "d" + d.id;
            d.xpass = store.token(16);
            d.webUser = "w" + d.id;
            d.webPwd = store.token(16);
            d.deviceKey = store.token(24);
            d.regStatus = store.newDeviceStatus;
            if (!backend.createAccount(d.xuser, d.xpass)) return fail("xmpp account not created");
            store.devices.put(d.id, d);
        }
        d.appcode = r.get("appcode");
        d.appversion = r.get("appversion");
        d.notifkey = r.get("notificationkey");
        Store.Channel master = store.masterChannel(d.appcode);
        if (master == null) {
            String name = d.appcode.isEmpty() ? "System" : d.appcode;
            master = newChannel(r, name, name.toLowerCase(), "System channel of " + name);
            master.appcode = d.appcode;
            master.searchType = 0;
            master.channelType = 1;
        }
        master.subs.putIfAbsent(d.id, Store.now());
        String ack = Backend.SYSTEMACK + "@" + backend.domain;
        JsonObject o = new JsonObject();
        o.addProperty("channelid", master.id);
        o.addProperty("channelname", master.name);
        o.addProperty("channelhandle", master.handle);
        o.addProperty("channeldescription", master.description);
        o.addProperty("channellogo", master.logo);
        o.addProperty("deviceid", String.valueOf(d.id));
        o.addProperty("devicekey", d.deviceKey);
        o.addProperty("xusername", d.xuser);
        o.addProperty("xpassword", d.xpass);
        o.addProperty("xserver", backend.domain);
        o.addProperty("xserverdomain", backend.domain);
        o.addProperty("xserverport", String.valueOf(backend.xmppPort));
        o.addProperty("xsslrequired", "0");
        for (String k : new String[]{"deliveryack", "readack", "callbackack", "urlack", "locationack", "systemack"})
            o.addProperty(k, ack);
        o.addProperty("webuserid", d.webUser);
        o.addProperty("webpwd", d.webPwd);
        for (String k : URL_KEYS) o.addProperty(k, r.base + "/mobile/" + k);
        o.addProperty("status", d.regStatus);
        o.addProperty("ismobilenumberneedtobeverified", backend.verify.contains("mobile") ? 1 : 0);
        o.addProperty("isemailneedtobeverified", backend.verify.contains("email") ? 1 : 0);
        o.addProperty("islocationneedtobeverified", backend.verify.contains("location") ? 1 : 0);
        o.add("approle_form_mapping", roleForms());
        o.add("approlecat", roles());
        o.add("profilecustomfields", new JsonArray());
        o.add("appsettings", appSettings(r.base));
        JsonObject answer = ok(isNew ? "registered" : "already registered", o);
        answer.addProperty("StatusValue", isNew ? 1 : 2);
        if (isNew) {              // the device gets these once it is online (offline storage keeps them)
            bot.send(d, new Lk("VERSION").put("date", Store.now()));
            bot.send(d, new Lk("PING").put("date", Store.now()));
            bot.send(d, new Lk("PAYMENT_SETTINGS").put("payurl", r.base + "/pay/gateway")
                    .put("surl", r.base + "/pay/success").put("furl", r.base + "/pay/failure"));
            bot.appWide(d);
            bot.classificationMasters(d, null);
            bot.classificationMasters(d, master);
            for (long form : store.roleForms.values()) bot.send(d, bot.formMaster(store.forms.get(form)));
        }
        return answer;
    }

    /** The appsettings object (registration Data, APP_SETTINGS): defaults, then what the author set. */
    private JsonObject appSettings(String base) {
        JsonObject s = new JsonObject();
        s.addProperty("theme", 0);
        s.addProperty("nameformat", 1);
        s.addProperty("displaybbar", 1);
        s.addProperty("update_url", base + "/mobile/jssettings");
        store.appSettings.forEach((k, v) -> s.add(k, v.matches("-?\\d+") || v.startsWith("[") || v.startsWith("{")
                ? new JsonParser().parse(v) : new JsonPrimitive(v)));
        return s;
    }

    private void everyone(Lk lk) {
        for (Store.Device d : store.devices.values()) bot.send(d, lk);
    }

    private Store.Channel newChannel(Req r, String name, String handle, String description) {
        Store.Channel c = new Store.Channel();
        c.id = store.newId();
        c.name = name;
        c.handle = handle.startsWith("@") ? handle : "@" + handle;  // handles go out as "@name" (the app splits them at '@')
        c.description = description;
        c.logo = r.base + "/files/" + logo(c.id);
        store.channels.put(c.id, c);
        return c;
    }

    private JsonArray roles() {
        JsonArray a = new JsonArray();
        store.roles.forEach((id, name) -> {
            JsonObject o = new JsonObject();
            o.addProperty("roleid", id);
            o.addProperty("rolename", name);
            a.add(o);
        });
        return a;
    }

    /** approle_form_mapping: each role that has a profile form, [{roleid, formid, and the form's FORM_MASTER elements}]. */
    private JsonArray roleForms() {
        JsonArray a = new JsonArray();
        store.roleForms.forEach((role, form) -> {
            JsonObject o = new JsonObject();
            bot.formMaster(store.forms.get(form)).fields.forEach(o::addProperty);
            o.remove("msgtype");
            o.addProperty("roleid", role);
            o.addProperty("formid", form);
            a.add(o);
        });
        return a;
    }

    // ---- verification, location, role --------------------------------------------------------

    private JsonObject mobile(Req r) {
        Store.Device d = store.device(r.get("deviceid"));
        if (d == null) return fail("unknown device");
        if (r.p.containsKey("vcode")) {
            if (d.mobileCode == null || !d.mobileCode.equals(r.get("vcode"))) return fail("The code does not match");
            Store.Device other = store.deviceByNumber(d.pendingMobile[0], d.pendingMobile[1]);
            if (other != null && other != d) other.mobileOk = false;          // the number moves to this device
            d.ccode = d.pendingMobile[0];
            d.mobile = d.pendingMobile[1];
            if (!d.pendingMobile[2].isEmpty()) d.name = d.pendingMobile[2];
            d.first = d.pendingMobile[3];
            d.last = d.pendingMobile[4];
            d.mobileOk = true;
            d.mobileCode = null;
            return ok("mobile number verified");
        }
        String ccode = r.get("ccode").replaceAll("\\D", ""), mobile = r.get("mobile").replaceAll("\\D", "");
        if (mobile.length() < 6) return fail("Enter a valid mobile number");
        String name = r.get("name").isEmpty() ? (r.get("first_name") + " " + r.get("last_name")).trim() : r.get("name");
        d.pendingMobile = new String[]{ccode, mobile, name, r.get("first_name"), r.get("last_name")};
        d.mobileCode = store.code();
        Backend.log("CODE mobile +" + ccode + " " + mobile + " device " + d.key + ": " + d.mobileCode);
        Store.Device other = store.deviceByNumber(ccode, mobile);
        JsonObject o = ok("verification code sent");
        o.addProperty("mobileNoExists", other != null && other != d ? 1 : 0);
        if (other != null && other != d)
            o.addProperty("popupData", "+" + ccode + " " + mobile + " is verified on another device (" + other.name
                    + "). Verify it on this device instead?");
        return o;
    }

    private JsonObject email(Req r) {
        Store.Device d = store.device(r.get("deviceid"));
        if (d == null) return fail("unknown device");
        if (r.p.containsKey("vcode")) {
            if (d.emailCode == null || !d.emailCode.equals(r.get("vcode"))) return fail("The code does not match");
            d.email = d.pendingEmail;
            d.emailOk = true;
            d.emailCode = null;
            return ok("e-mail verified");
        }
        String email = r.get("emailid");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Enter a valid e-mail address");
        if (!r.get("name").isEmpty()) d.name = r.get("name");
        if (!r.get("first_name").isEmpty()) { d.first = r.get("first_name"); d.last = r.get("last_name"); }
        if (d.name.isEmpty()) d.name = (d.first + " " + d.last).trim();
        d.pendingEmail = email;
        d.emailCode = store.code();
        Backend.log("CODE email " + email + " device " + d.key + ": " + d.emailCode);
        Store.Device other = null;
        for (Store.Device x : store.devices.values()) if (x != d && x.emailOk && x.email.equalsIgnoreCase(email)) other = x;
        JsonObject o = ok("verification code sent to " + email);
        o.addProperty("emailExists", other != null ? 1 : 0);
        if (other != null) o.addProperty("popupData", email + " is verified on another device. Verify it on this device instead?");
        return o;
    }

    private JsonObject location(Req r) {
        Store.Device d = store.device(r.get("deviceid"));
        if (d == null) return fail("unknown device");
        try {
            double lat = Double.parseDouble(r.get("lat")), lon = Double.parseDouble(r.get("log"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return fail("location out of range");
        } catch (NumberFormatException e) {
            return fail("location missing");
        }
        d.lat = r.get("lat");
        d.lon = r.get("log");
        d.locTime = Store.now();
        return ok("location saved");
    }

    private JsonObject role(Req r) {
        Store.Device d = store.device(r.get("deviceid"));
        if (d == null) return fail("unknown device");
        long role = r.num("roleid", -1);
        if (!store.roles.containsKey(role)) return fail("unknown role");
        d.roleId = role;
        return ok("role " + store.roles.get(role) + " active");
    }

    // ---- search, subscribers -----------------------------------------------------------------

    private static JsonObject record(Store.Channel c, Store.Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("cid", c.id);
        o.addProperty("ch", c.handle);
        o.addProperty("cnm", c.name);
        o.addProperty("cd", c.description);
        o.addProperty("sc", c.subs.size());
        o.addProperty("logo", c.logo);
        o.addProperty("mvr", c.mvr);
        o.addProperty("sar", c.sar);
        o.addProperty("pwd", c.pwd);
        o.addProperty("issub", d != null && c.subs.containsKey(d.id) ? 1 : 0);
        o.addProperty("authtyp", d == null ? 0 : c.authors.getOrDefault(d.id, 0));
        o.addProperty("ipass", c.pwd.isEmpty() ? 0 : 1);
        o.addProperty("cat", c.category);
        o.addProperty("caticon", "");
        o.addProperty("islocr", c.isLocr);
        o.addProperty("reqregintloc", c.reqLoc);
        o.addProperty("showlocation", c.showLoc);
        o.addProperty("hsc", 0);
        o.addProperty("intro", c.formId > 0 ? 1 : 0);
        o.addProperty("intro_details", "");
        o.addProperty("introformid", c.formId);
        o.addProperty("subkasttype", c.subKast);
        o.addProperty("isshareable", 1);
        o.addProperty("channeltype", c.channelType);
        o.addProperty("mandtype", 0);
        o.addProperty("hasgroups", c.filters.isEmpty() ? 0 : 1);
        o.addProperty("searchtype", c.searchType);
        o.addProperty("chbanner", "");
        return o;
    }

    /** Text search (searchtxt, category) or, with a type and no text, a special list; pages of 10. */
    private static List<Store.Channel> find(Store store, Req r) {
        String text = r.get("searchtxt").toLowerCase();
        long cat = r.num("category", 0), type = r.num("type", 0);
        boolean special = r.p.containsKey("type") && !r.p.containsKey("searchtxt");
        List<Store.Channel> found = new ArrayList<>();
        for (Store.Channel c : store.channels.values()) {
            if (c.appcode != null) continue;                          // master channels are not listed
            if (special) {
                if (type == 0 ? c.searchType != 3 && c.searchType != 4 && c.searchType != 6 : c.searchType != type) continue;
            } else {
                if (cat != 0 && c.catId != cat) continue;
                if (!(c.name + " " + c.handle + " " + c.description).toLowerCase().contains(text)) continue;
            }
            found.add(c);
        }
        return found;
    }

    private static JsonObject search(Store store, Req r, Store.Device d) {
        boolean invitedList = r.num("type", 0) == 6 || r.num("type", 0) == 0 && r.p.containsKey("type") && !r.p.containsKey("searchtxt");
        List<Store.Channel> found = find(store, r), invited = invitedList ? invitedTo(store, d) : List.of();
        invited.forEach(c -> { if (!found.contains(c)) found.add(c); });
        JsonArray a = new JsonArray();
        int from = (int) r.num("pageno", 0) * PAGE;
        for (int i = from; i < Math.min(found.size(), from + PAGE); i++) {
            JsonObject rec = record(found.get(i), d);
            if (invited.contains(found.get(i))) rec.addProperty("searchtype", 6);
            rec.addProperty("total_records", found.size());
            a.add(rec);
        }
        JsonObject o = ok(found.size() + " channels", a);
        o.addProperty("TotalRecords", found.size());
        return o;
    }

    /** The channels that the device's number was invited to (mtype 32): "invited", in the special lists 0 and 6. */
    private static List<Store.Channel> invitedTo(Store store, Store.Device d) {
        List<Store.Channel> found = new ArrayList<>();
        for (Map<String, String> inv : store.invites) {
            Store.Channel c = store.channel(inv.getOrDefault("channelid", ""));
            if (d != null && c != null && !found.contains(c) && d == store.deviceByNumber(inv.get("countrycode"), inv.get("mobilenumber"))) found.add(c);
        }
        return found;
    }

    /** mtype 18: the same search over XMPP (type 8 = text search, else a special list); records as JSON in <info>. */
    static Lk searchOverXmpp(Store store, Store.Device d, Map<String, String> f) {
        Req r = new Req();
        boolean text = "8".equals(f.get("type"));
        for (String k : text ? new String[]{"searchtxt", "category", "pageno"} : new String[]{"type", "pageno"})
            r.p.put(k, f.getOrDefault(k, ""));
        JsonObject o = search(store, r, d);
        return new Lk("CHANNEL_SEARCH_RESULT").put("type", f.getOrDefault("type", "8")).put("total", o.get("TotalRecords"))
                .put("info", o.get("Data").toString());
    }

    private JsonObject subscribers(Req r) {
        Store.Channel c = store.channel(r.get("channelid"));
        Store.Kast k = store.kast(r.get("kastid"));
        JsonObject o = new JsonObject();
        if (c == null || (r.num("type", 0) == 1 && k == null)) {
            o.addProperty("status", 0);
            o.addProperty("status_text", "unknown channel or kast");
            return o;
        }
        Collection<Long> ids = r.num("type", 0) == 1 ? k.sentTo : c.subs.keySet();
        String text = r.get("searchtext").toLowerCase();
        List<Store.Device> list = new ArrayList<>();
        for (long id : ids) {
            Store.Device d = store.devices.get(id);
            if ((d.name + " " + d.number()).toLowerCase().contains(text)) list.add(d);
        }
        int limit = (int) Math.max(1, r.num("limit", PAGE)), from = (int) r.num("pageno", 0) * limit;
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + limit); i++) {
            Store.Device d = list.get(i);
            JsonObject s = new JsonObject();
            s.addProperty("fullname", d.name);
            s.addProperty("countrycode", d.ccode);
            s.addProperty("mobilenumber", d.mobile);
            s.addProperty("device_count", store.devices.values().stream().filter(x -> x.mobileOk && !d.mobile.isEmpty() && x.number().equals(d.number())).count());
            s.addProperty("deviceid", d.key);
            s.addProperty("profile_url", "");
            s.addProperty("latitude", d.lat);
            s.addProperty("longitude", d.lon);
            s.addProperty("online_status", System.currentTimeMillis() - d.lastSeen < 300_000 ? 1 : 0);
            s.addProperty("subscribed_on", c.subs.getOrDefault(d.id, ""));
            a.add(s);
        }
        o.addProperty("status", list.isEmpty() ? 0 : 1);
        o.addProperty("status_text", list.isEmpty() ? "No subscribers found" : list.size() + " subscribers");
        o.addProperty("total", list.size());
        o.add("Data", a);
        return o;
    }

    // ---- kasts posted from the app (NewKastContentActivity) -----------------------------------

    /**
     * A subscriber posts to its channel: the composer's fields (msgTitle, msgContent, option1..5, ...) become the
     * author side's kast or poll with the device as author: to every other subscriber as KAST/POLL_NEW, to the
     * device as KAST_/POLL_APPROVAL_RECEIPT (on a channel with kastapproval it waits for an author: Bot.hold); a
     * filled form (formid, msgContent) is kept as an answer of that form.
     */
    private JsonObject newKast(Req r, boolean poll) {
        Store.Device d = store.device(r.get("deviceid"));
        Store.Channel c = store.channel(r.get("channelid"));
        if (d == null || c == null || !c.subs.containsKey(d.id)) return fail("not a subscriber of the channel");
        long formId = r.num("formid", 0);
        if (formId != 0) {
            Store.Form form = store.forms.get(formId);
            if (form == null) return fail("unknown form");
            form.answers.add(new LinkedHashMap<>(Map.of("deviceid", d.key, "data", r.get("msgContent"), "on", Store.now())));
            Store.Kast k = new Store.Kast();                   // the sent form, back to the device alone as its receipt
            k.id = k.uid = store.newId();
            k.channel = c.id;
            k.msgtype = "KAST";
            k.fields.putAll(Map.of("title", form.name, "formid", String.valueOf(formId), "xmldata", r.get("msgContent"),
                    "createdon", Store.now(), "kastedby", d.name.isEmpty() ? d.key : d.name));
            store.kasts.put(k.id, k);
            k.sentTo.add(d.id);
            bot.send(d, bot.kastMessage(k).put("msgtype", "KAST_APPROVAL_RECEIPT"));
            return ok("form submitted");
        }
        Req k = new Req();
        k.base = r.base;
        k.fileNames.putAll(r.fileNames);
        k.fileData.putAll(r.fileData);
        k.p.put("channelid", r.get("channelid"));
        k.p.put("kastedby", d.name.isEmpty() ? d.key : d.name);
        String[] names = poll ? new String[]{"msgTitle", "question", "pollCloseOn", "endson", "isAnonymous", "isanonymous",
                "option1", "option1", "option2", "option2", "option3", "option3", "option4", "option4", "option5", "option5"}
                : new String[]{"msgTitle", "title", "msgContent", "description", "infoSourceURL", "sourceurl",
                "locationLat", "lat", "locationLong", "long", "callbackNo", "callbacknumber"};
        for (int i = 0; i < names.length; i += 2) if (!r.get(names[i]).isEmpty()) k.p.put(names[i + 1], r.get(names[i]));
        return author(poll ? "poll" : "kast", k, d);
    }

    // ---- uploads and downloads ---------------------------------------------------------------

    private JsonObject upload(Req r) {
        if (store.device(r.get("deviceid")) == null) return fail("unknown device");
        byte[] data = r.fileData.get("file");
        if (data == null) return fail("no file");
        String url = r.base + "/media/" + storeMedia(r.fileNames.get("file"), data);
        JsonObject o = ok("uploaded");
        o.addProperty("Data", url);
        return o;
    }

    /** Keeps the bytes under a new name with the original extension, plus its preview (name + "pv"). */
    private String storeMedia(String original, byte[] data) {
        String ext = original != null && original.lastIndexOf('.') > 0
                ? original.substring(original.lastIndexOf('.')).toLowerCase().replaceAll("[^.a-z0-9]", "") : ".bin";
        String name = store.newId() + "-" + store.token(6) + ext;
        try {
            Files.write(new File(media, name).toPath(), data);
            Files.write(new File(media, name + "pv").toPath(), preview(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return name;
    }

    /** A JPEG preview: the image scaled to at most 240 px, or a grey frame for anything else. */
    static byte[] preview(byte[] data) throws IOException {
        BufferedImage src;
        try {
            src = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            src = null;                      // not a readable image
        }
        int w = 240, h = 180;
        if (src != null) {
            double s = Math.min(1.0, 240.0 / Math.max(src.getWidth(), src.getHeight()));
            w = Math.max(1, (int) (src.getWidth() * s));
            h = Math.max(1, (int) (src.getHeight() * s));
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, w, h);
        if (src != null) g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bos);
        return bos.toByteArray();
    }

    /** Writes files/logo-<id>.png, a square in a colour of its own, and returns its name. */
    private String logo(long id) {
        String name = "logo-" + id + ".png";
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.17f) % 1f, 0.6f, 0.8f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        try {
            ImageIO.write(img, "png", new File(files, name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return name;
    }

    private JsonObject jsSettings(Req r) {
        File js = new File(files, "mobileclient.js");
        JsonObject s = new JsonObject();
        s.addProperty("version", js.isFile() ? js.lastModified() / 1000.0 : 0);
        s.addProperty("downloadurl", js.isFile() ? r.base + "/files/mobileclient.js" : "");
        JsonObject o = ok(js.isFile() ? "form library available" : "no form library");
        o.add("jssettings", s);
        return o;
    }

    private static String name(String path) {
        String n = path.substring(path.indexOf('/', 1) + 1);
        return n.contains("/") || n.startsWith(".") ? "-" : n;
    }

    /** GET with Content-Length; "Range: bytes=N-" answers 206 with the rest. */
    private void serve(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
        long len = f.length(), from = 0;
        Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.find()) from = Long.parseLong(m.group(1));
        String type = Files.probeContentType(f.toPath());
        if (f.getName().endsWith("pv")) type = "image/jpeg";
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0 && from >= len) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(len - from));
        ex.sendResponseHeaders(from > 0 ? 206 : 200, head || len == 0 ? -1 : len - from);
        if (!head) try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skip(from);
            in.transferTo(out);
        }
        ex.close();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    // ---- request parsing ---------------------------------------------------------------------

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && b.find()) multipart(body, b.group(1), r);
        else if (type.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.ISO_8859_1), r.p);
        else if (body.length > 0) { r.fileData.put("file", body); r.fileNames.put("file", r.p.getOrDefault("name", "body.bin")); }
        return r;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) { r.fileNames.put(name.group(1), file.group(1)); r.fileData.put(name.group(1), data); }
                else r.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * Billing stand-in: the gateway page (the app POSTs deviceid, txnid, amount, currency, ...) records the
     * payment as unpaid, tells the device (PAYMENT_STATUS 0) and sends the page on to the failure URL.
     * Nothing ever leads to the success URL.
     */
    private String pay(Req r) {
        if (!r.path.equals("/pay/gateway"))
            return "<html><body><p>Payment " + Lk.escape(r.get("txnid")) + " not made.</p></body></html>";
        Map<String, String> payment = new LinkedHashMap<>(r.p);
        payment.put("status", "unpaid");
        store.payments.add(payment);
        Store.Device d = store.device(r.get("deviceid"));
        if (d != null && !r.get("txnid").isEmpty())
            bot.send(d, new Lk("PAYMENT_STATUS").put("txnid", r.get("txnid")).put("status", 0)
                    .put("txmessage", "unpaid: no billing on this server"));
        String fail = r.base + "/pay/failure?txnid=" + java.net.URLEncoder.encode(r.get("txnid"), StandardCharsets.UTF_8);
        return "<html><head><meta http-equiv=\"refresh\" content=\"1;url=" + Lk.escape(fail) + "\"></head>"
                + "<body><p>Payments are not available here: unpaid.</p></body></html>";
    }

    // ---- the channel author's side (tests) ---------------------------------------------------

    private JsonObject author(String what, Req r, Store.Device by) {
        Store.Channel c = store.channel(r.get("channelid"));
        JsonObject data = new JsonObject();
        switch (what) {
            case "channel": {
                if (r.get("name").isEmpty()) return fail("name missing");
                c = newChannel(r, r.get("name"), r.get("handle").isEmpty() ? r.get("name").toLowerCase().replaceAll("\\W", "") : r.get("handle"), r.get("description"));
                c.category = r.get("category");
                c.catId = (int) r.num("catid", 0);
                c.sar = (int) r.num("sar", 0);
                c.mvr = (int) r.num("mvr", 0);
                c.pwd = r.get("pwd");
                c.searchType = (int) r.num("searchtype", 3);
                c.channelType = (int) r.num("channeltype", 0);
                c.isLocr = (int) r.num("islocr", 0);
                c.geoSel = (int) r.num("geoselectiontype", 0);
                if (!r.get("logo").isEmpty()) c.logo = r.get("logo");
                data.addProperty("channelid", c.id);
                data.addProperty("logo", c.logo);
                return ok("channel made", data);
            }
            case "kast": case "poll": case "form": {
                if (c == null) return fail("unknown channel");
                if (what.equals("form") && r.get("intro").equals("1")) {     // the form asked for on subscribing
                    Store.Form form = form(r, c);
                    c.formId = form.id;
                    data.addProperty("formid", form.id);
                    return ok("intro form made", data);
                }
                if (what.equals("form") && c.channelType == 7) {             // a directory's form: its entries answer it, no survey kast
                    Store.Form form = form(r, c);
                    for (long id : c.subs.keySet()) bot.send(store.devices.get(id), bot.formMaster(form));
                    data.addProperty("formid", form.id);
                    return ok("directory form made", data);
                }
                long folder = r.num("folderid", 0);
                if (folder != 0 && !c.folders.containsKey(folder)) return fail("unknown folder");
                Store.Kast k = new Store.Kast();
                k.id = store.newId();
                k.uid = k.id;
                k.channel = c.id;
                k.msgtype = what.equals("kast") ? "KAST" : what.equals("poll") ? "POLL_NEW" : "SURVEY";
                r.p.forEach((key, v) -> { if (!key.equals("channelid") && !key.equals("intro")) k.fields.put(key, v); });
                k.fields.putIfAbsent("createdon", Store.now());
                k.fields.putIfAbsent("kastedby", c.name);
                k.fields.putIfAbsent("notify", "1");
                if (folder != 0) k.fields.put("foldername", c.folders.get(folder)[1]);
                if (r.fileData.containsKey("file")) k.fields.put("url", r.base + "/media/" + storeMedia(r.fileNames.get("file"), r.fileData.get("file")));
                if (what.equals("poll") && !poll(k)) return fail("a poll needs a question and 2 to 5 options");
                if (what.equals("form")) {
                    Store.Form form = form(r, c);
                    k.fields.put("formid", String.valueOf(form.id));
                    k.fields.put("surveyid", String.valueOf(k.id));
                    k.fields.putIfAbsent("title", form.name);
                    k.fields.putIfAbsent("hasexpiry", "0");
                    for (String f : new String[]{"formname", "formhtml", "viewhtml", "formfieldsxml", "formthumbnail"}) k.fields.remove(f);
                    for (long id : c.subs.keySet()) bot.send(store.devices.get(id), bot.formMaster(form));
                    data.addProperty("formid", form.id);
                }
                store.kasts.put(k.id, k);
                c.kasts.add(k.id);
                data.addProperty("kastid", k.id);
                data.addProperty("sent", by != null && c.kastApproval != 0 ? bot.hold(k, by) : bot.publish(k, by));
                return ok(k.msgtype + " sent", data);
            }
            case "filter": {
                if (c == null || r.get("filtername").isEmpty()) return fail("channelid and filtername needed");
                long id = store.newId();
                c.filters.put(id, r.get("filtername"));
                for (long d : c.subs.keySet()) bot.send(store.devices.get(d), bot.filterMaster(store.devices.get(d), c));
                data.addProperty("filterid", id);
                return ok("filter group made", data);
            }
            case "folder": {
                String name = r.get("foldername");
                long parent = r.num("parentid", 0);
                if (c == null || name.isEmpty() || parent != 0 && !c.folders.containsKey(parent))
                    return fail("channelid, foldername and a known parentid (or 0) needed");
                long id = store.newId();
                c.folders.put(id, new String[]{String.valueOf(parent), name, Store.now()});
                for (long s : c.subs.keySet()) {
                    bot.send(store.devices.get(s), bot.folderMessage(c, id));
                    if (parent != 0) bot.send(store.devices.get(s), bot.folderMessage(c, parent));     // now has a child
                }
                data.addProperty("folderid", id);
                return ok("folder made", data);
            }
            case "classification": {
                List<String> names = new ArrayList<>(List.of(r.get("name")));
                for (String s : r.get("states").split(",")) if (!s.isBlank()) names.add(s.trim());
                if (names.get(0).isEmpty() || names.size() < 2) return fail("name and states needed");
                if (c == null && !r.get("channelid").isEmpty()) return fail("unknown channel");
                long id = store.newId();
                store.classifications.put(id, names.toArray(new String[0]));
                store.clsChannel.put(id, c == null ? 0 : c.id);
                for (Store.Device d : store.devices.values())
                    if (c == null || c.subs.containsKey(d.id)) bot.classificationMaster(d, id);
                data.addProperty("clsid", id);
                JsonArray states = new JsonArray();
                for (int i = 1; i < names.size(); i++) states.add(i);
                data.add("stateids", states);
                return ok("classification made", data);
            }
            case "approve": {
                Store.Device d = store.device(r.get("deviceid"));
                if (c == null || d == null || !c.waiting.contains(d.id)) return fail("no such request");
                boolean approve = r.num("approve", 1) == 1;
                String reason = r.get("reason");
                Store.Channel channel = c;
                bot.afterTaken(d, () -> { if (approve) bot.approve(d, channel); else bot.reject(d, channel, reason); });   // once it has the waiting notice
                return ok("done", data);
            }
            case "role": {
                long id = r.num("roleid", 0);
                Store.Form form = store.forms.get(r.num("formid", 0));
                if (r.num("formid", 0) != 0 && form == null) return fail("unknown form");
                if (id != 0) {                    // an existing role gets another profile form (formid 0: none)
                    if (!store.roles.containsKey(id) || !r.p.containsKey("formid")) return fail("a known roleid and formid needed");
                    if (form == null) store.roleForms.remove(id); else store.roleForms.put(id, form.id);
                    for (Store.Device d : store.devices.values()) {
                        if (form != null) bot.send(d, bot.formMaster(form));
                        bot.send(d, new Lk("APP_ROLE_FORM_UPDATE").put("roleid", id).put("formid", form == null ? 0 : form.id));
                    }
                    data.addProperty("roleid", id);
                    return ok("role form set", data);
                }
                if (r.get("name").isEmpty()) return fail("name missing");
                id = store.newId();
                store.roles.put(id, r.get("name"));
                if (form != null) store.roleForms.put(id, form.id);
                Lk lk = new Lk("APP_ROLES").put("approle_form_mapping", roleForms().toString()).put("approlecat", roles().toString());
                for (Store.Device d : store.devices.values()) {
                    if (form != null) bot.send(d, bot.formMaster(form));
                    bot.send(d, lk);
                }
                data.addProperty("roleid", id);
                return ok("role made", data);
            }
            case "device": {                      // a device's registration status / block, or the status new devices get
                if (r.get("deviceid").isEmpty()) {
                    store.newDeviceStatus = (int) r.num("status", store.newDeviceStatus);
                    data.addProperty("status", store.newDeviceStatus);
                    return ok("status of new devices", data);
                }
                Store.Device d = store.device(r.get("deviceid"));
                if (d == null) return fail("unknown device");
                if (r.p.containsKey("status")) bot.registrationStatus(d, (int) r.num("status", d.regStatus), r.get("statusmsg"));
                if (r.p.containsKey("block")) bot.block(d, r.num("block", 0) == 1, r.get("info"), r.get("multiple").equals("1"));
                data.addProperty("status", d.regStatus);
                data.addProperty("blocked", d.blockInfo != null);
                return ok("device updated", data);
            }
            case "send": {                        // a message that needs no state: to a device, a channel's subscribers or every device
                String type = r.get("msgtype");
                if (!type.matches("[A-Z_]+")) return fail("msgtype needed");
                Store.Device to = store.device(r.get("deviceid"));
                if (!r.get("deviceid").isEmpty() && to == null || !r.get("channelid").isEmpty() && c == null)
                    return fail("unknown device or channel");
                Lk lk = new Lk(type);
                r.p.forEach((k, v) -> { if (!k.equals("msgtype") && !k.equals("deviceid")) lk.put(k, v); });
                Collection<Long> ids = to != null ? List.of(to.id) : c != null ? c.subs.keySet() : store.devices.keySet();
                for (long id : ids) bot.send(store.devices.get(id), lk);
                data.addProperty("sent", ids.size());
                return ok(type + " sent", data);
            }
            case "file": {
                byte[] bytes = r.fileData.get("file");
                String name = r.get("name").isEmpty() ? r.fileNames.get("file") : r.get("name");
                if (bytes == null || name == null || name.contains("/") || name.startsWith(".")) return fail("file and name needed");
                try { Files.write(new File(files, name).toPath(), bytes); } catch (IOException e) { throw new UncheckedIOException(e); }
                data.addProperty("url", r.base + "/files/" + name);
                return ok("stored", data);
            }
            case "ping": {
                Store.Device d = store.device(r.get("deviceid"));
                if (d == null) return fail("unknown device");
                bot.send(d, new Lk("PING").put("date", Store.now()));
                bot.send(d, new Lk("VERSION").put("date", Store.now()));
                return ok("sent");
            }
            case "admin": {                  // authtyp 1 admin, 2 author (default), 0 takes it back
                Store.Device d = store.device(r.get("deviceid"));
                if (c == null || d == null) return fail("channelid and deviceid needed");
                if (!c.subs.containsKey(d.id)) bot.approve(d, c);
                int type = (int) r.num("authtyp", 2);
                if (type == 0) c.authors.remove(d.id); else c.authors.put(d.id, type);
                bot.send(d, bot.authorUpdate(c, d));
                data.addProperty("authtyp", type);
                return ok("author set", data);
            }
            case "properties": {
                if (c == null) return fail("unknown channel");
                c.isLocr = (int) r.num("islocr", c.isLocr);
                c.showLoc = (int) r.num("showloc", c.showLoc);
                c.reqLoc = (int) r.num("reqsubscriberlocation", c.reqLoc);
                c.showSubList = (int) r.num("showsubscriberlisttype", c.showSubList);
                c.geoSel = (int) r.num("geoselectiontype", c.geoSel);
                c.subKast = (int) r.num("subkasttype", c.subKast);
                c.kastApproval = (int) r.num("kastapproval", c.kastApproval);
                for (long id : c.subs.keySet()) bot.send(store.devices.get(id), bot.propertyUpdate(c));
                data.addProperty("sent", c.subs.size());
                return ok("properties set", data);
            }
            case "appsettings": {            // any appsettings key (tabbars as JSON text); privacyurl apart
                r.p.forEach((k, v) -> { if (!k.equals("privacyurl")) store.appSettings.put(k, v.trim()); });
                JsonObject settings = appSettings(r.base);
                everyone(new Lk("APP_SETTINGS").put("settings", settings.toString()));
                if (r.p.containsKey("privacyurl")) {
                    store.privacyUrl = r.get("privacyurl");
                    everyone(bot.privacyMessage());
                }
                data.add("settings", settings);
                return ok("settings sent", data);
            }
            case "category": {               // new catid unless given; with channelid the channel joins it
                long id = r.num("catid", 0) == 0 ? store.newId() : r.num("catid", 0);
                if (r.get("category").isEmpty() && !store.categories.containsKey(id)) return fail("category (name) needed");
                if (c == null && !r.get("channelid").isEmpty()) return fail("unknown channel");
                String[] x = store.categories.getOrDefault(id, new String[]{"", "", "#607d8b", "0", "0"});
                String[] keys = {"category", "icontext", "iconcolor", "isurlicon", "weight"};
                for (int i = 0; i < keys.length; i++) if (!r.get(keys[i]).isEmpty()) x[i] = r.get(keys[i]);
                store.categories.put(id, x);
                if (c != null) { c.catId = (int) id; c.category = x[0]; }
                everyone(bot.categoryMessage(id, c));
                data.addProperty("catid", id);
                return ok("category set", data);
            }
            case "categorysearch": {
                store.categorySearch = (int) r.num("mode", 1);
                everyone(bot.categorySearchMessage());
                return ok("sent");
            }
            case "whitelabel": {
                if (c == null) return fail("unknown channel");
                c.whitelabel = true;
                everyone(bot.whitelabelMessage(c));
                return ok("listed");
            }
            case "codes": {
                Store.Device d = store.device(r.get("deviceid"));
                if (d == null) return fail("unknown device");
                data.addProperty("mobile", d.mobileCode);
                data.addProperty("email", d.emailCode);
                return ok("codes", data);
            }
            case "entry": {             // a directory (type 7) entry: a KAST whose xmldata holds the other fields, answers to the directory's form
                if (c == null || r.get("title").isEmpty()) return fail("channelid and title needed");
                StringBuilder xml = new StringBuilder();
                r.p.forEach((name, v) -> { if (!List.of("channelid", "title", "summaryfields").contains(name))
                    xml.append("<fi><fn>").append(name).append("</fn><fv><v>").append(v).append("</v></fv></fi>"); });
                if (!r.get("summaryfields").isEmpty()) {      // kept: a later subscriber gets them too
                    c.summaryFields = r.get("summaryfields");
                    for (long s : c.subs.keySet()) bot.send(store.devices.get(s), bot.dirProperties(c));
                }
                Req k = new Req();
                k.base = r.base;
                k.p.putAll(Map.of("channelid", r.get("channelid"), "title", r.get("title"), "xmldata", xml.toString()));
                for (Store.Form f : store.forms.values()) if (f.channel == c.id && f.id != c.formId) k.p.put("formid", String.valueOf(f.id));   // the last made
                return author("kast", k, null);
            }
            case "state":
                return ok("state", state());
            default:
                return null;
        }
    }

    /** Poll options: option1..5 from the request get server ids and counts. */
    private boolean poll(Store.Kast k) {
        int n = 0;
        while (n < 5 && !k.fields.getOrDefault("option" + (n + 1), "").isEmpty()) n++;
        if (n < 2 || k.fields.getOrDefault("question", "").isEmpty()) return false;
        for (int i = 1; i <= n; i++) {
            long id = store.newId();
            k.optionIds.add(id);
            k.fields.put("optionid" + i, String.valueOf(id));
            k.fields.put("optioncount" + i, "0");
        }
        k.fields.put("optionnos", String.valueOf(n));
        k.fields.putIfAbsent("endson", Store.at(7L * 24 * 3600 * 1000));     // open for a week
        k.fields.putIfAbsent("resulttype", "0");
        k.fields.putIfAbsent("isanonymous", "0");
        k.fields.putIfAbsent("showcount", "1");
        k.fields.putIfAbsent("isparticipated", "0");
        return true;
    }

    /** A form: each part given as a URL is kept, given as text it is stored under /files and served. */
    private Store.Form form(Req r, Store.Channel c) {
        Store.Form form = new Store.Form();
        form.id = store.newId();
        form.channel = c.id;
        form.name = r.get("formname").isEmpty() ? "Form " + form.id : r.get("formname");
        String[] parts = new String[3];
        String[] keys = {"formhtml", "viewhtml", "formfieldsxml"};
        for (int i = 0; i < 3; i++) {
            String v = r.get(keys[i]);
            if (v.isEmpty() || v.startsWith("http")) { parts[i] = v; continue; }
            String name = "form-" + form.id + "-" + keys[i] + (i == 2 ? ".xml" : ".html");
            try { Files.write(new File(files, name).toPath(), v.getBytes(StandardCharsets.UTF_8)); } catch (IOException e) { throw new UncheckedIOException(e); }
            parts[i] = r.base + "/files/" + name;
        }
        form.html = parts[0];
        form.view = parts[1];
        form.fieldsXml = parts[2];
        form.thumb = r.get("formthumbnail");
        store.forms.put(form.id, form);
        return form;
    }

    private JsonElement state() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Object> devices = new ArrayList<>();
        for (Store.Device d : store.devices.values()) {
            Map<String, Object> x = new LinkedHashMap<>();
            x.put("id", d.id); x.put("device", d.key); x.put("xmpp", d.xuser); x.put("name", d.name);
            x.put("mobile", d.number()); x.put("mobileVerified", d.mobileOk); x.put("email", d.email);
            x.put("emailVerified", d.emailOk); x.put("lat", d.lat); x.put("lon", d.lon); x.put("role", d.roleId);
            x.put("regstatus", d.regStatus); x.put("blocked", d.blockInfo);
            x.put("fields", d.fields); x.put("info", d.info); x.put("range", d.range); x.put("autojoin", d.autoJoin);
            x.put("filters", d.filterSel); x.put("trackpoints", d.points.size());
            devices.add(x);
        }
        m.put("devices", devices);
        List<Object> channels = new ArrayList<>();
        for (Store.Channel c : store.channels.values()) {
            Map<String, Object> x = new LinkedHashMap<>();
            x.put("id", c.id); x.put("name", c.name); x.put("subscribers", c.subs.keySet()); x.put("waiting", c.waiting);
            x.put("kasts", c.kasts); x.put("filters", c.filters); x.put("folders", c.folders);
            x.put("authors", c.authors); x.put("kastapproval", c.kastApproval);
            channels.add(x);
        }
        m.put("channels", channels);
        List<Object> kasts = new ArrayList<>();
        for (Store.Kast k : store.kasts.values()) {
            Map<String, Object> x = new LinkedHashMap<>();
            x.put("id", k.id); x.put("channel", k.channel); x.put("type", k.msgtype); x.put("sent", k.sentTo);
            x.put("acks", k.acks); x.put("votes", k.votes); x.put("states", k.states.size());
            kasts.add(x);
        }
        m.put("kasts", kasts);
        List<Object> forms = new ArrayList<>();
        for (Store.Form f : store.forms.values()) forms.add(Map.of("id", f.id, "name", f.name, "answers", f.answers));
        m.put("forms", forms);
        List<Object> threads = new ArrayList<>();
        for (Store.Thread t : store.threads.values()) threads.add(Map.of("ctid", t.ctid, "members", t.members, "messages", t.messages));
        m.put("threads", threads);
        m.put("invites", store.invites);
        m.put("payments", store.payments);
        m.put("roles", store.roles);
        m.put("roleforms", store.roleForms);
        return new Gson().toJsonTree(m);
    }
}
