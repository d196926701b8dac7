/*
 * Stand-in for the app's backend (not part of the app): the "systemack" XMPP account. A Smack 4.1
 * XMPPTCPConnection logged into the local prosody reads the <lkkast><mtype>N</mtype>…</lkkast> requests
 * the app sends as message bodies and answers them from the shared Store; it also pushes what the author
 * side (Api /author/...) makes: kasts, polls, forms, approvals.
 */
package stub.backend;

import java.util.*;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

final class Bot {

    static final int PAGE = 10;                 // kasts sent after a subscription / per "older kasts" page

    private final Store store;
    private final String domain;
    private XMPPTCPConnection connection;
    private final Map<Long, List<Runnable>> untaken = new HashMap<>();  // device -> what waits until it has taken its last subscription message

    Bot(Store store, String domain) {
        this.store = store;
        this.domain = domain;
    }

    void start(int port, String password) throws Exception {
        XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(Backend.SYSTEMACK, password).setServiceName(domain)
                .setHost("127.0.0.1").setPort(port).setResource("backend")
                .setSecurityMode(SecurityMode.disabled).build();
        connection = new XMPPTCPConnection(conf);
        connection.setUseStreamManagement(true);
        connection.addSyncStanzaListener(this::onStanza, new StanzaTypeFilter(Message.class));
        connection.connect();
        connection.login();
        ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
    }

    void stop() {
        if (connection != null) connection.disconnect();
    }

    String jid(Store.Device d) { return d.xuser + "@" + domain; }

    void send(Store.Device d, Lk lk) {
        Message m = new Message(jid(d), Message.Type.chat);
        m.setBody(lk.msgtype());      // a body keeps the message in offline storage and SM queues
        m.addExtension(lk);
        try {
            connection.sendStanza(m);
            Backend.log("xmpp -> " + d.xuser + " " + lk.toXML());
        } catch (Exception e) {
            Backend.log("xmpp send to " + d.xuser + " failed: " + e);
        }
    }

    private void onStanza(Stanza stanza) {
        Message m = (Message) stanza;
        Map<String, String> f = Lk.parse(m.getBody());
        if (f == null) return;
        String user = m.getFrom() == null ? "" : m.getFrom().replaceAll("@.*", "");
        Backend.log("xmpp <- " + user + " " + m.getBody());
        synchronized (store) {
            Store.Device d = store.deviceByXmppUser(user);
            if (d == null) d = store.device(f.get("deviceid"));
            if (d == null) { Backend.log("  from an unknown device, dropped"); return; }
            d.lastSeen = System.currentTimeMillis();
            try {
                handle(d, Integer.parseInt(f.getOrDefault("mtype", "-1")), f);
            } catch (RuntimeException e) {
                Backend.log("  failed: " + e);
            }
        }
    }

