/*
 * Receives server messages over an XMPP connection, turns each message's XML into a Bundle of
 * typed fields, stores it through LocalDataStore, and announces it to the app through intent
 * broadcasts and notifications. connect opens and logs in the shared static connection, attaches a
 * stanza listener, a connection listener and ping, and resends stored pending messages. The stanza
 * listener hands each non-presence, non-IQ stanza to processStanza. processStanza runs
 * parseBundle, which calls parseElement once per start tag, and then runs processBundle.
 * processBundle dispatches on msgtype to the store, to acknowledgements and to broadcastBundle,
 * which picks the intents and the notification builder. Outgoing messages go through
 * sendChatMessage; its stream-management acknowledgement marks the pending row and calls back the
 * caller's listener.
 */
package com.telbeto.veritak.core.database;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.KastChatActivity;
import com.telbeto.veritak.activities.UnreadActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LKStorage;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.AppRole;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.telbeto.veritak.network.request.HttpRequest;
import com.telbeto.veritak.utils.FormDownloadTask;
import com.telbeto.veritak.utils.ZipHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance owns its own pull parser, store handle and notification clock, so the synchronized
 * methods lock only that instance. The connection and its flags are static, so two instances share
 * one connection but not one lock.
 */
public abstract class XmppMessageHandler {
    /**
     * Read once when the field is initialised, so LKApp.instance must already exist before any
     * handler is built. Several methods below read LKApp.instance.session directly instead of this
     * field.
     */
    public DeviceRegistrationRequest settings = LKApp.instance.session;
    /**
     * Epoch milliseconds of the last notification that passed through a sound gate. A new
     * notification may get sound and vibration only when at least 3000 ms have passed since this
     * value.
     */
    public long lastNotificationTime;
    /**
     * Per-instance store used by every processing and notification path. The static
     * sendChatMessage and handleAck build their own LocalDataStore instead, because they cannot
     * reach this field.
     */
    public LocalDataStore database;
    /**
     * A single pull parser reused for every message this instance parses. It keeps its position
     * between calls to parseBundle and parseElement, which is why both methods are synchronized.
     */
    public XmlPullParser parser;
    /**
     * The one live connection for all instances. openConnection replaces it, and it is read by
     * sendChatMessage, the listeners, ping setup and the pubsub lookup.
     */
    public static XMPPTCPConnection connection = null;
    /**
     * True only while openConnection is building and logging in a connection. A second caller in
     * that window gets false back instead of starting a parallel login.
     */
    public static boolean connecting = false;
    /**
     * When true, the ping-failure listener stays quiet even if a stored session exists. In this
     * class it is only read.
     */
    public static boolean pingFailureMuted = false;
    protected XmppMessageHandler(Context context){
        // Starting the clock at construction means any notification within the first 3 s of a
        // handler's life is built without sound or vibration.
        lastNotificationTime = System.currentTimeMillis();
        database = new LocalDataStore(context);
        try {
            // If the factory or parser creation fails, the exception is swallowed and parser stays
            // null. Every later parseBundle call then ends in its catch and returns a bundle with
            // isError true.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            this.parser = factory.newPullParser();
        }catch (Exception exception){

        }
    }
    /**
     * Sends content as the body of a chat message to chatID on the shared connection. It returns
     * true only when the send call itself returned, which means the stanza was handed to the
     * connection, not that the server acknowledged it. The acknowledgement arrives later on a
     * library thread and runs the listener registered below.
     */
    public static boolean sendChatMessage(final String chatID, final String content, final long localMsgID, final int ackType, final String uid, final String extraInfo, final BaseRequest.AckListener listener){
        boolean isSent = false;
        // The platform's active-network check is added to the socket checks. This stops a send
        // from being attempted while the device reports no connectivity, even if the socket still
        // looks open.
        ConnectivityManager cm = (ConnectivityManager) LKApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if(connection!=null) {
            // All three conditions must hold: the socket is open, the connection reports
            // connected, and the device has an active connected network. Otherwise the method
            // falls through and returns false.
            if (!connection.isSocketClosed() && connection.isConnected() && isConnected) {
                // Acknowledgement listeners are a stream-management feature, so the send is
                // attempted only when the server offered stream management on this connection.
                if (connection.isSmAvailable()) {
                    // While the stream is suspended and only waiting for resumption, no message is
                    // sent. The caller then keeps the row as pending.
                    if (!connection.isDisconnectedButSmResumptionPossible()) {
                        try {
                            final Message message = new Message();
                            message.setBody(content);
                            // The listener is registered before sending, keyed by the id this
                            // Message already carries, so an acknowledgement that comes back
                            // quickly still finds it.
                            connection.addStanzaIdAcknowledgedListener(message.getStanzaId(), new StanzaListener() {
                                @Override
                                public void processPacket(Stanza stanza) {
                                    // The callback runs after this static method has returned, so
                                    // it opens its own store. It marks the pending row for
                                    // localMsgID with the values 1 and 1.
                                    LocalDataStore ds = new LocalDataStore(LKApp.instance);
                                    ds.updatePendingMessageStatus(localMsgID, 1, 1);
                                    // The listener is optional. Without one, only the stored
                                    // status changes.
                                    if (listener != null) listener.onAck(content, ackType, uid, extraInfo);
                                }
                            });
                            // A chat object is created for chatID on each call, and it sets the
                            // recipient of the message.
                            ChatManager.getInstanceFor(connection).createChat(chatID).sendMessage(message);
                            // This is reached only if sendMessage threw nothing. Any exception
                            // leaves isSent false, so sendPendingAcks keeps the row for the next
                            // attempt.
                            isSent = true;
                        } catch (SmackException.NotConnectedException ex) {
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
        return isSent;
    }
    /**
     * Feeds the XML into the shared parser and steps through events, letting parseElement fill the
     * bundle at each start tag. It stops at the first closing lkkast tag or at the end of the
     * document. It always returns a bundle: isError is false when the loop finished, and true when
     * any exception stopped it. Such exceptions include malformed XML, a number that doesn't
     * parse, or a known tag whose content holds child elements. On error, the fields read before
     * the failure stay in the bundle.
     */
    public synchronized Bundle parseBundle(String xml){
        boolean done = false;
        Bundle bundle = new Bundle();
        try {
            // setInput restarts the parser on the new string, so nothing from the previous message
            // carries over.
            parser.setInput(new StringReader(xml));
            while (!done){
                // next() skips text and other events, so only start tags, end tags and the end of
                // the document matter here.
                switch(parser.next()){
                    case XmlPullParser.START_TAG:
                        // For known tag names, parseElement reads the text up to the matching end
                        // tag. Unknown names are left untouched, so the loop walks into their
                        // children next. That is how fields wrapped inside a stanza's outer
                        // elements are still reached.
                        bundle = this.parseElement(bundle);
                        break;
                    case XmlPullParser.END_TAG:
                        String name = parser.getName();
                        // The first closing lkkast ends parsing. For
                        // "<message><lkkast><msgtype>KAST</msgtype></lkkast><x/></message>", the
                        // loop stops before reaching <x/>.
                        if (name.equals("lkkast")){
                            done = true;
                        }else if (name == null) {
                            done = true;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        // A document with no lkkast element ends here, and its bundle holds
                        // whatever known tags appeared.
                        done = true;
                        break;
                }
            }
            // Written only after the loop completes. Because this key is always present, the
            // returned bundle is never empty.
            bundle.putBoolean("isError",false);
        } catch (Exception ex) {
            // processBundle reads this flag and drops the whole message, so a single unparsable
            // field discards every other field too.
            bundle.putBoolean("isError",true);
        }
        return bundle;
    }
    /**
     * Announces a message that processBundle has already stored. It turns the bundle into intent
     * broadcasts for listening screens and, for some types, a notification or a short vibration.
     * The bundle must carry msgtype, since the switch dereferences it. A missing numeric key reads
     * as 0 and a missing string as null. processBundle sometimes adds keys first (isdelrecp, ctid)
     * that the cases below depend on.
     */
    public void broadcastBundle(Bundle bundle){
        if (LKApp.instance != null) {
            switch (bundle.getString("msgtype")) {
                case "USER_UNSUBSCRIBE":
                case "OWNER_UNSUBSCRIBE":
                case "KAST":
                case "PRE_SUBKAST":
                case "CHANNEL_SUBAPPROVAL":
                case "CHANNEL_SUBREJECT":
                case "CHANNEL_SUBAPPROVAL_WAITING":
                case "CHANNEL_NOOPERATION":
                case "KAST_APPROVAL":
                case "KAST_APPROVAL_RECEIPT":
                case "CHANNEL_SUB_REQUEST":
                case "DEVICE_REG_APPROVAL":
                case "SURVEY":
                // Every kast-like type triggers a list refresh through NewMsg carrying the channel
                // id. A notification follows only when notifications are on globally and the
                // channel's notification state is exactly 1.
                case "KAST_SYNC": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    if (LKApp.instance.session.isNotificationEnabled && database.getChannelNotificationState(bundle.getLong("serverchannelid")) == 1) {
                        showKastNotification(bundle);
                    }
                    break;
                }
                case "POLL_NEW":
                case "POLL_APPROVAL":
                // Poll messages follow the same rule as kasts: a NewMsg refresh, then a
                // notification gated by the global flag and the channel's notification state.
                case "POLL_APPROVAL_RECEIPT": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    if (LKApp.instance.session.isNotificationEnabled && database.getChannelNotificationState(bundle.getLong("serverchannelid")) == 1) {
                        showKastNotification(bundle);
                    }
                    break;
                }
                case "POLL_RESULT":
                // Poll results and closures never notify. They refresh lists and, only while
                // LKApp.currentServerKastId is nonzero, send LKPOLLRESULT carrying this bundle's
                // kast id.
                case "POLL_CLOSE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    if (LKApp.currentServerKastId != 0L) {
                        Intent intent = new Intent();
                        intent.setAction("LKPOLLRESULT");
                        intent.putExtra("serverKastID", bundle.getLong("serverkastid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // Channel property changes refresh lists only, with no notification and no
                // vibration.
                case "CHANNEL_PROPERTYUPDATE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // Passes haskast through to receivers of PreviousKastStatus together with the
                // channel id.
                case "PREV_KAST_STATUS": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("PreviousKastStatus");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtra("haskast", bundle.getInt("haskast"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // Chat messages either update a message's status or announce a new message. A new
                // message may then notify, vibrate, or do nothing, depending on the chat type
                // (ctt), the stored chat and notification states, and whether the thread is
                // currently open.
                case "KAST_CHAT": {
                    if (LKApp.instance != null) {
                        String threadSubject;
                        // Private chats (ctt 5) are keyed by cmdid and all others by ctid.
                        // showChatNotification uses the same rule, so both look up the same
                        // thread.
                        if (bundle.getInt("ctt") == 5) {
                            threadSubject = bundle.getString("cmdid");
                        } else {
                            threadSubject = bundle.getString("ctid");
                        }
                        // isdelrecp was set by processBundle from saveKastChatMessage's result. A
                        // value of 1 broadcasts a status change with status 2 and stops here. Any
                        // other positive value falls through to the new-message path.
                        if (bundle.getInt("isdelrecp") == 1) {
                            Intent intent = new Intent();
                            intent.setAction("KAST.CHAT.MSG_STAT");
                            intent.putExtra("ctid", threadSubject);
                            intent.putExtra("status", 2);
                            intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                            intent.putExtra("serverkastid", bundle.getLong("serverkastid"));
                            intent.putExtra("cmuid", bundle.getString("cmuid"));
                            LKApp.instance.sendBroadcast(intent);
                            break;
                        }
                        Intent intent = new Intent();
                        intent.setAction("KAST.CHAT.NEWMSG");
                        intent.putExtra("ctid", threadSubject);
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtra("serverkastid", bundle.getLong("serverkastid"));
                        intent.putExtra("cmuid", bundle.getString("cmuid"));
                        // reloadadapter 0 here, while the private-chat request status below sends
                        // 1.
                        intent.putExtra("reloadadapter", 0);
                        LKApp.instance.sendBroadcast(intent);
                        // Types 1 and 2 are gated by the kast's chat state, types 3 and 4 by the
                        // channel's chat state, and type 5 by the global notification flag alone.
                        if (bundle.getInt("ctt") == 1 || bundle.getInt("ctt") == 2) {
                            if (database.getKastChatState(bundle.getLong("serverkastid")) == 1 && LKApp.instance.session.isNotificationEnabled) {
                                // A notification needs the thread to not be open and the channel's
                                // notification state to be 1. Otherwise, including when the thread
                                // is closed but channel notifications are off, the device vibrates
                                // for 40 ms. For example, with ctt 3, channel chat state 1,
                                // notifications on, another thread open and channel notification
                                // state 0, the result is a vibration and no notification.
                                if (!LKApp.openChatThreadId.equals(threadSubject) && database.getChannelNotificationState(bundle.getLong("serverchannelid")) == 1) {
                                    showChatNotification(bundle);
                                    break;
                                }
                                ((Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
                            }
                        } else if (bundle.getInt("ctt") == 3 || bundle.getInt("ctt") == 4) {
                            if (database.getChannelChatState(bundle.getLong("serverchannelid")) == 1 && LKApp.instance.session.isNotificationEnabled) {
                                // Same decision as for types 1 and 2, except the gate above used
                                // the channel's chat state instead of the kast's.
                                if (!LKApp.openChatThreadId.equals(threadSubject) && database.getChannelNotificationState(bundle.getLong("serverchannelid")) == 1) {
                                    showChatNotification(bundle);
                                    break;
                                }
                                ((Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
                            }
                        } else if (bundle.getInt("ctt") == 5 && LKApp.instance.session.isNotificationEnabled) {
                            if (!LKApp.openChatThreadId.equals(threadSubject)) {
                                showChatNotification(bundle);
                                break;
                            }
                            ((Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
                        }
                    }
                    break;
                }
                // processBundle has already replaced ctid with the thread id returned by the
                // store. Status 4 is sent with zeroed channel and kast ids.
                case "OTO_RECEIPT": {
                    Intent intent = new Intent();
                    intent.setAction("KAST.CHAT.MSG_STAT");
                    intent.putExtra("ctid", bundle.getString("ctid"));
                    intent.putExtra("status", 4);
                    intent.putExtra("serverchannelid", 0);
                    intent.putExtra("serverkastid", 0);
                    intent.putExtra("cmuid", bundle.getString("cmuid"));
                    LKApp.instance.sendBroadcast(intent);
                    break;
                }
                // A private-chat request status asks the open chat screen to reload, with
                // reloadadapter 1 and the cmrtp value. If that thread is not open, a private-chat
                // notification is shown when notifications are enabled. If it is open, the device
                // vibrates instead.
                case "ONE_TO_ONE_CHAT_REQ_STATUS": {
                    Intent intent = new Intent();
                    intent.setAction("KAST.CHAT.NEWMSG");
                    intent.putExtra("ctid", bundle.getString("ctid"));
                    intent.putExtra("serverchannelid", 0);
                    intent.putExtra("serverkastid", 0);
                    intent.putExtra("cmrtp", bundle.getInt("cmrtp"));
                    intent.putExtra("reloadadapter", 1);
                    intent.putExtra("cmuid", bundle.getString("cmuid"));
                    LKApp.instance.sendBroadcast(intent);
                    // When the thread isn't open and notifications are disabled, nothing further
                    // happens: no notification and no vibration.
                    if (!LKApp.openChatThreadId.equals(bundle.getString("ctid"))) {
                        if (LKApp.instance.session.isNotificationEnabled) {
                            showPrivateChatNotification(bundle);
                        }
                        break;
                    }
                    ((Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
                    break;
                }
                // isdelrecp comes from updateKastChatMember. A value of 1 sends a status broadcast
                // with status 1. A value of 2 sends a new-message broadcast. Other values send
                // nothing.
                case "KAST_CHAT_MEMBER_UPDATE": {
                    if (LKApp.instance != null) {
                        if (bundle.getInt("isdelrecp") == 1) {
                            Intent intent = new Intent();
                            intent.setAction("KAST.CHAT.MSG_STAT");
                            intent.putExtra("ctid", bundle.getString("ctid"));
                            intent.putExtra("status", 1);
                            intent.putExtra("cmuid", bundle.getString("cmuid"));
                            LKApp.instance.sendBroadcast(intent);
                            break;
                        }
                        if (bundle.getInt("isdelrecp") == 2) {
                            Intent intent = new Intent();
                            intent.setAction("KAST.CHAT.NEWMSG");
                            intent.putExtra("ctid", bundle.getString("ctid"));
                            intent.putExtra("reloadadapter", 0);
                            intent.putExtra("cmuid", bundle.getString("cmuid"));
                            LKApp.instance.sendBroadcast(intent);
                            // For a value of 2, a 20 ms vibration happens only when the kast chat
                            // state is 1, notifications are on and the updated thread is the open
                            // one. No notification is ever shown for member updates.
                            if (database.getKastChatState(bundle.getLong("serverkastid")) == 1 && LKApp.instance.session.isNotificationEnabled) {
                                if (LKApp.openChatThreadId.equals(bundle.getString("ctid"))) {
                                    ((Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
                                }
                            }
                        }
                    }
                    break;
                }
                // Form and message updates refresh lists with explicit 0L defaults for both ids.
                // processBundle decides separately whether to notify.
                case "FORM_KAST_UPDATE":
                case "KAST_MESSAGE_UPDATE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid", 0L));
                        intent.putExtra("serverkastid", bundle.getLong("serverkastid", 0L));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // The whole bundle is forwarded as extras. In processBundle, the bundle passed
                // here is the one returned by processDeleteRequest.
                case "DELETE_REQUEST": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("DELETE_REQUEST");
                        intent.putExtras(bundle);
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "SUB_FILTER_MASTER": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("LK.SUB.FILTER.UPDATE");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // Registration status goes through sendBroadcastCompat with true, unlike most
                // cases here, which use sendBroadcast.
                case "DEVICE_REG_STATUS": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("LK.DEVICE.APPROVAL.UPDATE");
                        intent.putExtra("regstatus", bundle.getInt("regstatus"));
                        LKApp.instance.sendBroadcastCompat(intent, true);
                    }
                    break;
                }
                case "KAST_STATISTICS":
                // Statistics and state updates both send the classification-update action keyed
                // only by the kast id.
                case "KAST_STATE_UPDATE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("LK.KAST.CLASSIFICATION.UPDATE");
                        intent.putExtra("serverkastid", bundle.getLong("serverkastid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // The folder and kast listings are forwarded as the raw strings that parseElement
                // read.
                case "CABINET_FOLDER": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("CHANNEL.DATA.CABINET");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtra("parentid", bundle.getLong("parentid"));
                        intent.putExtra("subfolders", bundle.getString("subfolders"));
                        intent.putExtra("subkasts", bundle.getString("subkasts"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "KAST_SYNC_STATUS":
                case "FOLDER_SYNC_STATUS":
                case "FOLDER_DELETE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("CHANNEL.DATA.CABINET.SYNC");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // The bundle is nested as a single extra named DATA rather than spread out as
                // separate extras.
                case "DEVICE_INFO": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("KAST.CHAT.DIV.INFO");
                        intent.putExtra("DATA", bundle);
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // App settings and channel sort order changes send a bare UI-change action with no
                // extras.
                case "APP_SETTINGS":
                case "WHITELABEL_CHANNEL_SORT_ORDER": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("LKAPP.UI.CHANGE");
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "FORM_MASTER": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("LKAPP.PROFILE.FORM.CHANGE");
                        intent.putExtras(bundle);
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "CHANNEL_CATEGORY_UPDATE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("CHANNEL_CATEGORY_UPDATE");
                        intent.putExtras(bundle);
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "INVITED_APP_ROLE": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("INVITED_APP_ROLE");
                        intent.putExtra("requestid", bundle.getLong("requestid"));
                        intent.putExtra("roleid", bundle.getLong("roleid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "SUB_LOCATION_HISTORY": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("LOCATION_HISTORY");
                        intent.putExtra("requestid", bundle.getLong("requestid"));
                        intent.putExtra("trackid", bundle.getString("trackid"));
                        intent.putExtra("status", bundle.getInt("status"));
                        intent.putExtra("locationdata", bundle.getString("locationdata"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                case "AVAILABLE_TRACKS": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("AVAILABLE_TRACKS");
                        intent.putExtra("requestid", bundle.getLong("requestid"));
                        intent.putExtra("trackinfo", bundle.getString("trackinfo"));
                        intent.putExtra("status", bundle.getInt("status"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // Unlike most cases, this one calls into the app directly instead of broadcasting.
                case "MULTIPLE_DEVICE_BLOCK": {
                    LKApp.instance.openMultipleDeviceBlock();
                    break;
                }
                // The payment result is forwarded through sendBroadcastCompat with true.
                case "PAYMENT_STATUS": {
                    Intent intent = new Intent();
                    intent.setAction("PAYMENT_STATUS");
                    intent.putExtra("txnid", bundle.getString("txnid"));
                    intent.putExtra("status", bundle.getInt("status"));
                    intent.putExtra("txmessage", bundle.getString("txmessage"));
                    LKApp.instance.sendBroadcastCompat(intent, true);
                    break;
                }
                case "CABINET_ACCESS": {
                    if (LKApp.instance != null) {
                        Intent intent = new Intent();
                        intent.setAction("CHANNEL.DATA.CABINET.SYNC");
                        // The channel id is read from channelserverid, the key parseElement fills
                        // from the cid tag, not from serverchannelid.
                        intent.putExtra("serverchannelid", bundle.getLong("channelserverid"));
                        LKApp.instance.sendBroadcast(intent);
                    }
                    break;
                }
                // Listed types with no broadcast here, and any unknown type, do nothing.
                case "SYS_FIELD_UPDATE":
                default:
                    break;
            }
        }
    }
    /**
     * Applies one parsed message. It drops error bundles and anything arriving before device
     * registration, then stores the data, acknowledges when required, and hands it to
     * broadcastBundle. isLive is passed only to saveKast and savePoll. Any exception is caught and
     * printed, so one bad message cannot stop the listener thread. A message that fails before its
     * ack line is never acknowledged by this method.
     */
    public synchronized void processBundle(Bundle bundle,boolean isLive){
        try {
            // Before registration (deviceRegistrationStatus 0), only DEVICE_BLOCK passes. For
            // example, a KAST arriving with status 0 is dropped silently without being stored or
            // acknowledged.
            if (!bundle.getBoolean("isError", false)
                    && (bundle.getString("msgtype").equals("DEVICE_BLOCK") || LKApp.instance.session.deviceRegistrationStatus != 0)) {
                switch (bundle.getString("msgtype")) {
                    case "USER_UNSUBSCRIBE":
                    case "OWNER_UNSUBSCRIBE":
                    case "KAST":
                    case "PRE_SUBKAST":
                    case "CHANNEL_SUBAPPROVAL":
                    case "CHANNEL_SUBREJECT":
                    case "CHANNEL_SUBAPPROVAL_WAITING":
                    case "CHANNEL_NOOPERATION":
                    case "KAST_APPROVAL":
                    case "KAST_APPROVAL_RECEIPT":
                    case "CHANNEL_SUB_REQUEST":
                    case "DEVICE_REG_APPROVAL":
                    case "KAST_SYNC":
                    case "SURVEY":
                        // isNewerKast runs first and saveKast only if it passes. A kast that is
                        // not newer, or that the store refuses, gets no broadcast, badge update or
                        // ack.
                        if (settings.isNewerKast(bundle) && database.saveKast(bundle, isLive)) {
                            broadcastBundle(bundle);
                            // The refresh flag and badge count are updated after the broadcast for
                            // every stored kast-like message.
                            LKApp.instance.refreshPending = 1;
                            LKApp.instance.updateBadgeCount();
                            // Every stored kast-like type except KAST_SYNC is acknowledged with
                            // ack kind 1 for its kast and channel. KAST_SYNC instead records the
                            // channel's sync time, but only when the channel's subscription state
                            // is 6.
                            if (!bundle.getString("msgtype").equals("KAST_SYNC")) {
                                settings.sendAck(1, bundle.getLong("serverkastid"), bundle.getLong("serverchannelid"));
                            } else if (database.getChannelSubscriptionState(bundle.getLong("serverchannelid")) == 6) {
                                database.setChannelSyncTime(bundle.getLong("serverchannelid"), System.currentTimeMillis());
                            }
                            // After the save, subscription totals are checked. Any unsubscribe or
                            // no-operation message that leaves no subscribed channels calls
                            // onAllChannelsUnsubscribed. An approval calls onChannelSubscribed
                            // when at least one subscribed channel exists.
                            switch (bundle.getString("msgtype")) {
                                case "USER_UNSUBSCRIBE":
                                case "OWNER_UNSUBSCRIBE":
                                case "CHANNEL_NOOPERATION":
                                    if (!database.hasSubscribedChannels()) {
                                        LKApp.instance.onAllChannelsUnsubscribed();
                                    }
                                    break;
                                case "CHANNEL_SUBAPPROVAL":
                                    if (database.hasSubscribedChannels()) {
                                        LKApp.instance.onChannelSubscribed();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "POLL_NEW":
                    case "POLL_APPROVAL":
                    case "POLL_APPROVAL_RECEIPT":
                        // Polls skip the newer-than check and are acknowledged like kasts whenever
                        // savePoll reports a save.
                        if (database.savePoll(bundle, isLive)) {
                            broadcastBundle(bundle);
                            LKApp.instance.refreshPending = 1;
                            LKApp.instance.updateBadgeCount();
                            settings.sendAck(1, bundle.getLong("serverkastid"), bundle.getLong("serverchannelid"));
                        }
                        break;
                    case "POLL_RESULT":
                    case "POLL_CLOSE":
                        // Result updates refresh lists but are not acknowledged and do not touch
                        // the badge.
                        if (database.updatePollResult(bundle)) {
                            broadcastBundle(bundle);
                            LKApp.instance.refreshPending = 1;
                        }
                        break;
                    // Types such as this one are only stored: no broadcast, ack or notification.
                    case "SYS_FIELDCHANGE":
                        database.saveSystemFieldChange(bundle);
                        break;
                    case "CHANNEL_PROPERTYUPDATE":
                        // The store is updated before the broadcast, so the refresh is sent only
                        // after the new properties are written.
                        database.updateChannelProperties(bundle);
                        broadcastBundle(bundle);
                        LKApp.instance.refreshPending = 1;
                        break;
                    case "CHANNEL_SUBCOUNTCHANGE":
                        database.updateSubscriberCount(bundle);
                        break;
                    case "PREV_KAST_STATUS":
                        database.updatePreviousKastStatus(bundle);
                        broadcastBundle(bundle);
                        break;
                    case "CHANNEL_AUTHORUPDATE":
                        database.updateChannelAuthor(bundle);
                        break;
                    case "APPROVAL_ACK":
                        database.saveApprovalAck(bundle);
                        break;
                    case "CHANNEL_SUB_REQUEST_ACK":
                        database.saveSubscriptionRequestAck(bundle);
                        break;
                    // The pong echoes the received date as dater, adds the device's current
                    // timestamp as dates and the device id, and is queued with ack kind 7.
                    case "PING": {
                        String pong = "<lkkast><mtype>7</mtype><dater>" + bundle.getString("date") + "</dater><dates>"
                                + settings.getCurrentTimestamp() + "</dates><deviceid>" + settings.deviceId + "</deviceid></lkkast>";
                        settings.sendAckRequest(pong, 7, "PING_PONG", true, "");
                        break;
                    }
                    case "VERSION":
                        // The device-info XML is built around the received date and queued with
                        // ack kind 8.
                        settings.sendAckRequest(settings.buildDeviceInfoXml(bundle.getString("date")), 8, "APP_VER", true, "");
                        break;
                    case "MIN_VERSION_SUPPORTED":
                        // The version check runs after the new minimum has been saved.
                        database.saveMinVersion(bundle);
                        settings.checkAppVersion();
                        break;
                    case "KAST_STATISTICS":
                        database.saveKastStatistics(bundle);
                        broadcastBundle(bundle);
                        break;
                    case "CHANNEL_STATISTICS":
                        database.saveChannelStatistics(bundle);
                        break;
                    case "CHANNEL_SEARCH_RESULT":
                        if (LKApp.instance != null) {
                            Intent intent = new Intent();
                            // Type 8 goes to the text-search receiver, and any other type,
                            // including a missing one read as 0, goes to the special-search
                            // receiver.
                            if (bundle.getInt("type") == 8) {
                                intent.setAction("lk.textsearchresult");
                            } else {
                                intent.setAction("lk.specialsearchresult");
                            }
                            intent.putExtras(bundle);
                            LKApp.instance.sendBroadcast(intent);
                        }
                        break;
                    case "WHITELABEL_CHANNEL":
                        database.saveWhitelabelChannel(bundle);
                        break;
                    case "CHANNEL_CATEGORY_UPDATE":
                        database.updateChannelCategory(bundle);
                        broadcastBundle(bundle);
                        break;
                    case "ENABLE_CATEGORY_SEARCH":
                        database.saveCategorySearchSetting(bundle);
                        break;
                    case "WHITELABEL_CHANNEL_DELETE":
                        database.deleteWhitelabelChannel(bundle.getLong("serverchannelid"));
                        break;
                    case "KAST_CHAT": {
                        // A positive status is copied into isdelrecp so broadcastBundle can choose
                        // between the status-change and new-message paths. Zero means nothing
                        // changed and nothing is announced.
                        int status = database.saveKastChatMessage(bundle);
                        if (status > 0) {
                            bundle.putInt("isdelrecp", status);
                            broadcastBundle(bundle);
                            LKApp.instance.updateBadgeCount();
                        }
                        break;
                    }
                    case "ONE_TO_ONE_CHAT_REQ_STATUS":
                        if (database.saveOneToOneRequestStatus(bundle)) {
                            broadcastBundle(bundle);
                            LKApp.instance.updateBadgeCount();
                        }
                        break;
                    case "OTO_RECEIPT": {
                        // The store returns the thread id for the receipt. An empty result means
                        // no matching thread, so nothing is broadcast.
                        String threadId = database.saveOneToOneReceipt(bundle);
                        if (!threadId.isEmpty()) {
                            bundle.putString("ctid", threadId);
                            broadcastBundle(bundle);
                        }
                        break;
                    }
                    case "KAST_CHAT_MEMBER_UPDATE": {
                        // Uses the same status convention as KAST_CHAT: a positive value goes into
                        // isdelrecp, and zero is silent.
                        int status = database.updateKastChatMember(bundle);
                        if (status > 0) {
                            bundle.putInt("isdelrecp", status);
                            broadcastBundle(bundle);
                            LKApp.instance.updateBadgeCount();
                        }
                        break;
                    }
                    case "KAST_CHAT_MEMBER_INITIAL_UPDATE":
                        database.saveInitialChatMembers(bundle);
                        break;
                    case "KAST_CHAT_ACK":
                        database.saveKastChatAck(bundle);
                        break;
                    case "KAST_CHAT_STATUS_UPDATE":
                        database.updateKastChatStatus(bundle);
                        break;
                    case "KAST_CHAT_DEVICE_DETAILS":
                        database.saveKastChatDeviceDetails(bundle);
                        break;
                    case "KAST_MESSAGE_UPDATE":
                        // Message and form updates notify under the same two gates as new kasts,
                        // after the update and the refresh broadcast.
                        database.updateKastMessage(bundle);
                        broadcastBundle(bundle);
                        if (LKApp.instance.session.isNotificationEnabled && database.getChannelNotificationState(bundle.getLong("serverchannelid")) == 1) {
                            showKastNotification(bundle);
                        }
                        break;
                    case "DELETE_REQUEST":
                        // The store may return a different bundle from the one passed in, and that
                        // returned bundle is what gets broadcast.
                        broadcastBundle(database.processDeleteRequest(bundle));
                        break;
                    case "SUB_FILTER_MASTER":
                        database.saveSubFilterMaster(bundle);
                        broadcastBundle(bundle);
                        break;
                    case "SUB_FILTER_UPDATE":
                        database.updateSubFilter(bundle);
                        break;
                    case "SUB_FILTER_SELECTION_STATUS":
                        database.updateSubFilterSelectionStatus(bundle);
                        break;
                    case "KAST_CLS_MASTER":
                        database.saveKastClassificationMaster(bundle);
                        break;
                    case "KAST_CLS_STATE_UPDATE":
                        database.updateKastClassificationState(bundle);
                        break;
                    case "KAST_CLS_MASTER_UPDATE":
                        database.updateKastClassificationMaster(bundle);
                        break;
                    case "DEVICE_REG_STATUS":
                        broadcastBundle(database.updateDeviceRegistrationStatus(bundle));
                        break;
                    case "KAST_STATE_UPDATE":
                        if (database.updateKastState(bundle)) {
                            // A fresh bundle holding only the type and kast id is broadcast, so no
                            // other fields of the message reach receivers.
                            Bundle stateBundle = new Bundle();
                            stateBundle.putString("msgtype", "KAST_STATE_UPDATE");
                            stateBundle.putLong("serverkastid", bundle.getLong("serverkastid"));
                            broadcastBundle(stateBundle);
                        }
                        break;
                    case "DEVICE_REG_APPROVAL_ACK":
                        database.saveDeviceRegistrationApprovalAck(bundle);
                        break;
                    case "FOLDER_SYNC": {
                        // Missing numeric keys read as 0 and missing strings as null. The folder
                        // is saved with 0 as the third argument, and the channel's sync time is
                        // set to now.
                        long folderId = bundle.getLong("folderid");
                        long parentId = bundle.getLong("parentid");
                        long serverChannelId = bundle.getLong("serverchannelid");
                        String folderName = bundle.getString("foldername");
                        String updatedOn = bundle.getString("updatedon");
                        int hasChild = bundle.getInt("haschild");
                        database.saveFolder(folderId, parentId, 0, serverChannelId, folderName, updatedOn, hasChild);
                        database.setChannelSyncTime(bundle.getLong("serverchannelid"), System.currentTimeMillis());
                        break;
                    }
                    case "SYNC_AVAILABLE":
                        database.saveSyncAvailable(bundle);
                        break;
                    case "FOLDER_DELETE":
                        // The folder is deleted before the sync broadcast, so receivers refresh
                        // after the removal.
                        database.deleteFolder(bundle.getLong("serverchannelid"), bundle.getLong("folderid"));
                        broadcastBundle(bundle);
                        break;
                    case "FORM_MASTER":
                        database.saveFormMaster(bundle);
                        broadcastBundle(bundle);
                        break;
                    case "DIR_ADV_PROPERTIES":
                        database.saveDirectoryProperties(bundle);
                        break;
                    case "FORM_KAST_UPDATE":
                        database.updateKastMessage(bundle);
                        broadcastBundle(bundle);
                        if (LKApp.instance.session.isNotificationEnabled && database.getChannelNotificationState(bundle.getLong("serverchannelid")) == 1) {
                            showKastNotification(bundle);
                        }
                        break;
                    case "JS_SCRIPT_UPDATE":
                        // A download task is created only when the store says the script at this
                        // url and version needs an update.
                        if (database.isScriptUpdateRequired(bundle.getString("url"), bundle.getString("version"), 0)) {
                            new FormDownloadTask(LKApp.instance, bundle.getString("url"), bundle.getString("version"));
                        }
                        break;
                    case "DEVICE_INFO":
                        broadcastBundle(bundle);
                        break;
                    case "BULK_CABINET_DIR_SYNC":
                        // The bulk archive is handled only when the stored bulk-sync status for
                        // this channel and request is 2.
                        if (database.getBulkSyncStatus(bundle.getLong("serverchannelid"), bundle.getLong("requestid")) == 2) {
                            new ZipHandler(LKApp.instance, bundle.getLong("serverchannelid"), bundle.getLong("requestid"),
                                    bundle.getString("zipurl"));
                        }
                        break;
                    case "WHITELABEL_CHANNEL_SORT_ORDER":
                        database.saveChannelSortOrder(bundle);
                        broadcastBundle(bundle);
                        break;
                    case "APP_SETTINGS":
                        // A malformed settings string throws JSONException. The outer catch then
                        // skips the broadcast.
                        new ServerConfig().applyServerSettings(new JSONObject(bundle.getString("settings")));
                        broadcastBundle(bundle);
                        break;
                    case "APP_ROLES":
                        // Both lists are parsed as JSON arrays in order. If the category array is
                        // malformed, the form mapping is already saved but the categories are not,
                        // and no default role is tried.
                        database.saveAppRoleFormMapping(new JSONArray(bundle.getString("approle_form_mapping")));
                        database.saveAppRoleCategories(new JSONArray(bundle.getString("approlecat")));
                        // When the contact has no role yet (appRoleId 0), activateDefaultRole is
                        // posted to the main looper instead of running on this listener thread.
                        if (LKApp.instance.session.contact.appRoleId == 0L) {
                            new Handler(LKApp.instance.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    activateDefaultRole();
                                }
                            });
                        }
                        break;
                    case "ADMIN_PROFILE_DATA_UPDATE":
                        // Profile data is replaced only when the message's form id matches the
                        // contact's current form.
                        if (LKApp.instance.session.contact.formId == bundle.getLong("formid")) {
                            LKApp.instance.session.contact.formData = bundle.getString("xmldata");
                            LKApp.instance.session.contact.save();
                        }
                        break;
                    case "APP_ROLE_FORM_UPDATE":
                        database.updateAppRoleForm(bundle);
                        // the active role's profile takes its new form, as choosing the role does
                        if (LKApp.instance.session.contact.appRoleId == bundle.getLong("roleid")) {
                            LKApp.instance.session.contact.formId = bundle.getLong("formid");
                            if (LKApp.instance.session.contact.formId != 0L)
                                LKApp.instance.session.contact.needUpdate = true;
                            LKApp.instance.session.contact.save();
                        }
                        break;
                    case "DEVICE_PROFILE_CUSTOM_FIELD":
                        database.saveProfileCustomFields(new JSONArray(bundle.getString("fields")));
                        break;
                    case "PRIVACY_POLICY":
                        database.savePrivacyPolicyUrl(bundle.getString("url"));
                        // The URL is both saved and written into the static
                        // ServerConfig.privacyUrl for immediate use.
                        ServerConfig.privacyUrl = bundle.getString("url");
                        break;
                    case "VERSION_UPGRADE_INFO":
                        database.saveVersionUpgradeInfo(bundle);
                        settings.checkAppVersion();
                        break;
                    case "DEVICE_BLOCK":
                        // The only type accepted before registration. It is saved and then handed
                        // to the version check.
                        database.saveDeviceBlock(bundle);
                        settings.checkAppVersion();
                        break;
                    case "INVITED_APP_ROLE":
                        broadcastBundle(bundle);
                        break;
                    case "SUB_LOCATION_HISTORY":
                        broadcastBundle(bundle);
                        break;
                    case "AVAILABLE_TRACKS":
                        broadcastBundle(bundle);
                        break;
                    case "SYS_FIELD_UPDATE":
                        database.saveSystemFieldUpdate(bundle);
                        // The session is reset and then reloaded from the store after the system
                        // field update is saved, so it reflects the new field values.
                        LKApp.instance.session.reset();
                        LKApp.instance.session.loadSettingsFromDb();
                        broadcastBundle(bundle);
                        break;
                    case "MULTIPLE_DEVICE_BLOCK": {
                        // Resets the session and clears device data before the block is recorded.
                        // commit writes the preferences synchronously, so they are on disk before
                        // broadcastBundle calls openMultipleDeviceBlock.
                        LKApp.instance.session.reset();
                        database.clearDeviceData();
                        SharedPreferences.Editor editor = LKApp.preferences.edit();
                        editor.putBoolean("device_blocked", true);
                        editor.putString("block_info", bundle.getString("info"));
                        editor.putInt("devicestatus", bundle.getInt("devicestatus"));
                        editor.commit();
                        broadcastBundle(bundle);
                        break;
                    }
                    case "PAYMENT_SETTINGS":
                        database.savePaymentSettings(bundle);
                        break;
                    case "PAYMENT_STATUS":
                        // The transaction is marked with status 2 and the result is saved. If no
                        // payment flow is in progress and the result status is 1, onPaymentSuccess
                        // runs with the stored details. For example, status 0 or a payment still
                        // in progress skips the success call but still broadcasts.
                        database.updatePaymentStatus(bundle.getString("txnid"), 2);
                        database.savePaymentResult(bundle);
                        if (!LKApp.instance.paymentInProgress && bundle.getInt("status", 0) == 1) {
                            LKApp.instance.onPaymentSuccess(database.getPaymentDetails(bundle.getString("txnid")));
                        }
                        broadcastBundle(bundle);
                        break;
                    case "CABINET_ACCESS":
                        // The acl is parsed as a JSON array and saved against the channel id read
                        // from the cid tag.
                        database.saveCabinetAccess(new JSONArray(bundle.getString("acl")), bundle.getLong("channelserverid"));
                        broadcastBundle(bundle);
                        break;
                    case "ROLE_CHANGE":
                        database.saveRoleChange(bundle);
                        break;
                    case "CABINET_FOLDER":
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Only the stack trace is printed. The message is lost, and anything left undone
            // before the failure stays undone.
            ex.getMessage();
            ex.printStackTrace();
        }
    }
    /**
     * Builds a new connection from the session's server settings, connects, logs in and sends an
     * available presence. It returns true only on that full path. The connecting flag is set for
     * the duration and cleared on both the success and failure paths. The flag is static while the
     * lock belongs to the instance, so the flag is what keeps two handlers from logging in at
     * once.
     */
    public synchronized boolean openConnection(){
        if (!connecting) {
            connecting = true;
            try {
                XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
                // The same server value is used as both the service name and the host to connect
                // to.
                builder.setServiceName(settings.xmppServer);
                builder.setPort(settings.xmppServerPort);
                builder.setUsernameAndPassword(settings.xmppUserId, settings.xmppPassword);
                // TLS is used when the server offers it, and the connection continues unencrypted
                // when it doesn't.
                builder.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
                builder.setCompressionEnabled(false);
                builder.setHost(settings.xmppServer);
                builder.setResource("LimeKast");
                // The static field is replaced before connecting, so sendChatMessage and the
                // listeners see the new connection from this point on.
                connection = null;
                connection = new XmppConnection(builder.build());
                // Replies that take longer than 30000 ms make the waiting call fail with a
                // no-response error.
                connection.setPacketReplyTimeout(30000);
                // Stream management and resumption are enabled before connect, because
                // sendChatMessage refuses to send without stream management.
                connection.setUseStreamManagementResumption(true);
                connection.setUseStreamManagement(true);
                connection.connect();
                connection.login();
                Presence presence = new Presence(Presence.Type.available);
                presence.setStatus("online");
                // The presence marks the account available, with the status text online, once
                // login succeeds.
                connection.sendStanza(presence);
                connecting = false;
                return true;
            } catch (Exception ex) {
                String exception_string = ex.getMessage();
                // Failures are broadcast only when a stored session exists, so a device that has
                // not yet registered is not told it lost the connection.
                if (settings.hasStoredSession()) {
                    //Notify the Failure of Connection after Validation of Registration.
                    Intent intent = new Intent();
                    intent.setAction("LKLostInternet");
                    intent.putExtra("From", "ErrorOnConnection");
                    LKApp.instance.sendBroadcastCompat(intent, false);
                }
                connecting = false;
                // The result reflects whether login succeeded. For example, if login worked but
                // sending the presence threw, this still returns true and connect carries on with
                // its setup.
                return connection.isAuthenticated();
            }
        }
        // Another call is already connecting, so this one does nothing and reports false.
        return false;
    }
    /**
     * Called by parseBundle with the parser on a start tag. For known names, nextText reads the
     * element's text, leaves the parser on the matching end tag, and the value is converted and
     * stored. The bundle key often equals the tag name but is sometimes renamed. Numeric tags
     * without an empty-text check throw NumberFormatException on empty or non-numeric text, and
     * parseBundle turns that into isError. A repeated tag overwrites the earlier value.
     */
    protected synchronized Bundle parseElement(Bundle bundle) throws IOException, XmlPullParserException{
        switch(parser.getName()) {
            case "durl": {
                bundle.putString("durl", parser.nextText());
                break;
            }
            case "uid": {
                String msgUID = parser.nextText();
                // An empty uid is stored as the string "0" rather than as an empty string.
                if (msgUID.equals("")) {
                    bundle.putString("uid", "0");
                } else {
                    bundle.putString("uid", msgUID);
                }
                break;
            }
            case "action": {
                String action = parser.nextText();
                // Empty text becomes 0. Non-numeric text still throws.
                if (action.equals("")) {
                    bundle.putInt("action", 0);
                } else {
                    bundle.putInt("action", Integer.parseInt(action));
                }
                break;
            }
            case "purl": {
                bundle.putString("purl", parser.nextText());
                break;
            }
            case "pctype": {
                String pctype = parser.nextText();
                if (pctype.equals("")) {
                    bundle.putInt("pctype", 0);
                } else {
                    bundle.putInt("pctype", Integer.parseInt(pctype));
                }
                break;
            }
            case "cid": {
                // Stored under channelserverid, not serverchannelid. CABINET_ACCESS reads this
                // key.
                String chid = parser.nextText();
                if (chid.equals("")) {
                    bundle.putLong("channelserverid", 0);
                } else {
                    bundle.putLong("channelserverid", Long.parseLong(chid));
                }
                break;
            }
            case "acl": {
                bundle.putString("acl", parser.nextText());
                break;
            }
            case "pt": {
                String pt = parser.nextText();
                if (pt.equals("")) {
                    bundle.putInt("pt", 0);
                } else {
                    bundle.putInt("pt", Integer.parseInt(pt));
                }
                break;
            }
            case "pd": {
                bundle.putString("pd", parser.nextText());
                break;
            }
            case "pa": {
                bundle.putString("pa", parser.nextText());
                break;
            }
            case "pc": {
                bundle.putString("pc", parser.nextText());
                break;
            }
            case "txnid": {
                bundle.putString("txnid", parser.nextText());
                break;
            }
            case "payurl": {
                bundle.putString("payurl", parser.nextText());
                break;
            }
            case "surl": {
                // Renamed to paysurl, and the furl tag below to payfurl.
                bundle.putString("paysurl", parser.nextText());
                break;
            }
            case "furl": {
                bundle.putString("payfurl", parser.nextText());
                break;
            }
            case "sum": {
                // Renamed to kastsummary.
                bundle.putString("kastsummary", parser.nextText());
                break;
            }
            case "gtxnid": {
                bundle.putString("gtxnid", parser.nextText());
                break;
            }
            case "trm": {
                String geoactivemode = parser.nextText();
                if (geoactivemode.equals("")) {
                    bundle.putInt("trm", 0);
                } else {
                    bundle.putInt("trm", Integer.parseInt(geoactivemode));
                }
                break;
            }
            case "txmessage": {
                bundle.putString("txmessage", parser.nextText());
                break;
            }
            case "ptype": {
                String pay = parser.nextText();
                if (pay.equals("")) {
                    bundle.putInt("ptype", 0);
                } else {
                    bundle.putInt("ptype", Integer.parseInt(pay));
                }
                break;
            }
            case "msgtype": {
                String msgtype = parser.nextText();
                // Stored exactly as sent. processBundle and broadcastBundle match it
                // case-sensitively against their type lists.
                bundle.putString("msgtype", msgtype);
                break;
            }
            case "channelid": {
                // Renamed to serverchannelid. Empty text throws here, so a message with an empty
                // channelid tag is dropped whole.
                bundle.putLong("serverchannelid", Long.parseLong(parser.nextText()));
                break;
            }
            case "kastid": {
                // Renamed to serverkastid, with the same strict parsing as channelid.
                bundle.putLong("serverkastid", Long.parseLong(parser.nextText()));
                break;
            }
            case "title": {
                bundle.putString("title", parser.nextText());
                break;
            }
            case "description": {
                bundle.putString("description", parser.nextText());
                break;
            }
            case "xmldata": {
                bundle.putString("xmldata", parser.nextText());
                break;
            }
            case "urlcontent": {
                String urlcontent = parser.nextText();
                if (urlcontent.equals("")) {
                    bundle.putInt("urlcontent", 0);
                } else {
                    bundle.putInt("urlcontent", Integer.parseInt(urlcontent));
                }
                break;
            }
            case "urltype": {
                String urltype = parser.nextText();
                if (urltype.equals("")) {
                    bundle.putInt("urltype", 0);
                } else {
                    bundle.putInt("urltype", Integer.parseInt(urltype));
                }
                break;
            }
            case "url": {
                bundle.putString("url", parser.nextText());
                break;
            }
            case "createdon": {
                bundle.putString("createdon", parser.nextText());
                break;
            }
            case "question": {
                bundle.putString("question", parser.nextText());
                break;
            }
            case "source": {
                bundle.putString("source", parser.nextText());
                break;
            }
            case "sourceurl": {
                bundle.putString("sourceurl", parser.nextText());
                break;
            }
            case "optionnos": {
                String optionnos = parser.nextText();
                // No empty-text default, unlike action or pctype.
                bundle.putInt("optionnos", Integer.parseInt(optionnos));
                break;
            }
            case "isprechmsg": {
                String isprechmsg = parser.nextText();
                bundle.putInt("isprechmsg", Integer.parseInt(isprechmsg));
                break;
            }
            case "option1": {
                bundle.putString("option1", parser.nextText());
                break;
            }
            case "option2": {
                bundle.putString("option2", parser.nextText());
                break;
            }
            case "option3": {
                bundle.putString("option3", parser.nextText());
                break;
            }
            case "option4": {
                bundle.putString("option4", parser.nextText());
                break;
            }
            case "option5": {
                bundle.putString("option5", parser.nextText());
                break;
            }
            case "optionid1": {
                // Option ids are renamed to optionserverid1 through optionserverid5. The option
                // counts below keep their tag names.
                bundle.putLong("optionserverid1", Long.parseLong(parser.nextText()));
                break;
            }
            case "optionid2": {
                bundle.putLong("optionserverid2", Long.parseLong(parser.nextText()));
                break;
            }
            case "optionid3": {
                bundle.putLong("optionserverid3", Long.parseLong(parser.nextText()));
                break;
            }
            case "optionid4": {
                bundle.putLong("optionserverid4", Long.parseLong(parser.nextText()));
                break;
            }
            case "optionid5": {
                bundle.putLong("optionserverid5", Long.parseLong(parser.nextText()));
                break;
            }
            case "optioncount1": {
                bundle.putLong("optioncount1", Long.parseLong(parser.nextText()));
                break;
            }
            case "optioncount2": {
                bundle.putLong("optioncount2", Long.parseLong(parser.nextText()));
                break;
            }
            case "optioncount3": {
                bundle.putLong("optioncount3", Long.parseLong(parser.nextText()));
                break;
            }
            case "optioncount4": {
                bundle.putLong("optioncount4", Long.parseLong(parser.nextText()));
                break;
            }
            case "optioncount5": {
                bundle.putLong("optioncount5", Long.parseLong(parser.nextText()));
                break;
            }
            case "endson": {
                bundle.putString("endson", parser.nextText());
                break;
            }
            case "ason": {
                bundle.putString("ason", parser.nextText());
                break;
            }
            case "fieldname": {
                bundle.putString("fieldname", parser.nextText());
                break;
            }
            case "fieldvalue": {
                bundle.putString("fieldvalue", parser.nextText());
                break;
            }
            case "iconurl": {
                bundle.putString("iconurl", parser.nextText());
                break;
            }
            case "subcount": {
                bundle.putLong("subcount", Long.parseLong(parser.nextText()));
                break;
            }
            case "mode": {
                bundle.putInt("mode", Integer.parseInt(parser.nextText()));
                break;
            }
            case "authtype": {
                bundle.putInt("authtype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "showcount": {
                bundle.putInt("showcount", Integer.parseInt(parser.nextText()));
                break;
            }
            case "isanonymous": {
                bundle.putInt("isanonymous", Integer.parseInt(parser.nextText()));
                break;
            }
            case "resulttype": {
                bundle.putInt("resulttype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "lat": {
                bundle.putString("lat", parser.nextText());
                break;
            }
            case "long": {
                bundle.putString("long", parser.nextText());
                break;
            }
            case "callbacknumber": {
                bundle.putString("callbacknumber", parser.nextText());
                break;
            }
            case "pollnode": {
                bundle.putString("pollnode", parser.nextText());
                break;
            }
            case "pollnodehost": {
                bundle.putString("pollnodehost", parser.nextText());
                break;
            }
            case "isparticipated": {
                bundle.putInt("isparticipated", Integer.parseInt(parser.nextText()));
                break;
            }
            case "category": {
                bundle.putString("category", parser.nextText());
                break;
            }
            case "ispassword": {
                bundle.putInt("ispassword", Integer.parseInt(parser.nextText()));
                break;
            }
            case "date": {
                bundle.putString("date", parser.nextText());
                break;
            }
            case "verexpdate": {
                // Both verexpdate and exp_date write the verexpdate key, so if a message carries
                // both, the one later in the document wins.
                bundle.putString("verexpdate", parser.nextText());
                break;
            }
            case "exp_date": {
                bundle.putString("verexpdate", parser.nextText());
                break;
            }
            case "minversion": {
                // android_min writes this same minversion key, so whichever tag comes later wins.
                bundle.putInt("minversion", Integer.parseInt(parser.nextText()));
                break;
            }
            case "mediasize": {
                String mediasize = parser.nextText();
                // Empty text stores 0, using isEmpty rather than equals.
                if (mediasize.isEmpty())
                    bundle.putInt("mediasize", 0);
                else
                    bundle.putInt("mediasize", Integer.parseInt(mediasize));
                break;
            }
            case "kastedby": {
                bundle.putString("kastedby", parser.nextText());
                break;
            }
            case "subkasttype": {
                bundle.putInt("subkasttype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "status": {
                bundle.putInt("status", Integer.parseInt(parser.nextText()));
                break;
            }
            case "actionby": {
                bundle.putString("actionby", parser.nextText());
                break;
            }
            case "reason": {
                bundle.putString("reason", parser.nextText());
                break;
            }
            case "sent": {
                bundle.putLong("sent", Long.parseLong(parser.nextText()));
                break;
            }
            case "deliverd": {
                bundle.putLong("deliverd", Long.parseLong(parser.nextText()));
                break;
            }
            case "read": {
                bundle.putLong("read", Long.parseLong(parser.nextText()));
                break;
            }
            case "callback": {
                bundle.putLong("callback", Long.parseLong(parser.nextText()));
                break;
            }
            case "urlack": {
                bundle.putLong("urlack", Long.parseLong(parser.nextText()));
                break;
            }
            case "location": {
                bundle.putLong("location", Long.parseLong(parser.nextText()));
                break;
            }
            case "mediaplayed": {
                bundle.putLong("mediaplayed", Long.parseLong(parser.nextText()));
                break;
            }
            case "scheduledtime": {
                bundle.putString("scheduledtime", parser.nextText());
                break;
            }
            case "requestid": {
                bundle.putLong("requestid", Long.parseLong(parser.nextText()));
                break;
            }
            case "haskast": {
                bundle.putInt("haskast", Integer.parseInt(parser.nextText()));
                break;
            }
            case "isshareable": {
                bundle.putInt("isshareable", Integer.parseInt(parser.nextText()));
                break;
            }
            case "ocn": {
                bundle.putString("ocn", parser.nextText());
                break;
            }
            case "ch": {
                bundle.putString("ch", parser.nextText());
                break;
            }
            case "cnm": {
                bundle.putString("cnm", parser.nextText());
                break;
            }
            case "ipass": {
                bundle.putInt("ipass", Integer.parseInt(parser.nextText()));
                break;
            }
            case "mvr": {
                bundle.putInt("mvr", Integer.parseInt(parser.nextText()));
                break;
            }
            case "sar": {
                bundle.putInt("sar", Integer.parseInt(parser.nextText()));
                break;
            }
            case "issub": {
                bundle.putInt("issub", Integer.parseInt(parser.nextText()));
                break;
            }
            case "authtyp": {
                bundle.putInt("authtyp", Integer.parseInt(parser.nextText()));
                break;
            }
            case "pwd": {
                bundle.putString("pwd", parser.nextText());
                break;
            }
            case "caticon": {
                bundle.putString("caticon", parser.nextText());
                break;
            }
            case "islocr": {
                bundle.putInt("islocr", Integer.parseInt(parser.nextText()));
                break;
            }
            case "intro": {
                bundle.putInt("intro", Integer.parseInt(parser.nextText()));
                break;
            }
            case "intro_details": {
                // URL-decoded as UTF-8, so "+" becomes a space and %XX escapes become characters.
                // A malformed escape throws, and the message is marked as an error.
                bundle.putString("intro_details", URLDecoder.decode(parser.nextText(), "UTF-8"));
                break;
            }
            case "loadmorekast": {
                bundle.putInt("loadmorekast", Integer.parseInt(parser.nextText()));
                break;
            }
            case "mandtype": {
                bundle.putInt("mandtype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "rate": {
                bundle.putInt("rate", Integer.parseInt(parser.nextText()));
                break;
            }
            case "geopref": {
                bundle.putInt("geopref", Integer.parseInt(parser.nextText()));
                break;
            }
            case "catid": {
                bundle.putInt("catid", Integer.parseInt(parser.nextText()));
                break;
            }
            case "icontext": {
                bundle.putString("icontext", parser.nextText());
                break;
            }
            case "iconcolor": {
                bundle.putString("iconcolor", parser.nextText());
                break;
            }
            case "isurlicon": {
                bundle.putInt("isurlicon", Integer.parseInt(parser.nextText()));
                break;
            }
            case "uniquemsgid": {
                bundle.putInt("uniquemsgid", Integer.parseInt(parser.nextText()));
                break;
            }
            case "kastchattype": {
                bundle.putInt("kastchattype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "ctid": {
                bundle.putString("ctid", parser.nextText());
                break;
            }
            case "ctt": {
                // Read by broadcastBundle and showChatNotification to choose the thread key and
                // the notification rules.
                bundle.putInt("ctt", Integer.parseInt(parser.nextText()));
                break;
            }
            case "cmct": {
                // Selects the text shown in a chat notification: 0 uses the decoded cmc, and 1 to
                // 4 use fixed media labels.
                bundle.putInt("cmct", Integer.parseInt(parser.nextText()));
                break;
            }
            case "cmc": {
                // Decoded the same way as intro_details. For example, "Hi%20there+all" becomes "Hi
                // there all", which is the text shown in chat notifications.
                String cmc = URLDecoder.decode(parser.nextText(), "UTF-8");
                bundle.putString("cmc", cmc);
                break;
            }
            case "cmfn": {
                bundle.putString("cmfn", parser.nextText());
                break;
            }
            case "cmfp": {
                bundle.putString("cmfp", parser.nextText());
                break;
            }
            case "cmfu": {
                bundle.putString("cmfu", parser.nextText());
                break;
            }
            case "cmdt": {
                bundle.putString("cmdt", parser.nextText());
                break;
            }
            case "cutp": {
                bundle.putInt("cutp", Integer.parseInt(parser.nextText()));
                break;
            }
            case "cmuid": {
                bundle.putString("cmuid", parser.nextText());
                break;
            }
            case "cmst": {
                bundle.putInt("cmst", Integer.parseInt(parser.nextText()));
                break;
            }
            case "cms": {
                bundle.putInt("cms", Integer.parseInt(parser.nextText()));
                break;
            }
            case "cmtdid": {
                bundle.putString("cmtdid", parser.nextText());
                break;
            }
            case "cmdid": {
                bundle.putString("cmdid", parser.nextText());
                break;
            }
            case "cmgc": {
                bundle.putInt("cmgc", Integer.parseInt(parser.nextText()));
                break;
            }
            case "cmbc": {
                bundle.putInt("cmbc", Integer.parseInt(parser.nextText()));
                break;
            }
            case "cmurl": {
                bundle.putString("cmurl", parser.nextText());
                break;
            }
            case "channeltype": {
                bundle.putInt("channeltype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "srvcode": {
                bundle.putString("srvcode", parser.nextText());
                break;
            }
            case "cmrto": {
                bundle.putString("cmrto", parser.nextText());
                break;
            }
            case "cmrtp": {
                // Read by broadcastBundle and showPrivateChatNotification. 2 shows the full
                // number, and other values a masked one.
                bundle.putInt("cmrtp", Integer.parseInt(parser.nextText()));
                break;
            }
            case "sortorder": {
                bundle.putInt("sortorder", Integer.parseInt(parser.nextText()));
                break;
            }
            case "deviceid": {
                bundle.putString("deviceid", parser.nextText());
                break;
            }
            case "kastto": {
                bundle.putLong("kastto", Long.parseLong(parser.nextText()));
                break;
            }
            case "notify": {
                bundle.putInt("notify", Integer.parseInt(parser.nextText()));
                break;
            }
            case "expdate": {
                bundle.putString("expdate", parser.nextText());
                break;
            }
            case "candelete": {
                bundle.putInt("candelete", Integer.parseInt(parser.nextText()));
                break;
            }
            case "clsid": {
                bundle.putLong("clsid", Long.parseLong(parser.nextText()));
                break;
            }
            case "stateid": {
                bundle.putLong("stateid", Long.parseLong(parser.nextText()));
                break;
            }
            case "statename": {
                bundle.putString("statename", parser.nextText());
                break;
            }
            case "classification": {
                bundle.putString("classification", parser.nextText());
                break;
            }
            case "state": {
                bundle.putString("state", parser.nextText());
                break;
            }
            case "clsstate": {
                bundle.putLong("clsstate", Long.parseLong(parser.nextText()));
                break;
            }
            case "createnew": {
                bundle.putInt("createnew", Integer.parseInt(parser.nextText()));
                break;
            }
            case "type": {
                // CHANNEL_SEARCH_RESULT reads this to choose its receiver.
                bundle.putInt("type", Integer.parseInt(parser.nextText()));
                break;
            }
            case "id": {
                bundle.putLong("id", Long.parseLong(parser.nextText()));
                break;
            }
            case "kastdeltype": {
                bundle.putInt("kastdeltype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "filters": {
                bundle.putString("filters", parser.nextText());
                break;
            }
            case "filterid": {
                bundle.putLong("filterid", Long.parseLong(parser.nextText()));
                break;
            }
            case "filtername": {
                bundle.putString("filtername", parser.nextText());
                break;
            }
            case "selectionstatus": {
                bundle.putInt("selectionstatus", Integer.parseInt(parser.nextText()));
                break;
            }
            case "hasgroups": {
                bundle.putInt("hasgroups", Integer.parseInt(parser.nextText()));
                break;
            }
            case "groupalias": {
                bundle.putString("groupalias", parser.nextText());
                break;
            }
            case "regstatus": {
                bundle.putInt("regstatus", Integer.parseInt(parser.nextText()));
                break;
            }
            case "statusmsg": {
                bundle.putString("statusmsg", parser.nextText());
                break;
            }
            case "actedby": {
                bundle.putString("actedby", parser.nextText());
                break;
            }
            case "parentid": {
                bundle.putLong("parentid", Long.parseLong(parser.nextText()));
                break;
            }
            case "foldername": {
                bundle.putString("foldername", parser.nextText());
                break;
            }
            case "folders": {
                bundle.putString("folders", parser.nextText());
                break;
            }
            case "folderid": {
                bundle.putLong("folderid", Long.parseLong(parser.nextText()));
                break;
            }
            case "folderurl": {
                bundle.putString("folderurl", parser.nextText());
                break;
            }
            case "kasts": {
                bundle.putString("kasts", parser.nextText());
                break;
            }
            case "updatedon": {
                bundle.putString("updatedon", parser.nextText());
                break;
            }
            case "subfolders": {
                bundle.putString("subfolders", parser.nextText());
                break;
            }
            case "subkasts": {
                bundle.putString("subkasts", parser.nextText());
                break;
            }
            case "formid": {
                bundle.putLong("formid", Long.parseLong(parser.nextText()));
                break;
            }
            case "totalfolders": {
                bundle.putInt("totalfolders", Integer.parseInt(parser.nextText()));
                  break;
            }
            case "totalkasts": {
                bundle.putInt("totalkasts", Integer.parseInt(parser.nextText()));
                break;
            }
            case "haschild": {
                bundle.putInt("haschild", Integer.parseInt(parser.nextText()));
                break;
            }
            case "lastfolderid": {
                bundle.putLong("lastfolderid", Long.parseLong(parser.nextText()));
                break;
            }
            case "lastkastid": {
                bundle.putLong("lastkastid", Long.parseLong(parser.nextText()));
                break;
            }
            case "pending": {
                bundle.putInt("pending", Integer.parseInt(parser.nextText()));
                break;
            }
            case "formname": {
                bundle.putString("formname", parser.nextText());
                break;
            }
            case "formhtml": {
                bundle.putString("formhtml", parser.nextText());
                break;
            }
            case "viewhtml": {
                bundle.putString("viewhtml", parser.nextText());
                break;
            }
            case "formfieldsxml": {
                bundle.putString("formfieldsxml", parser.nextText());
                break;
            }
            case "formthumbnail": {
                bundle.putString("formthumbnail", parser.nextText());
                break;
            }
            case "editor": {
                bundle.putString("editor", parser.nextText());
                break;
            }
            case "editortype": {
                bundle.putInt("editortype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "formmode": {
                bundle.putInt("formmode", Integer.parseInt(parser.nextText()));
                break;
            }
            case "summaryfields": {
                bundle.putString("summaryfields", parser.nextText());
                break;
            }
            case "sortablefields": {
                bundle.putString("sortablefields", parser.nextText());
                break;
            }
            case "sortablealias": {
                bundle.putString("sortablealias", parser.nextText());
                break;
            }
            case "version": {
                bundle.putString("version", parser.nextText());
                break;
            }
            case "chatmobilenumber": {
                bundle.putString("chatmobilenumber", parser.nextText());
                break;
            }
            case "formids": {
                bundle.putString("formids", parser.nextText());
                break;
            }
            case "isavailable": {
                bundle.putInt("isavailable", Integer.parseInt(parser.nextText()));
                break;
            }
            case "dirtype": {
                bundle.putInt("dirtype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "statustxt": {
                bundle.putString("statustxt", parser.nextText());
                break;
            }
            case "initiatesync": {
                bundle.putInt("initiatesync", Integer.parseInt(parser.nextText()));
                break;
            }
            case "zipurl": {
                bundle.putString("zipurl", parser.nextText());
                break;
            }
            case "channelids": {
                // Renamed to serverchannelids and kept as the raw string.
                bundle.putString("serverchannelids", parser.nextText());
                break;
            }
            case "channelsortorder": {
                bundle.putString("channelsortorder", parser.nextText());
                break;
            }
            case "defaultsortable": {
                bundle.putString("defaultsortable", parser.nextText());
                break;
            }
            case "updatetype": {
                bundle.putInt("updatetype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "hasexpiry": {
                bundle.putInt("hasexpiry", Integer.parseInt(parser.nextText()));
                break;
            }
            case "expirydate": {
                bundle.putString("expirydate", parser.nextText());
                break;
            }
            case "surveyid": {
                bundle.putLong("surveyid", Long.parseLong(parser.nextText()));
                break;
            }
            case "settings": {
                bundle.putString("settings", parser.nextText());
                break;
            }
            case "approle_form_mapping": {
                bundle.putString("approle_form_mapping", parser.nextText());
                break;
            }
            case "approlecat": {
                bundle.putString("approlecat", parser.nextText());
                break;
            }
            case "roleid": {
                bundle.putLong("roleid", Long.parseLong(parser.nextText()));
                break;
            }
            case "fields": {
                bundle.putString("fields", parser.nextText());
                break;
            }
            case "editor_email": {
                bundle.putString("editor_email", parser.nextText());
                break;
            }
            case "editor_countrycode": {
                bundle.putString("editor_countrycode", parser.nextText());
                break;
            }
            case "editor_mobilenumber": {
                bundle.putString("editor_mobilenumber", parser.nextText());
                break;
            }
            case "showsubscriberlisttype": {
                bundle.putInt("showsubscriberlisttype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "reqsubscriberlocation": {
                bundle.putInt("reqsubscriberlocation", Integer.parseInt(parser.nextText()));
                break;
            }
            case "introformid": {
                bundle.putLong("introformid", Long.parseLong(parser.nextText()));
                break;
            }
            case "devicestatus": {
                String devicestatus = parser.nextText();
                // Empty text stores 0. MULTIPLE_DEVICE_BLOCK saves this value into preferences.
                if (devicestatus.equals("")) {
                    bundle.putInt("devicestatus", 0);
                }else {
                    bundle.putInt("devicestatus", Integer.parseInt(devicestatus));
                }
                break;
            }
            case "webservice": {
                bundle.putInt("webservice", Integer.parseInt(parser.nextText()));
                break;
            }
            case "receive": {
                bundle.putInt("receive", Integer.parseInt(parser.nextText()));
                break;
            }
            case "send": {
                bundle.putInt("send", Integer.parseInt(parser.nextText()));
                break;
            }
            case "android_download": {
                // Renamed to appupgradeurl.
                bundle.putString("appupgradeurl", parser.nextText());
                break;
            }
            case "geoselectiontype": {
                bundle.putInt("geoselectiontype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "isemailreq": {
                bundle.putInt("isemailreq", Integer.parseInt(parser.nextText()));
                break;
            }
            case "locationdata": {
                bundle.putString("locationdata", parser.nextText());
                break;
            }
            case "track_id": {
                // Renamed to trackid, the key SUB_LOCATION_HISTORY forwards.
                bundle.putString("trackid", parser.nextText());
                break;
            }
            case "showloc": {
                // Renamed to showlocation.
                bundle.putInt("showlocation", Integer.parseInt(parser.nextText()));
                break;
            }
            case "profilecustomfields": {
                bundle.putString("profilecustomfields", parser.nextText());
                break;
            }
            case "appsettings": {
                bundle.putString("appsettings", parser.nextText());
                break;
            }
            case "urlchannelsubscribers": {
                bundle.putString("urlchannelsubscribers", parser.nextText());
                break;
            }
            case "urlapproleupdate": {
                bundle.putString("urlapproleupdate", parser.nextText());
                break;
            }
            case "urlemailverification": {
                bundle.putString("urlemailverification", parser.nextText());
                break;
            }
            case "urladdemail": {
                bundle.putString("urladdemail", parser.nextText());
                break;
            }
            case "approles": {
                bundle.putString("approles", parser.nextText());
                break;
            }
            case "islocationneedtobeverified": {
                // Integer.valueOf follows the same parsing rules as parseInt, and the result is
                // unboxed into the int slot.
                bundle.putInt("islocationneedtobeverified",Integer.valueOf(parser.nextText()));
                break;
            }
            case "isemailneedtobeverified": {
                bundle.putInt("isemailneedtobeverified",Integer.valueOf(parser.nextText()));
                break;
            }
            case "ismobilenumberneedtobeverified": {
                bundle.putInt("ismobilenumberneedtobeverified",Integer.valueOf(parser.nextText()));
                break;
            }
            case "systemack": {
                bundle.putString("systemack", parser.nextText());
                break;
            }
            case "locationack": {
                bundle.putString("locationack", parser.nextText());
                break;
            }
            case "notifack": {
                bundle.putString("notifack", parser.nextText());
                break;
            }
            case "callbackack": {
                bundle.putString("callbackack", parser.nextText());
                break;
            }
            case "readack": {
                bundle.putString("readack", parser.nextText());
                break;
            }
            case "deliveryack": {
                bundle.putString("deliveryack", parser.nextText());
                break;
            }
            case "urlprofilephoto": {
                bundle.putString("urlprofilephoto", parser.nextText());
                break;
            }
            case "urlchatmedia": {
                bundle.putString("urlchatmedia", parser.nextText());
                break;
            }
            case "urlappupgrade": {
                bundle.putString("urlappupgrade", parser.nextText());
                break;
            }
            case "urlkastpoll": {
                bundle.putString("urlkastpoll", parser.nextText());
                break;
            }
            case "urlkastmessage": {
                bundle.putString("urlkastmessage", parser.nextText());
                break;
            }
            case "urlverifymobile": {
                bundle.putString("urlverifymobile", parser.nextText());
                break;
            }
            case "urlchannelcategorydetails": {
                bundle.putString("urlchannelcategorydetails", parser.nextText());
                break;
            }
            case "urlspecialchannel": {
                bundle.putString("urlspecialchannel", parser.nextText());
                break;
            }
            case "urllocationupdate": {
                bundle.putString("urllocationupdate", parser.nextText());
                break;
            }
            case "urlmobileverification": {
                bundle.putString("urlmobileverification", parser.nextText());
                break;
            }
            case "urladdmobilenumber": {
                bundle.putString("urladdmobilenumber", parser.nextText());
                break;
            }
            case "urlsearch": {
                bundle.putString("urlsearch", parser.nextText());
                break;
            }
            case "webpwd": {
                bundle.putString("webpwd", parser.nextText());
                break;
            }
            case "webuserid": {
                bundle.putString("webuserid", parser.nextText());
                break;
            }
            case "channeldescription": {
                bundle.putString("channeldescription", parser.nextText());
                break;
            }
            case "channellogo": {
                bundle.putString("channellogo", parser.nextText());
                break;
            }
            case "channelhandle": {
                bundle.putString("channelhandle", parser.nextText());
                break;
            }
            case "channelname": {
                bundle.putString("channelname", parser.nextText());
                break;
            }
            case "devicearn": {
                bundle.putString("devicearn", parser.nextText());
                break;
            }
            case "xsslrequired": {
                bundle.putString("xsslrequired", parser.nextText());
                break;
            }
            case "xserverport": {
                bundle.putString("xserverport", parser.nextText());
                break;
            }
            case "xserverdomain": {
                bundle.putString("xserverdomain", parser.nextText());
                break;
            }
            case "xserver": {
                bundle.putString("xserver", parser.nextText());
                break;
            }
            case "xpassword": {
                bundle.putString("xpassword", parser.nextText());
                break;
            }
            case "xusername": {
                bundle.putString("xusername", parser.nextText());
                break;
            }
            case "devicekey": {
                bundle.putString("devicekey", parser.nextText());
                break;
            }
            case "link_id": {
                // Renamed to linkid, and empty text becomes 0.
                String id = parser.nextText();
                if (id.equals("")) {
                    bundle.putLong("linkid", 0);
                } else {
                    bundle.putLong("linkid", Long.parseLong(id));
                }
                break;
            }
            case "link_type": {
                // Renamed to linktype, and empty text becomes 0.
                String type = parser.nextText();
                if (type.equals("")) {
                    bundle.putInt("linktype", 0);
                } else {
                    bundle.putInt("linktype", Integer.parseInt(type));
                }
                break;
            }
            case "enforceprofile": {
                String enforceprofile = parser.nextText();
                if (enforceprofile.equals("")) {
                    bundle.putInt("enforceprofile", 0);
                } else {
                    bundle.putInt("enforceprofile", Integer.parseInt(enforceprofile));
                }
                break;
            }
            case "trackinfo": {
                bundle.putString("trackinfo", parser.nextText());
                break;
            }
            case "android_current": {
                // Renamed to currentversion.
                bundle.putInt("currentversion", Integer.parseInt(parser.nextText()));
                break;
            }
            case "update_type": {
                // Renamed to appupdatetype.
                bundle.putInt("appupdatetype", Integer.parseInt(parser.nextText()));
                break;
            }
            case "android_min": {
                bundle.putInt("minversion", Integer.parseInt(parser.nextText()));
                break;
            }
            case "info": {
                bundle.putString("info", parser.nextText());
                break;
            }
            case "cat_sortorder": {
                // Renamed to categoryweight, and empty text becomes 0.
                String sortorder = parser.nextText();
                if (sortorder.equals("")) {
                    bundle.putInt("categoryweight", 0);
                } else {
                    bundle.putInt("categoryweight", Integer.parseInt(sortorder));
                }
                break;
            }
            case "auto_link": {
                // Renamed to autolink, and empty text becomes 0.
                String autolink = parser.nextText();
                if (autolink.equals("")) {
                    bundle.putInt("autolink", 0);
                } else {
                    bundle.putInt("autolink", Integer.parseInt(autolink));
                }
                break;
            }
            case "link_channel": {
                // Renamed to linkchannelid and kept as a string, unlike the numeric linkid.
                bundle.putString("linkchannelid", parser.nextText());
                break;
            }
            case "updtdon": {
                bundle.putString("updtdon", parser.nextText());
                break;
            }
            case "kc": {
                String kc = parser.nextText();
                // Empty text stores 0 instead of throwing.
                if (kc.equals("")) {
                    bundle.putInt("kc", 0);
                } else {
                    bundle.putInt("kc", Integer.parseInt(kc));
                }
                break;
            }
        }
        // The same bundle object that was passed in, now with one more key when the tag was known.
        return bundle;
    }
    /**
     * Must run after openConnection has set the static connection. If the connection is null, the
     * exception is swallowed and no messages are ever delivered. Async listeners run on library
     * threads, and processBundle's lock makes messages for this instance apply one at a time.
     */
    public synchronized void addStanzaListener(){
        try {
            //Accept everything except Presence and IQ stanzas.
            StanzaFilter filter = new StanzaFilter() {
                @Override
                public boolean accept(Stanza stanza) {
                    // Presence and IQ stanzas are rejected, and everything else, including message
                    // stanzas, reaches processStanza.
                    if (stanza instanceof Presence | stanza instanceof IQ) {
                        return false;
                    }
                    return true;
                }
            };
            //Register the Listener with the Filter.
            connection.addAsyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza stanza) {
                    //Get the Single Message.
                    processStanza(stanza);
                }
            }, filter);
        } catch (Exception ex) {
        }
    }
    /**
     * Runs on a library thread for each accepted stanza. The full stanza XML goes to parseBundle,
     * which walks into the outer elements to find the lkkast fields. isLive is always false on
     * this path.
     */
    public void processStanza(Stanza stanza){
        //Convert Stanza to XML then to a Bundle for processing it as an LK Message.
        try {
            Bundle bundle = this.parseBundle(stanza.toXML().toString());
            if (bundle != null) {
                if (bundle.size() != 0) {
                    this.processBundle(bundle, false);
                }
            }
        } catch (Exception exception) {

        }
    }
    /**
     * Runs the setup steps in order only after openConnection reports success. Listeners are
     * attached first so nothing arriving during the resend is missed. Stored pending rows are then
     * reset and resent, and ping starts last. Any exception from those steps leaves the result
     * false and broadcasts the lost-connection action when a stored session exists.
     */
    public synchronized boolean connect(){
        boolean connectionStatus = false;
        try {
            if (openConnection()) {
                //Once Connected, Add a Stanza Listener.
                addStanzaListener();
                //Add a Connection Listener to Handle the Connection/Disconnection.
                registerConnectionListener();
                // Runs before sendPendingAcks reads the pending rows.
                database.resetPendingMessages();
                //Send all Pending Messages.
                sendPendingAcks();
                //Setup Ping.
                setupPing();
                // Set only after every setup step returned without throwing.
                connectionStatus = true;
            }
        }catch (Exception ex){
            if (settings.hasStoredSession()){
                //Notify the Failure of Connection after Validation of Registration.
                Intent intent = new Intent();
                intent.setAction("LKLostInternet");
                intent.putExtra("From","ErrorOnConnection");
                LKApp.instance.sendBroadcastCompat(intent,false);
            }
        }
        return connectionStatus;
    }
    /**
     * Pings the server every 60 seconds through the library's single ping manager for this
     * connection. Each failure broadcasts the lost-connection action with the reason PingFailed,
     * unless muted or no session is stored.
     */
    public void setupPing(){
        PingManager pm = PingManager.getInstanceFor(connection);
        pm.setPingInterval(60);
        pm.registerPingFailedListener(new PingFailedListener() {
            @Override
            public void pingFailed() {
                if (settings.hasStoredSession() && !pingFailureMuted){
                    //Broadcast the Connection Failure.
                    Intent intent = new Intent();
                    intent.setAction("LKLostInternet");
                    intent.putExtra("From","PingFailed");
                    LKApp.instance.sendBroadcastCompat(intent,false);
                }
            }
        });
    }
    /**
     * Of the listener's callbacks, only the error close and a failed reconnection do anything. A
     * normal close and a successful reconnection are ignored.
     */
    public synchronized void registerConnectionListener(){
        //Listens to the New Connection Creation and Closed Message.
        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
            }
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
            }
            @Override
            public void connectionClosed() {
            }
            @Override
            public void connectionClosedOnError(Exception e) {
                // No parameter is named connection in this callback, so these calls act on the
                // static field, meaning whichever connection is current when the error fires.
                connection.disconnect();
                connection.instantShutdown();
                // Like the other failure paths, this is broadcast only when a stored session
                // exists.
                if (settings.hasStoredSession()){
                    //Broadcast the Connection Failure.
                    Intent intent = new Intent();
                    intent.setAction("LKLostInternet");
                    intent.putExtra("From","ConnectionClosed");
                    LKApp.instance.sendBroadcastCompat(intent,false);
                }
            }
            @Override
            public void reconnectingIn(int seconds) {

            }
            @Override
            public void reconnectionSuccessful() {

            }
            @Override
            public void reconnectionFailed(Exception e) {
                // A failed reconnection is broadcast even without a stored session.
                Intent intent = new Intent();
                intent.setAction("LKLostInternet");
                intent.putExtra("From","ReconnectionFailed");
                LKApp.instance.sendBroadcastCompat(intent,false);
            }
        });
    }
    /**
     * Builds the chat notification for an incoming group or private chat message. Before
     * registration completes, no thread is looked up and the text is only the sender prefix. All
     * failures are swallowed and no notification appears.
     */
    public void showChatNotification(Bundle bundle){
        // A resource value of "0" turns in-app chat notifications off completely.
        if (!LKApp.instance.getResources().getString(R.string.inapp_notif_required).equals("0")) {
            if (LKApp.instance.session.isNotificationEnabled) {
                try {
                    PendingIntent pendingIntent = null;
                    String message = "";
                    if (new LKStorage(LKApp.instance).isDeviceRegCompleted()) {
                        final String pSubject;
                        // Uses the same thread-key rule as broadcastBundle: cmdid for ctt 5,
                        // otherwise ctid.
                        if (bundle.getInt("ctt") == 5) {
                            pSubject = bundle.getString("cmdid");
                        } else {
                            pSubject = bundle.getString("ctid");
                        }
                        Cursor cursor = database.getChatThread(pSubject);
                        try {
                        // When the store has no such thread, the pending intent stays null and the
                        // message stays empty, so the text becomes just "name:". The finally block
                        // closes the cursor either way.
                        if (cursor.getCount() > 0) {
                            Intent notificationIntent = new Intent(LKApp.instance, KastChatActivity.class);
                            notificationIntent.putExtra("requestFrom", "Notification");
                            notificationIntent.putExtra("pthreadid", cursor.getLong(cursor.getColumnIndex("_id")));
                            notificationIntent.putExtra("kastid", cursor.getLong(cursor.getColumnIndex("KastID")));
                            notificationIntent.putExtra("channelid", cursor.getLong(cursor.getColumnIndex("ChannelID")));
                            notificationIntent.putExtra("threadtype", cursor.getInt(cursor.getColumnIndex("ThreadType")));
                            // Title and subtitle depend on ThreadType. Type 1 uses creator name
                            // and title. Type 2 uses title and channel name. Type 3 uses creator
                            // name and channel name. Type 4 uses channel name and handle. Any
                            // other type uses the creator name and a full or masked number.
                            if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 1 || cursor.getInt(cursor.getColumnIndex("ThreadType")) == 2) {
                                if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 1) {
                                    notificationIntent.putExtra("title", cursor.getString(cursor.getColumnIndex("ThreadCreatorName")));
                                    notificationIntent.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("Title")));
                                } else {
                                    notificationIntent.putExtra("title", cursor.getString(cursor.getColumnIndex("Title")));
                                    notificationIntent.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("ChannelName")));
                                }
                            } else {
                                if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 3) {
                                    notificationIntent.putExtra("title", cursor.getString(cursor.getColumnIndex("ThreadCreatorName")));
                                    notificationIntent.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("ChannelName")));
                                } else if (cursor.getInt(cursor.getColumnIndex("ThreadType")) == 4) {
                                    notificationIntent.putExtra("title", cursor.getString(cursor.getColumnIndex("ChannelName")));
                                    notificationIntent.putExtra("titlesub", cursor.getString(cursor.getColumnIndex("ChannelHandle")));
                                } else {
                                    notificationIntent.putExtra("title", cursor.getString(cursor.getColumnIndex("ThreadCreatorName")));
                                    String onetoonedestdid = cursor.getString(cursor.getColumnIndex("ThreadCreatorDID"));
                                    notificationIntent.putExtra("onetoonedestdid", onetoonedestdid);
                                    String no = cursor.getString(cursor.getColumnIndex("ThreadCreatorNo"));
                                    // One-to-one status 2 shows the creator's number unchanged,
                                    // and any other status shows the masked form.
                                    if (cursor.getInt(cursor.getColumnIndex("ChatThreadOneToOneStatus")) == 2) {
                                        //Show the Mobile Number.
                                        notificationIntent.putExtra("titlesub", no);
                                    } else {
                                        //Show Masked Phone Number with First Four and the Last Two Characters Shown.
                                        String subsPhone = no.substring(4, no.length() - 2);
                                        // The class [[a-z][0-9]] matches lowercase letters and
                                        // digits, and each match becomes X. For example,
                                        // "+10012345678" keeps "+100" and "78" and becomes
                                        // "+100XXXXXX78". A number shorter than 6 characters
                                        // throws, and the outer catch drops the notification.
                                        String markedSubPhone = subsPhone.replaceAll("[[a-z][0-9]]", "X");
                                        markedSubPhone = no.substring(0, 4) + markedSubPhone + no.substring(no.length() - 2, no.length());
                                        notificationIntent.putExtra("titlesub", markedSubPhone);
                                    }
                                }
                            }
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent
                            // and overwrites its extras, so tapping any shown chat notification
                            // opens the thread from the latest one.
                            pendingIntent = PendingIntent.getActivity(LKApp.instance, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // 0 uses the decoded message text, and 1 to 4 fixed labels. Any other
                            // value leaves the text empty.
                            switch (bundle.getInt("cmct")){
                                case 0:
                                    message = bundle.getString("cmc");
                                    break;
                                case 1:
                                    message = "Shared a Image";
                                    break;
                                case 2:
                                    message = "Shared a Video";
                                    break;
                                case 3:
                                    message = "Shared an Audio";
                                    break;
                                case 4:
                                    message = "Shared a Document";
                                    break;
                            }
                        }
                        } finally {
                            cursor.close();
                        }
                    } else {
                        pendingIntent = PendingIntent.getActivity(LKApp.instance, 0, null, 0);
                    }
                    // Prefixed with the sender name from cmfn. For example, cmfn "Ann" with cmct 1
                    // gives "Ann:Shared a Image".
                    message = bundle.getString("cmfn") + ":" + message;
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(LKApp.instance).setSmallIcon(R.drawable.ic_launcher).setContentTitle(settings.appName).setContentText(message)
                            .setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(database.getUnreadChatSummary() + "," + message))
                            .setTicker(message);
                    // Sound and vibration need 3000 ms since the last notification, the app not
                    // muted, and either an unmuted channel or a private chat (ctt 5). For example,
                    // with messages at 0, 2000 and 4000 ms, only the first sounds, because each
                    // one resets the clock and 2000 + 3000 is more than 4000.
                    if (lastNotificationTime + 3000 <= System.currentTimeMillis() && !LKApp.instance.session.isAppMuted
                            && (database.getChannelMuteState(bundle.getLong("serverchannelid")) == 0 || bundle.getInt("ctt") == 5)) {
                        //Private chats use the app's own sound, others the default notification sound.
                        notificationBuilder.setSound(bundle.getInt("ctt") == 5
                                ? Uri.parse("android.resource://" + LKApp.instance.getPackageName() + "/2131165186")
                                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        notificationBuilder.setVibrate(new long[]{500, 500, 500});
                    }
                    // Updated even when the notification was silent, which is what keeps a steady
                    // stream of messages quiet.
                    lastNotificationTime = System.currentTimeMillis();
                    notificationBuilder.setContentIntent(pendingIntent);
                    NotificationManager notificationManager = (NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Id 2 is shared with private-chat notifications, so each new chat
                    // notification replaces the previous one instead of stacking.
                    notificationManager.notify(2, notificationBuilder.build());
                } catch (Exception ex) {

                }
            }
        }
    }
    /**
     * Shows the single kast notification, which opens the unread list and shows the unread summary
     * followed by a per-channel list. It is skipped when the in-app resource flag is "0", when the
     * message's notify field is 0, or when the channel's subscription state is 3. Failures are
     * swallowed.
     */
    public void showKastNotification(Bundle bundle){
        if (!LKApp.instance.getResources().getString(R.string.inapp_notif_required).equals("0")) {
            // A message without a notify tag reads 1 here, so it notifies.
            if (bundle.getInt("notify",1) != 0) {
                if (database.getChannelSubscriptionState(bundle.getLong("serverchannelid")) != 3) {
                    String message = "New Kast from " + settings.appName;
                    switch (bundle.getString("msgtype")) {
                        case "KAST":
                        case "PRE_SUBKAST":
                        case "OWNER_UNSUBSCRIBE":
                        case "USER_UNSUBSCRIBE":
                        case "CHANNEL_SUBAPPROVAL":
                        case "CHANNEL_SUBREJECT":
                        case "CHANNEL_SUBAPPROVAL_WAITING":
                        case "CHANNEL_NOOPERATION":
                        case "KAST_APPROVAL":
                        case "KAST_APPROVAL_RECEIPT":
                        case "CHANNEL_SUB_REQUEST":
                        case "DEVICE_REG_APPROVAL":
                        case "SURVEY":
                        case "POLL_NEW":
                        case "POLL_APPROVAL":
                        case "POLL_APPROVAL_RECEIPT":
                        case "KAST_SYNC":
                            message = "New Kast from " + settings.appName;
                            break;
                    }
                    try {
                        PendingIntent pendingIntent = null;
                        // Before registration completes, the unread screen is not used as the tap
                        // target.
                        if (new LKStorage(LKApp.instance).isDeviceRegCompleted()) {
                            Intent notificationIntent = new Intent(LKApp.instance, UnreadActivity.class);
                            notificationIntent.putExtra("requestFrom", "Notification");
                            pendingIntent = PendingIntent.getActivity(LKApp.instance, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            pendingIntent = PendingIntent.getActivity(LKApp.instance, 0, null, 0);
                        }
                        // The expanded text is the store's unread summary, a newline, then one
                        // line per unread kast from buildChannelSummary.
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(LKApp.instance).setSmallIcon(R.drawable.ic_launcher).setContentTitle(settings.appName).setContentText(message).setAutoCancel(true)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(database.getUnreadSummary() + "\n" + buildChannelSummary())).setTicker(database.getUnreadSummary());
                        // Messages with a nonzero isprechmsg are never given sound and do not move
                        // the notification clock.
                        if (bundle.getInt("isprechmsg", 0) == 0) {
                            if (lastNotificationTime + 3000 <= System.currentTimeMillis()) {
                                if (!LKApp.instance.session.isAppMuted) {
                                    // Unlike chat notifications, there is no private-chat
                                    // exception, so only the channel's mute state and the app mute
                                    // decide.
                                    if (database.getChannelMuteState(bundle.getLong("serverchannelid")) == 0) {
                                        //Show Sound and Vibration only when the Channel is not Muted.
                                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                        notificationBuilder.setVibrate(new long[]{500, 500, 500});
                                    }
                                }
                            }
                            lastNotificationTime = System.currentTimeMillis();
                        }
                        notificationBuilder.setContentIntent(pendingIntent);
                        NotificationManager notificationManager = (NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Id 1 keeps one kast notification that each new kast replaces, separate
                        // from the chat id 2.
                        notificationManager.notify(1, notificationBuilder.build());
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }
    /**
     * Shows a notification for a private-chat request status, opening the private thread found by
     * type 5 and ctid. It is used only by broadcastBundle's ONE_TO_ONE_CHAT_REQ_STATUS case, which
     * checks the global notification flag first. Failures, including a number too short to mask,
     * are swallowed.
     */
    public void showPrivateChatNotification(Bundle bundle){
        try {
            Intent notificationIntent = new Intent(LKApp.instance, KastChatActivity.class);
            // The thread is looked up by type 5 and the ctid of the message.
            long threadID = database.getChatThreadId(5, bundle.getString("ctid"));
            notificationIntent.putExtra("pthreadid", threadID);
            notificationIntent.putExtra("kastid", 0);
            notificationIntent.putExtra("channelid", 0);
            notificationIntent.putExtra("threadtype", 5);
            notificationIntent.putExtra("title", bundle.getString("cmfn"));
            String onetoonedestdid = bundle.getString("cmfp");
            notificationIntent.putExtra("onetoonedestdid", onetoonedestdid);
            String no = bundle.getString("cmfp");
            // Uses the same masking rule as showChatNotification, applied to the cmfp number in
            // the message.
            if (bundle.getInt("cmrtp") == 2) {//Entire Phone No too needs to be shown
                notificationIntent.putExtra("titlesub", no);
            } else {
                //Show Masked Phone Number with First Four and the Last Two Characters Shown.
                String subsPhone = no.substring(4, no.length() - 2);
                String markedSubPhone = subsPhone.replaceAll("[[a-z][0-9]]", "X");
                markedSubPhone = no.substring(0, 4) + markedSubPhone + no.substring(no.length() - 2, no.length());
                notificationIntent.putExtra("titlesub", markedSubPhone);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(LKApp.instance, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            String message = "";
            // cmrtp 0 and 1 share the request text. Other values outside 0 to 3 leave the text
            // empty, giving just "name:".
            switch (bundle.getInt("cmrtp")) {
                case 2:
                    message = "Private Chat Request Accepted";
                    break;
                case 3:
                    message = "Not Accepting Private Chat";
                    break;
                case 0:
                    message = "Request for private chat";
                    break;
                case 1:
                    message = "Request for private chat";
                    break;
            }
            message = bundle.getString("cmfn") + ":" + message;
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(LKApp.instance).setSmallIcon(R.drawable.ic_launcher).setContentTitle(settings.appName).setContentText(message).setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(database.getUnreadChatSummary() + "," + message))
                    .setTicker(message);
            // There is no channel mute check, so only the 3000 ms gap and the app mute decide
            // sound and vibration.
            if (lastNotificationTime + 3000 <= System.currentTimeMillis()) {
                if (!LKApp.instance.session.isAppMuted) {
                    Uri soundUri = Uri.parse("android.resource://" + LKApp.instance.getPackageName() + "/2131165186");
                    notificationBuilder.setSound(soundUri);
                    notificationBuilder.setVibrate(new long[]{500, 500, 500});
                }
            }
            lastNotificationTime = System.currentTimeMillis();
            notificationBuilder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // Shares id 2 with chat notifications, so it replaces any chat notification currently
            // shown.
            notificationManager.notify(2, notificationBuilder.build());
        }catch (Exception ex){

        }
    }
    /**
     * Tells listening chat screens that message cmuid in thread ctid now has status 1. handleAck
     * calls it after an acknowledgement.
     */
    public void broadcastMsgStatus(String ctid,String cmuid){
        if (LKApp.instance != null) {
            Intent intent = new Intent();
            intent.setAction("KAST.CHAT.MSG_STAT");
            intent.putExtra("ctid", ctid);
            intent.putExtra("status", 1);
            intent.putExtra("cmuid", cmuid);
            LKApp.instance.sendBroadcast(intent);
        }
    }
    /**
     * Passes the configuration straight to the library connection. As an inner class, it can only
     * be created from an instance, as openConnection does.
     */
    public class XmppConnection extends XMPPTCPConnection{
        public XmppConnection(XMPPTCPConnectionConfiguration configuration){
            super(configuration);
        }
    }
    /**
     * Resends every stored pending message through sendChatMessage, deleting each row whose send
     * call returned and reporting it to the session. Acknowledgements later go to handleAck. An
     * empty cursor is just closed. clearSentMessages runs once after the whole pass.
     */
    public void sendPendingAcks(){
        //To Send All Messages to the Server that are Pending.
        try {
            Cursor cursor = database.getPendingMessages();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String chatID = cursor.getString(cursor.getColumnIndex("ToJID"));
                    final String message = cursor.getString(cursor.getColumnIndex("Content"));
                    final long localMsgID = cursor.getLong(cursor.getColumnIndex("_id"));
                    final int ackType = cursor.getInt(cursor.getColumnIndex("AckType"));
                    final String uid = cursor.getString(cursor.getColumnIndex("UID"));
                    final String extraInfo = cursor.getString(cursor.getColumnIndex("ExtraInfo"));
                    // Each row's own id, ack type, uid and extra info go with the send, so the
                    // later acknowledgement can update the right record.
                    boolean isSent = sendChatMessage(chatID, message, localMsgID, ackType, uid, extraInfo, new BaseRequest.AckListener() {
                        @Override
                        public void onAck(String message, int ackType, String uid,String extraInfo) {
                            handleAck(message,ackType,uid,extraInfo);
                        }
                    });
                    // Rows whose send failed stay in the store for the next connect.
                    if(isSent){
                        //Once Sent Successfully Remove the Message from the Pending Messages.
                        database.deletePendingMessage(localMsgID);
                        settings.handleAckSent(message, ackType, uid, extraInfo);
                    }
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
                database.clearSentMessages();
            }
            cursor.close();
        } catch (Exception ex) {

        }
    }
    /**
     * Only ack types 25 and 26 act. Both mark the chat message with that UID as status 1 and
     * broadcast it, with extractInfo serving as the thread id. Any other type is ignored.
     */
    public void handleAck(String JSONBundle,int ackType,String UID,String extractInfo){
        //Upgrade the Message to Sent State.
        switch (ackType) {
            case 25:
                LocalDataStore ds = new LocalDataStore(LKApp.instance);
                ds.updateChatMessageStatus(UID, 1);
                //Broadcast the new message status.
                broadcastMsgStatus(extractInfo, UID);
                break;
            case 26:
                LocalDataStore dataStore = new LocalDataStore(LKApp.instance);
                dataStore.updateChatMessageStatus(UID, 1);
                broadcastMsgStatus(extractInfo, UID);
                break;
        }
    }
    /**
     * Builds one line per unread kast as the upper-cased channel name, ":- ", the title and a
     * newline. For example, a kast titled "Update" in "news" gives "NEWS:- Update\n". No unread
     * kasts gives an empty string. A missing column throws from getColumnIndexOrThrow.
     */
    public String buildChannelSummary() {
        String summary = "";
        Cursor cursor = database.getUnreadKasts();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                summary = summary + cursor.getString(cursor.getColumnIndexOrThrow("ChannelName")).toUpperCase() + ":- " + cursor.getString(cursor.getColumnIndexOrThrow("Title")) + "\n";
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
        cursor.close();
        return summary;
    }
    /**
     * Fetches the named pubsub node on the shared connection and runs item index through the same
     * parse and process path as live stanzas, with isLive false. An index of -1 skips processing.
     * An index past the end throws, and the inner catch swallows it.
     */
    public void loadPubSubItem(String node, String host, int index){
        try {
            PubSubManager pubSubManager = new PubSubManager(connection);
            LeafNode node1 = null;
            try {
                node1 = pubSubManager.getNode(node);
            }catch (SmackException.NoResponseException ex){
                ex.printStackTrace();
            }catch (XMPPException.XMPPErrorException ex){
                ex.printStackTrace();
            }catch (SmackException.NotConnectedException ex){
                ex.printStackTrace();
            }
            // Items are processed only when the node has at least one item and an index other than
            // -1 was given.
            if (node1.getItems().size() != 0 && index != -1) {
                try {
                    if (node1.getItems().get(index) != null) {
                        // The item's XML goes through parseBundle exactly as a stanza would, so
                        // error bundles are dropped by processBundle's gate.
                        final Bundle bundle = this.parseBundle(node1.getItems().get(index).toXML().toString());
                        if (bundle != null) {
                            processBundle(bundle,false);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }catch (SmackException.NoResponseException ex){
            ex.printStackTrace();
        }catch (XMPPException.XMPPErrorException ex){
            ex.printStackTrace();
        }catch (SmackException.NotConnectedException ex){
            ex.printStackTrace();
        }catch (Exception e){

        }
    }
    /**
     * Runs on the main looper when a role list arrives and the contact has no role. With exactly
     * one stored role, it asks the server to make that role active. Zero roles or two or more do
     * nothing.
     */
    void activateDefaultRole() {
        //With exactly one app role available, switch to it automatically.
        final ArrayList roles = database.getAppRoles();
        if (roles != null && roles.size() == 1) {
            final long roleId = ((AppRole) roles.get(0)).roleId;
            RequestParams params = new RequestParams();
            params.put("deviceid", LKApp.instance.session.deviceId);
            params.put("roleid", roleId);
            params.put("switch", 0);
            // The request goes to the session's role-update URL. Errors are shown as a short toast
            // with the returned text.
            new HttpRequest(LKApp.instance, params, LKApp.instance.session.urlAppRoleUpdate, new RequestCallback() {
                @Override
                public void onError(String request, int code, String error, String extra) {
                    LKApp.instance.session.showToast(error, Toast.LENGTH_SHORT);
                }

                @Override
                public void onProgress(String request, long current, long total) {
                }

                @Override
                public void onResult(String request, JSONObject response, String extra) {
                    // StatusValue 1 means success. Anything else, or a missing field read as 0,
                    // shows StatusText in a toast and leaves the contact unchanged.
                    if (response.optInt("StatusValue", 0) == 1) {
                        LKApp.instance.session.contact.appRoleId = roleId;
                        // Copies the matching role's form id into the contact. A nonzero form id
                        // marks the profile for update, matching what APP_ROLE_FORM_UPDATE does
                        // for the active role.
                        for (AppRole role : (ArrayList<AppRole>) roles) {
                            if (role.roleId != roleId) {
                                continue;
                            }
                            LKApp.instance.session.contact.formId = role.formId;
                            if (role.formId != 0L) {
                                LKApp.instance.session.contact.needUpdate = true;
                            }
                            break;
                        }
                        LKApp.instance.session.contact.save();
                        // The contact is saved first, then the role is marked active in the store.
                        new LocalDataStore(LKApp.instance).setActiveRole(roleId);
                        return;
                    }
                    LKApp.instance.session.showToast(response.optString("StatusText"), Toast.LENGTH_SHORT);
                }
            }).execute();
        }
    }
}