    private void handle(Store.Device d, int mtype, Map<String, String> f) {
        Store.Channel c = store.channel(f.getOrDefault("channelid", ""));
        Store.Kast k = store.kast(f.getOrDefault("kastid", ""));
        switch (mtype) {
            case 1: case 2: case 3: case 4: case 5:          // delivered, read, callback, source, location
                if (k != null) k.acks.computeIfAbsent(mtype, t -> new LinkedHashSet<>()).add(d.id);
                else if (mtype == 1 && "0".equals(f.get("kastid"))) approvalTaken(d);    // a subscription message stored
                break;
            case 7: d.info.put("pong", f.get("dates")); break;
            case 8: d.info.putAll(f); d.info.remove("mtype"); break;
            case 10: d.notifkey = f.getOrDefault("notifkey", ""); break;
            case 12: if (k != null) send(d, statistics(k)); break;
            case 13: vote(d, f.get("optionid")); break;
            case 14: subscribe(d, c, f.getOrDefault("intro", "")); break;
            case 15: unsubscribe(d, c); break;
            case 17: olderKasts(d, c, k == null ? Long.MAX_VALUE : k.id); break;
            case 18: send(d, Api.searchOverXmpp(store, d, f)); break;
            case 20: d.lat = f.getOrDefault("lat", ""); d.lon = f.getOrDefault("lon", ""); d.locTime = Store.now(); break;
            case 21: if (c != null) d.range.put(c.id, f.get("range")); break;
            case 24: if (c != null) d.autoJoin.put(c.id, f.get("status")); break;
            case 25: case 26: chat(d, f); break;
            case 32: invite(d, c, f); break;
            case 36: classify(d, k, f); break;
            case 37: filterSelection(d, c, f); break;
            case 39: if (c != null) send(d, filterMaster(d, c)); break;
            case 51: oneToOne(d, f.getOrDefault("mobileno", "")); break;
            case 56: formAnswer(d, f); break;
            case 64: d.fields = f.getOrDefault("fields", "[]"); break;
            case 65: {
                Store.Form form = store.forms.get(Long.parseLong(f.get("formid")));
                if (form != null) send(d, formMaster(form));
                break;
            }
            case 70: {   // a point the device sends again, its delivery not yet acked, is kept once
                String[] p = {f.get("track_id"), f.get("lat"), f.get("lon"), f.get("loc_time")};
                if (d.points.stream().noneMatch(q -> Arrays.equals(q, p))) d.points.add(p);
                break;
            }
            case 71: send(d, locationHistory(f)); break;
            case 72: send(d, availableTracks(f)); break;
            case 30: kastApproval(d, k, f.getOrDefault("status", "")); break;
            default: Backend.log("  mtype " + mtype + " not handled");
        }
    }

    // ---- kasts -------------------------------------------------------------------------------

    Lk kastMessage(Store.Kast k) {
        return new Lk(k.msgtype).put("channelid", k.channel).put("kastid", k.id).put("uid", k.uid).putAll(k.fields);
    }

    /** Sends a kast to one device and records it as a recipient. */
    void deliver(Store.Device d, Store.Kast k) {
        k.sentTo.add(d.id);
        send(d, kastMessage(k));
    }

    /** A new kast goes to every subscriber of its channel; a device that wrote it gets it as its approval receipt. */
    int publish(Store.Kast k, Store.Device author) {
        Store.Channel c = store.channels.get(k.channel);
        for (long id : c.subs.keySet()) {
            if (author == null || id != author.id) { deliver(store.devices.get(id), k); continue; }
            k.sentTo.add(id);
            Lk receipt = kastMessage(k);
            receipt.fields.put("msgtype", k.msgtype.startsWith("POLL") ? "POLL_APPROVAL_RECEIPT" : "KAST_APPROVAL_RECEIPT");
            send(author, receipt);
        }
        return c.subs.size();
    }

    // ---- moderation: a channel whose kasts written in the app wait for an author -----------------------

    /**
     * Holds a kast or poll written in the app: the writer gets its receipt (status 1, waiting), the channel's other
     * authors get it as KAST_/POLL_APPROVAL (status 1) for their approval panel; returns how many authors.
     */
    int hold(Store.Kast k, Store.Device writer) {
        Store.Channel c = store.channels.get(k.channel);
        c.kasts.remove(k.id);                     // neither sent to new subscribers nor as an older kast meanwhile
        k.heldBy = writer.id;
        k.fields.put("status", "1");
        boolean poll = k.msgtype.startsWith("POLL");
        send(writer, kastMessage(k).put("msgtype", poll ? "POLL_APPROVAL_RECEIPT" : "KAST_APPROVAL_RECEIPT"));
        int n = 0;
        for (long id : c.authors.keySet())
            if (id != writer.id) { send(store.devices.get(id), kastMessage(k).put("msgtype", poll ? "POLL_APPROVAL" : "KAST_APPROVAL")); n++; }
        return n;
    }

    /**
     * mtype 30 from an author's approval panel (status 1 approve, 2 refuse). Approved: the kast goes out with a newer
     * uid and status 0 (the subscribers' copy replaces the authors' approval copy, the writer gets its receipt).
     * Refused: APPROVAL_ACK status 2 to the writer and the authors.
     */
    private void kastApproval(Store.Device d, Store.Kast k, String status) {
        if (k == null || k.heldBy == 0) return;
        Store.Channel c = store.channels.get(k.channel);
        if (!c.authors.containsKey(d.id) || d.id == k.heldBy) return;
        Store.Device writer = store.devices.get(k.heldBy);
        k.heldBy = 0;
        if ("1".equals(status)) {
            k.uid = store.newId();
            k.fields.put("status", "0");
            c.kasts.add(k.id);
            publish(k, writer);
            return;
        }
        k.fields.put("status", "2");
        Lk ack = new Lk("APPROVAL_ACK").put("channelid", c.id).put("kastid", k.id).put("status", 2).put("actedby", d.name);
        send(writer, ack);
        for (long id : c.authors.keySet()) if (id != writer.id) send(store.devices.get(id), ack);
    }

    Lk statistics(Store.Kast k) {
        return new Lk("KAST_STATISTICS").put("channelid", k.channel).put("kastid", k.id).put("sent", k.sentTo.size())
                .put("deliverd", store.ackCount(k, 1)).put("read", store.ackCount(k, 2))
                .put("callback", store.ackCount(k, 3)).put("urlack", store.ackCount(k, 4))
                .put("location", store.ackCount(k, 5)).put("mediaplayed", 0);
    }

    /** The vote names only the option (ids are unique over all polls); one vote per device and poll. */
    private void vote(Store.Device d, String optionId) {
        long opt = Long.parseLong(optionId);
        Store.Kast k = store.kasts.values().stream().filter(x -> x.optionIds.contains(opt)).findFirst().orElse(null);
        if (k == null || k.votes.containsKey(d.id)) return;
        String ends = k.fields.getOrDefault("endson", "");
        if (!ends.isEmpty() && Store.now().compareTo(ends) > 0) return;          // the poll has closed
        k.votes.put(d.id, opt);
        Lk result = new Lk("POLL_RESULT").put("channelid", k.channel).put("kastid", k.id);
        for (int i = 0; i < k.optionIds.size(); i++) result.put("optioncount" + (i + 1), store.votes(k, k.optionIds.get(i)));
        Set<Long> to = new LinkedHashSet<>(store.channels.get(k.channel).subs.keySet());
        to.addAll(k.sentTo);
        for (long id : to) send(store.devices.get(id), result);
    }

    private void olderKasts(Store.Device d, Store.Channel c, long before) {
        if (c == null) return;
        List<Long> older = c.kasts.stream().filter(id -> id < before).collect(Collectors.toList());
        int from = Math.max(0, older.size() - PAGE);
        for (int i = older.size() - 1; i >= from; i--) deliver(d, store.kasts.get(older.get(i)));
        send(d, new Lk("PREV_KAST_STATUS").put("channelid", c.id).put("haskast", from > 0 ? 1 : 0));
    }

    // ---- subscriptions -----------------------------------------------------------------------

    /** A subscription message carries the channel's properties (the app may not know the channel yet). */
    private Lk channelMessage(String msgtype, Store.Channel c, String title) {
        return properties(new Lk(msgtype), c).put("channelid", c.id).put("cnm", c.name).put("ch", c.handle)
                .put("description", c.description).put("iconurl", c.logo).put("category", c.category)
                .put("catid", c.catId).put("mvr", c.mvr).put("sar", c.sar).put("ipass", c.pwd.isEmpty() ? 0 : 1)
                .put("channeltype", c.channelType).put("hasgroups", c.filters.isEmpty() ? 0 : 1).put("isshareable", 1).put("loadmorekast", 1)
                .put("subcount", c.subs.size()).put("title", title).put("createdon", Store.now());
    }

    /** The channel's properties as the app stores them (isLocationReq, ShowLocation, ... KastReceiveByUserSetting). */
    Lk properties(Lk lk, Store.Channel c) {
        return lk.put("islocr", c.isLocr).put("showloc", c.showLoc).put("reqsubscriberlocation", c.reqLoc)
                .put("showsubscriberlisttype", c.showSubList).put("geoselectiontype", c.geoSel).put("subkasttype", c.subKast);
    }

    Lk propertyUpdate(Store.Channel c) {
        return properties(new Lk("CHANNEL_PROPERTYUPDATE").put("channelid", c.id), c);
    }

    /** The device's part in the channel: authtyp 1 admin, 2 author, 0 none. */
    Lk authorUpdate(Store.Channel c, Store.Device d) {
        return new Lk("CHANNEL_AUTHORUPDATE").put("channelid", c.id).put("authtyp", c.authors.getOrDefault(d.id, 0))
                .put("subkasttype", c.subKast);
    }

    // ---- app-wide data: privacy URL, categories, white-label channels --------------------------------

    Lk privacyMessage() { return new Lk("PRIVACY_POLICY").put("url", store.privacyUrl); }

    /** A category (LK_Category row); with a channel, that channel's category too. */
    Lk categoryMessage(long catid, Store.Channel c) {
        String[] x = store.categories.get(catid);
        Lk lk = new Lk("CHANNEL_CATEGORY_UPDATE").put("catid", catid).put("category", x[0]).put("icontext", x[1])
                .put("iconcolor", x[2]).put("isurlicon", x[3]).put("cat_sortorder", x[4]);
        return c == null ? lk : lk.put("channelid", c.id).put("caticon", x[1]);
    }

    Lk categorySearchMessage() { return new Lk("ENABLE_CATEGORY_SEARCH").put("mode", store.categorySearch); }

    /** A channel listed in the app's directory (not subscribed). */
    Lk whitelabelMessage(Store.Channel c) { return channelMessage("WHITELABEL_CHANNEL", c, c.name); }

    /** What a newly registered device gets of the app-wide data. */
    void appWide(Store.Device d) {
        if (!store.privacyUrl.isEmpty()) send(d, privacyMessage());
        for (long id : store.categories.keySet()) send(d, categoryMessage(id, null));
        if (store.categorySearch != 0) send(d, categorySearchMessage());
        for (Store.Channel c : store.channels.values()) if (c.whitelabel) send(d, whitelabelMessage(c));
    }

    private void subscribe(Store.Device d, Store.Channel c, String intro) {
        if (c == null) return;
        Store.Form introForm = store.forms.get(c.formId);
        if (introForm != null && !intro.isEmpty())            // the channel's intro form, filled in
            introForm.answers.add(new LinkedHashMap<>(Map.of("deviceid", d.key, "intro", intro, "on", Store.now())));
        if (c.mvr == 1 && !d.mobileOk) {
            send(d, channelMessage("CHANNEL_SUBREJECT", c, "Subscription refused").put("reason", "mobile number not verified"));
        } else if (c.subs.containsKey(d.id) || c.sar == 0) {
            approve(d, c);
        } else {
            c.waiting.add(d.id);
            sendSubscription(d, channelMessage("CHANNEL_SUBAPPROVAL_WAITING", c, "Subscription awaits approval"));
        }
    }

    /**
     * Subscribes the device, tells it and tells the others the new count. The app handles stanzas concurrently and
     * drops what names a channel it has not stored, so the rest (the channel's classifications, cabinet folders, forms
     * and latest kasts) waits until the device has taken the approval.
     */
    void approve(Store.Device d, Store.Channel c) {
        c.waiting.remove(d.id);
        boolean isNew = !c.subs.containsKey(d.id);
        c.subs.putIfAbsent(d.id, Store.now());
        sendSubscription(d, channelMessage("CHANNEL_SUBAPPROVAL", c, "Subscribed to " + c.name));
        if (isNew) countChanged(c, d.id);
        afterTaken(d, () -> {
            if (!c.subs.containsKey(d.id)) return;
            classificationMasters(d, c);
            for (long id : c.folders.keySet()) send(d, folderMessage(c, id));
            for (Store.Form f : store.forms.values()) if (f.channel == c.id && f.id != c.formId) send(d, formMaster(f));
            if (!c.summaryFields.isEmpty()) send(d, dirProperties(c));
            List<Long> ids = c.kasts;
            for (int i = Math.max(0, ids.size() - PAGE); i < ids.size(); i++) deliver(d, store.kasts.get(ids.get(i)));
            if (ids.size() > PAGE) send(d, new Lk("PREV_KAST_STATUS").put("channelid", c.id).put("haskast", 1));   // older ones on request
        });
    }

    /** A subscription message (approval, waiting): what follows on it waits until the device has taken it. */
    private void sendSubscription(Store.Device d, Lk m) {
        send(d, m);
        untaken.putIfAbsent(d.id, new ArrayList<>());
    }

    /** Runs now, or once the device has taken its last subscription message (an author's decision, what rests on it). */
    void afterTaken(Store.Device d, Runnable r) {
        List<Runnable> later = untaken.get(d.id);
        if (later == null) r.run(); else later.add(r);
    }

    /** The device acked a subscription message (mtype 1 with kastid 0: it stores the channel before it acks, and the ack names no channel). */
    private void approvalTaken(Store.Device d) {
        List<Runnable> later = untaken.remove(d.id);
        if (later != null) later.forEach(Runnable::run);
    }

    void reject(Store.Device d, Store.Channel c, String reason) {
        c.waiting.remove(d.id);
        send(d, channelMessage("CHANNEL_SUBREJECT", c, "Subscription refused").put("reason", reason));
    }

    private void unsubscribe(Store.Device d, Store.Channel c) {
        if (c == null || c.subs.remove(d.id) == null) return;
        send(d, channelMessage("USER_UNSUBSCRIBE", c, "Unsubscribed from " + c.name));
        countChanged(c, d.id);
    }

    private void countChanged(Store.Channel c, long except) {
        for (long id : c.subs.keySet())
            if (id != except) send(store.devices.get(id), new Lk("CHANNEL_SUBCOUNTCHANGE").put("channelid", c.id).put("subcount", c.subs.size()));
    }

    private void invite(Store.Device d, Store.Channel c, Map<String, String> f) {
        if (c == null) return;
        Map<String, String> inv = new LinkedHashMap<>(f);
        inv.put("by", d.key);
        store.invites.add(inv);
        Store.Device to = store.deviceByNumber(f.get("countrycode"), f.get("mobilenumber"));
        if (to != null && !c.subs.containsKey(to.id))
            send(to, channelMessage("CHANNEL_SUB_REQUEST", c, "Invitation to " + c.name).put("kastedby", d.name));
    }

    // ---- a device's registration status and block ------------------------------------------

    /**
     * The author's decision on a device (1 approved, 3 waiting, 4 rejected, 6 restricted, 7 under review with a
     * message): kept (later registration answers give it as status) and sent as DEVICE_REG_STATUS; an approval also
     * goes as a DEVICE_REG_APPROVAL notice in the app's master channel.
     */
    void registrationStatus(Store.Device d, int status, String msg) {
        d.regStatus = status;
        d.regMsg = msg;
        send(d, new Lk("DEVICE_REG_STATUS").put("regstatus", status).put("statusmsg", msg));
        Store.Channel master = store.masterChannel(d.appcode);
        long id = store.newId();
        if ((status == 1 || status == 2) && master != null)
            send(d, new Lk("DEVICE_REG_APPROVAL").put("channelid", master.id).put("kastid", id).put("uid", id)
                    .put("title", "Device approved").put("description", msg.isEmpty() ? "This device may now use " + master.name : msg)
                    .put("kastedby", master.name).put("createdon", Store.now()));
    }

    /** DEVICE_BLOCK (webservice, receive, send 0 and the reason; all 1 again on unblock), or MULTIPLE_DEVICE_BLOCK. */
    void block(Store.Device d, boolean on, String info, boolean multiple) {
        d.blockInfo = on ? info : null;
        int allowed = on ? 0 : 1;
        if (on && multiple) send(d, new Lk("MULTIPLE_DEVICE_BLOCK").put("info", info));
        else send(d, new Lk("DEVICE_BLOCK").put("webservice", allowed).put("receive", allowed).put("send", allowed)
                .put("info", on ? info : ""));
    }

    // ---- filters, classification -------------------------------------------------------------

    Lk filterMaster(Store.Device d, Store.Channel c) {
        JsonArray a = new JsonArray();
        Set<Long> sel = d.filterSel.getOrDefault(c.id, Collections.emptySet());
        c.filters.forEach((id, name) -> {
            JsonObject o = new JsonObject();
            o.addProperty("filterid", id);
            o.addProperty("filtername", name);
            o.addProperty("selectionstatus", sel.contains(id) ? 1 : 0);
            a.add(o);
        });
        return new Lk("SUB_FILTER_MASTER").put("channelid", c.id).put("hasgroups", c.filters.isEmpty() ? 0 : 1)
                .put("filters", a.toString());
    }

    private void filterSelection(Store.Device d, Store.Channel c, Map<String, String> f) {
        if (c == null) return;
        long group = Long.parseLong(f.get("groupid"));
        boolean known = c.filters.containsKey(group), on = "1".equals(f.get("status"));
        Set<Long> sel = d.filterSel.computeIfAbsent(c.id, x -> new LinkedHashSet<>());
        if (known) { if (on) sel.add(group); else sel.remove(group); }
        send(d, new Lk("SUB_FILTER_SELECTION_STATUS").put("channelid", c.id).put("filterid", group)
                .put("selectionstatus", sel.contains(group) ? 1 : 0).put("status", known ? 1 : 0));
    }

    /** KAST_CLS_MASTER, one message per state, as the app stores it (clsid, classification, stateid, statename). */
    void classificationMaster(Store.Device d, long cls) {
        String[] names = store.classifications.get(cls);
        for (int i = 1; i < names.length; i++)
            send(d, new Lk("KAST_CLS_MASTER").put("clsid", cls).put("classification", names[0]).put("stateid", i).put("statename", names[i]));
    }

    /** The classifications of channel c, or with c null those made for every device. */
    void classificationMasters(Store.Device d, Store.Channel c) {
        store.clsChannel.forEach((cls, ch) -> { if (ch == (c == null ? 0 : c.id)) classificationMaster(d, cls); });
    }

    /** A cabinet folder as the app stores it (FOLDER_SYNC; the app drops CABINET_FOLDER). */
    Lk folderMessage(Store.Channel c, long id) {
        String[] f = c.folders.get(id);
        boolean hasChild = c.folders.values().stream().anyMatch(x -> x[0].equals(String.valueOf(id)));
        return new Lk("FOLDER_SYNC").put("channelid", c.id).put("folderid", id).put("parentid", f[0])
                .put("foldername", f[1]).put("updatedon", f[2]).put("haschild", hasChild ? 1 : 0);
    }

    private void classify(Store.Device d, Store.Kast k, Map<String, String> f) {
        if (k == null) return;
        long cls = Long.parseLong(f.get("clsid")), state = Long.parseLong(f.get("stateid"));
        String[] names = store.classifications.get(cls);
        if (names == null || state < 1 || state >= names.length) return;   // unknown classification/state
        k.states.put(d.id, new long[]{cls, state});
        Lk lk = new Lk("KAST_STATE_UPDATE").put("channelid", k.channel).put("kastid", k.id).put("clsid", cls)
                .put("stateid", state).put("classification", names[0]).put("statename", names[(int) state])
                .put("actedby", d.name).put("updatedon", Store.now());
        for (long id : k.sentTo) send(store.devices.get(id), lk);
    }

    // ---- chat --------------------------------------------------------------------------------

    /**
     * Relays a chat message (25 text, 26 media) to the thread's other members; acks the sender. An empty ctid
     * (ctt 1-4) starts a thread: members are the kast's recipients for a kast chat (ctt 1/2), else the channel's
     * subscribers; the sender learns its id from its own message sent back (KAST_CHAT, same cmuid). A one-to-one
     * message (ctt 5) may name the other device as its ctid.
     */
    private void chat(Store.Device d, Map<String, String> f) {
        String ctid = f.getOrDefault("ctid", "");
        int ctt = Integer.parseInt(f.getOrDefault("ctt", "0"));
        boolean started = ctid.isEmpty();
        if (started && (ctt < 1 || ctt > 4)) return;
        Store.Thread t = store.threads.get(ctid);
        Store.Device other = t == null && ctt == 5 ? store.deviceByKey(ctid) : null;
        if (other != null && other != d) t = oneToOneThread(d, other);
        if (t == null) {
            t = new Store.Thread();
            t.ctid = started ? "ct-" + store.newId() : ctid;
            t.ctt = ctt;
            t.kast = Long.parseLong(f.getOrDefault("kastid", "0"));
            t.channel = Long.parseLong(f.getOrDefault("channelid", "0"));
            Store.Kast k = store.kasts.get(t.kast);
            if (k != null && t.channel == 0) t.channel = k.channel;
            Store.Channel c = store.channels.get(t.channel);
            if (started && k != null && ctt <= 2) t.members.addAll(k.sentTo);
            else if (started && c != null) t.members.addAll(c.subs.keySet());
            store.threads.put(t.ctid, t);
        }
        t.members.add(d.id);
        Set<Long> to = new LinkedHashSet<>(t.members);
        Store.Channel c = store.channels.get(t.channel);
        if (c != null && (t.ctt == 3 || t.ctt == 4)) to.addAll(c.subs.keySet());      // channel chat
        to.remove(d.id);
        Map<String, String> msg = new LinkedHashMap<>(f);
        msg.remove("mtype");
        msg.remove("deviceid");
        msg.put("ctid", t.ctid);
        t.messages.add(msg);
        Lk relay = new Lk("KAST_CHAT").putAll(msg);
        relay.fields.putIfAbsent("cmdid", d.key);
        relay.fields.putIfAbsent("cmfn", d.name);
        relay.fields.putIfAbsent("cmfp", d.number());
        relay.fields.putIfAbsent("cmdt", Store.now());
        for (long id : to) send(store.devices.get(id), relay);
        send(d, new Lk("KAST_CHAT_ACK").put("ctid", t.ctid).put("cmuid", f.get("cmuid"))
                .put("channelid", f.get("channelid")).put("kastid", f.get("kastid")).put("status", to.isEmpty() ? 0 : 1));
        if (started) send(d, relay);
    }

    private Store.Thread oneToOneThread(Store.Device a, Store.Device b) {
        String ctid = "oto-" + Math.min(a.id, b.id) + "-" + Math.max(a.id, b.id);
        Store.Thread t = store.threads.computeIfAbsent(ctid, x -> new Store.Thread());
        t.ctid = ctid;
        t.ctt = 5;
        t.members.add(a.id);
        t.members.add(b.id);
        return t;
    }

    /**
     * mtype 51: DEVICE_INFO tells the requester whether a verified device has the number (isavailable 1 with its
     * cmdid, cmfn and cmfp as asked; else 0 and statustxt). The chat is accepted at once: ONE_TO_ONE_CHAT_REQ_STATUS
     * 2 to both first, so the requester's chat opens on the accepted thread.
     */
    private void oneToOne(Store.Device d, String number) {
        String asked = number.replace("+", "").trim();
        Store.Device other = store.deviceByNumber("", asked);
        if (other == null || other == d) {
            send(d, new Lk("DEVICE_INFO").put("isavailable", 0).put("cmfp", "+" + asked)
                    .put("statustxt", other == d ? "That is your own number" : "+" + asked + " does not use the app"));
            return;
        }
        Store.Thread t = oneToOneThread(d, other);
        String uid = String.valueOf(System.currentTimeMillis());
        send(d, new Lk("ONE_TO_ONE_CHAT_REQ_STATUS").put("ctid", t.ctid).put("cmrtp", 2).put("cmfn", other.name)
                .put("cmfp", other.number()).put("cmdid", other.key).put("cmuid", uid));
        send(other, new Lk("ONE_TO_ONE_CHAT_REQ_STATUS").put("ctid", t.ctid).put("cmrtp", 2).put("cmfn", d.name)
                .put("cmfp", d.number()).put("cmdid", d.key).put("cmuid", uid));
        send(d, new Lk("DEVICE_INFO").put("isavailable", 1).put("cmdid", other.key).put("cmfn", other.name)
                .put("cmfp", "+" + asked).put("cmfu", ""));
    }

    // ---- forms -------------------------------------------------------------------------------

    Lk formMaster(Store.Form form) {
        return new Lk("FORM_MASTER").put("formid", form.id).put("channelid", form.channel).put("formname", form.name)
                .put("formhtml", form.html).put("viewhtml", form.view).put("formfieldsxml", form.fieldsXml)
                .put("formthumbnail", form.thumb).put("version", form.version);
    }

    Lk dirProperties(Store.Channel c) {
        return new Lk("DIR_ADV_PROPERTIES").put("channelid", c.id).put("summaryfields", c.summaryFields);
    }

    private void formAnswer(Store.Device d, Map<String, String> f) {
        Store.Kast k = store.kast(f.getOrDefault("surveyid", ""));
        if (k == null) return;
        Store.Form form = store.forms.get(Long.parseLong(k.fields.getOrDefault("formid", "0")));
        Map<String, String> answer = new LinkedHashMap<>(f);
        answer.put("on", Store.now());
        if (form != null) form.answers.add(answer);
        send(d, new Lk("FORM_KAST_UPDATE").put("channelid", k.channel).put("kastid", k.id).put("surveyid", k.id)
                .put("status", 1).put("updtdon", answer.get("on")));
    }

    // ---- location tracks ---------------------------------------------------------------------

    private Store.Device subject(Map<String, String> f) {
        Store.Device s = store.device(f.get("subdeviceid"));
        return s != null ? s : store.deviceByNumber(f.get("ccode"), f.get("mobilenum"));
    }

    private Lk locationHistory(Map<String, String> f) {
        Store.Device s = subject(f);
        String session = f.getOrDefault("sessionid", "");
        JsonArray a = new JsonArray();
        if (s != null) for (String[] p : s.points) if (session.equals(p[0])) {
            JsonObject o = new JsonObject();
            o.addProperty("id", a.size() + 1);
            o.addProperty("lat", p[1]);
            o.addProperty("lon", p[2]);
            o.addProperty("time", p[3]);
            a.add(o);
        }
        return new Lk("SUB_LOCATION_HISTORY").put("requestid", f.get("requestid")).put("track_id", session)
                .put("status", a.size() > 0 ? 1 : 0).put("locationdata", a.toString());
    }

    private Lk availableTracks(Map<String, String> f) {
        Store.Device s = subject(f);
        String day = f.getOrDefault("selecteddate", "");
        Map<String, String[]> spans = new LinkedHashMap<>();       // track -> first, last time
        if (s != null) for (String[] p : s.points) if (p[3] != null && p[3].startsWith(day) && !day.isEmpty()) {
            String[] span = spans.computeIfAbsent(p[0], x -> new String[]{p[3], p[3]});
            if (p[3].compareTo(span[0]) < 0) span[0] = p[3];
            if (p[3].compareTo(span[1]) > 0) span[1] = p[3];
        }
        JsonArray a = new JsonArray();
        spans.forEach((id, span) -> {
            JsonObject o = new JsonObject();
            o.addProperty("sessionid", id);
            o.addProperty("starttime", span[0]);
            o.addProperty("endtime", span[1]);
            a.add(o);
        });
        return new Lk("AVAILABLE_TRACKS").put("requestid", f.get("requestid")).put("status", a.size() > 0 ? 1 : 0)
                .put("trackinfo", a.toString());
    }
}
