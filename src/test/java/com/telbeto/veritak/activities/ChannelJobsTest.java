package com.telbeto.veritak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.TestPeer;
import com.telbeto.veritak.core.ConnectionHolder;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.core.database.BaseRequest;
import com.telbeto.veritak.dialog.IntroFormDialog;
import com.telbeto.veritak.fragments.KastInboxFragment;
import com.telbeto.veritak.models.Selection;
import com.telbeto.veritak.utils.JsBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/**
 * The channel jobs as a user does them: the home screen, the list of my channels and its routing by
 * channel type, finding a channel by text (and by a shared link), the channel page with its
 * settings, and subscribing/unsubscribing over XMPP against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class ChannelJobsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @After
    public void tearDown() {
        TestBackend.disconnectApp();
        TestPeer.disconnectAll();
        LKApp.deviceKey = null;
        ServerConfig.appTheme = 0;
        ServerConfig.showBottomBar = 0;
    }

    static String unique() {
        return Long.toString(System.nanoTime() % 100000000L, 36);
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The author side makes a channel; returns its server id. */
    static long authorChannel(String name, String handle, String extra) throws Exception {
        return TestBackend.post("/author/channel", "name=" + enc(name) + "&handle=" + handle
                + "&description=" + enc("About " + name) + "&category=Local" + (extra.contains("channeltype") ? "" : "&channeltype=1") + extra)
                .getJSONObject("Data").getLong("channelid");
    }

    /** The app registers with the stand-in through its own request and keeps the answer. */
    static void register() {
        final boolean[] done = {false};
        LKApp.instance.session.registerDevice(new BaseRequest.StatusListener() {
            public void onSuccess() { done[0] = true; }
            public void showError(String message) { fail(message); }
        });
        TestBackend.waitFor(() -> done[0]);
        new LocalDataStore(LKApp.instance).setDeviceRegCompleted(true);
        LKApp.instance.session.loadSettingsFromDb();
    }

    /** The app's service logs in to prosody with the account from the registration. */
    static void connect() {
        Robolectric.buildService(LimeKastService.class).create().startCommand(0, 1);
        TestBackend.waitFor(() -> ConnectionHolder.connection != null && ConnectionHolder.connection.isAuthenticated());
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent);
        c.get().setTheme(R.style.AppTheme);
        return c.setup().get();
    }

    /** Searches the text on the search screen and taps the first result: the subscribe page's intent. */
    static Intent found(String text) {
        SearchActivity search = open(SearchActivity.class, new Intent(LKApp.instance, SearchActivity.class));
        search.search(text);
        TestBackend.waitFor(() -> search.resultAdapter.items.size() > 0);
        ListView list = (ListView) search.findViewById(R.id.asc_chnlList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        return shadowOf(search).getNextStartedActivityForResult().intent;
    }

    static Intent home() {
        return new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "SubscribedChannel");
    }

    /** The next started activity of the given class (others, e.g. services' screens, are skipped). */
    static Intent started(Activity from, Class<?> type) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    static long insertChannel(long serverId, String name, int type) {
        Bundle b = new Bundle();
        b.putLong("serverChannelID", serverId);
        b.putString("channelName", name);
        b.putString("channelHandle", "h" + serverId);
        b.putInt("ChannelType", type);
        LocalDataStore store = new LocalDataStore(LKApp.instance);
        long id = store.insertChannel(b, false);
        Bundle approved = new Bundle();
        approved.putLong("serverchannelid", serverId);
        approved.putInt("status", 1);
        store.saveSubscriptionRequestAck(approved);
        return id;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int approval(LocalDataStore store, long serverId) {
        Cursor c = store.getSubscriptionCursor(serverId);
        int status = c.getCount() == 0 ? -1 : c.getInt(c.getColumnIndexOrThrow("SubscApprovalStatus"));
        c.close();
        return status;
    }

    static boolean waiting(long serverId) {
        try {
            return channelState(serverId).getJSONArray("waiting").length() == 1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject channelState(long serverId) throws Exception {
        JSONArray channels = TestBackend.post("/author/state", "").getJSONObject("Data").getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getLong("id") == serverId) return channels.getJSONObject(i);
        }
        return null;
    }

    // The author's categories fill the search screen's drawer; picking one reruns the search within it.
    @Test
    public void categoryDrawerFiltersTheSearch() throws Exception {
        register();
        connect();
        String u = unique();
        long harbour = authorChannel("Harbour " + u, "hb" + u, "&sar=0");
        authorChannel("Market " + u, "mk" + u, "&sar=0");
        TestBackend.post("/author/category", "category=Ports&icontext=fa-anchor&iconcolor=%23336699&channelid=" + harbour);
        TestBackend.waitFor(() -> new LocalDataStore(LKApp.instance).hasCategories());

        SearchActivity search = open(SearchActivity.class, new Intent(LKApp.instance, SearchActivity.class));
        ((EditText) search.findViewById(R.id.asc_searchText)).setText(u);
        search.findViewById(R.id.asc_serchbutton).performClick();
        TestBackend.waitFor(() -> search.resultAdapter.items.size() == 2);
        search.findViewById(R.id.asc_drawerbutton).performClick();
        ListView drawer = (ListView) search.findViewById(R.id.asc_drawerlist);
        int at = drawer.getCount() - 1;
        while (at > 0 && !"Ports".equals(((com.telbeto.veritak.models.Category) drawer.getItemAtPosition(at)).name)) at--;
        drawer.performItemClick(null, at, drawer.getItemIdAtPosition(at));
        TestBackend.waitFor(() -> search.resultAdapter.items.size() == 1);
        assertEquals("Harbour " + u, search.resultAdapter.items.get(0).name);
    }

    // The search screen shows the invited channels as tiles; a text search finds a channel on
    // the server; both open the subscribe page; a shared link's handle opens it from Home.
    @Test
    public void searchFindsAChannelByTextAndByASharedLink() throws Exception {
        register();
        String u = unique();
        long serverId = authorChannel("Lighthouse " + u, "light" + u, "&sar=0");
        long invitedId = authorChannel("Invited " + u, "inv" + u, "&sar=0&searchtype=6");
        authorChannel("Große Ferry " + u, "gf" + u, "&sar=0");

        SearchActivity search = open(SearchActivity.class, new Intent(LKApp.instance, SearchActivity.class));
        TestBackend.waitFor(() -> search.channelPagerAdapter != null);
        idle();
        ListView tiles = (ListView) search.findViewById(R.id.f_spc_chnlList);
        android.view.View row = tiles.getAdapter().getView(0, null, tiles);
        assertEquals("Invited " + u, ((TextView) row.findViewById(R.id.sitc_channelName1)).getText().toString().trim());
        assertEquals("@inv" + u, ((TextView) row.findViewById(R.id.sitc_channelHndle1)).getText().toString());
        row.findViewById(R.id.sitc1).performClick();
        Intent invited = started(search, SubscribeActivity.class);
        assertEquals("Invited Channel", invited.getStringExtra("requestFrom"));
        assertEquals(invitedId, invited.getLongExtra("serverChannelID", 0));

        ((EditText) search.findViewById(R.id.asc_searchText)).setText("lighthouse " + u);
        search.findViewById(R.id.asc_serchbutton).performClick();
        TestBackend.waitFor(() -> search.resultAdapter.items.size() > 0);
        assertEquals(1, search.resultAdapter.getCount());
        assertEquals("Lighthouse " + u, search.resultAdapter.items.get(0).name);

        ListView list = (ListView) search.findViewById(R.id.asc_chnlList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent page = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(SubscribeActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(serverId, page.getLongExtra("serverChannelID", 0));
        SubscribeActivity pageScreen = open(SubscribeActivity.class, page);
        assertEquals("@light" + u, ((TextView) pageScreen.findViewById(R.id.f_sub_channehandle)).getText().toString());
        ((EditText) search.findViewById(R.id.asc_searchText)).setText("invited " + u);    // another search over the results
        search.findViewById(R.id.asc_serchbutton).performClick();
        TestBackend.waitFor(() -> KastJobsTest.findText(list, "Invited " + u));
        ((EditText) search.findViewById(R.id.asc_searchText)).setText("ferry " + u);       // a name with "ß" before the words searched
        search.findViewById(R.id.asc_serchbutton).performClick();
        TestBackend.waitFor(() -> KastJobsTest.findText(list, "Große Ferry " + u));
        search.findViewById(R.id.asc_clearbutton).performClick();                          // clearing the text brings the tabs back
        assertEquals(android.view.View.VISIBLE, search.findViewById(R.id.asc_sliding_tabs).getVisibility());

        LKApp.deviceKey = "light" + u;
        HomeActivity homeScreen = open(HomeActivity.class, home());
        final Intent[] linked = new Intent[1];
        TestBackend.waitFor(() -> (linked[0] = started(homeScreen, SubscribeActivity.class)) != null);
        assertEquals(serverId, linked[0].getLongExtra("serverChannelID", 0));
    }

    // The invited intro step shows the invited channels; turned (recreated from its saved state), it
    // shows them in one list, not the restored one with a new one on top.
    @Test
    public void invitedIntroStepTurnedShowsOneList() throws Exception {
        Settings.Secure.putString(LKApp.instance.getContentResolver(), Settings.Secure.ANDROID_ID, "t" + System.nanoTime());
        register();                                                                        // a device of its own, with a number
        String u = unique(), mobile = Long.toString(9000000000L + System.nanoTime() % 1000000000L);
        TestBackend.verifyMobile(LKApp.instance.session.deviceId, mobile, "Ana");
        long invitedId = authorChannel("Invited " + u, "inv" + u, "&sar=0");
        new TestPeer(null).send("<lkkast><mtype>32</mtype><channelid>" + invitedId + "</channelid><fullname>Ana</fullname>"
                + "<countrycode></countrycode><mobilenumber>" + mobile + "</mobilenumber></lkkast>");
        TestBackend.waitFor(() -> {
            try {
                return TestBackend.post("/author/state", "").getJSONObject("Data").getJSONArray("invites").toString().contains(mobile);
            } catch (Exception e) {
                return false;
            }
        });
        ActivityController<IntroWhitelist> invited = RegistrationFlowTest.open(IntroWhitelist.class, new Intent(LKApp.instance, IntroWhitelist.class));
        TestBackend.waitFor(() -> invited.get().findViewById(R.id.f_spc_chnlList) != null);
        invited.recreate();                                                                 // the screen is turned
        TestBackend.waitFor(() -> invited.get().findViewById(R.id.a_iw_progressspecial).getVisibility() == android.view.View.GONE);
        idle();
        assertEquals(1, ((ViewGroup) invited.get().findViewById(R.id.a_iw_container)).getChildCount());
    }

    // Subscribing on the channel page sends mtype 14; the request waits for the author;
    // the approval and the channel's kasts come back over XMPP; Home lists the channel and opens its
    // inbox; unsubscribing from the channel details removes it.
    @Test
    public void subscribeGetsApprovalAndKastsThenUnsubscribe() throws Exception {
        register();
        connect();
        String u = unique();
        long serverId = authorChannel("Harbour " + u, "harbour" + u, "&sar=1&channeltype=2");
        long kastId = TestBackend.post("/author/kast", "channelid=" + serverId + "&title=Tide+warning&description=High+tide")
                .getJSONObject("Data").getLong("kastid");

        SubscribeActivity page = open(SubscribeActivity.class, found("harbour " + u));

        page.findViewById(R.id.f_sub_subscribeunsubscribe).performClick();
        LocalDataStore store = new LocalDataStore(LKApp.instance);
        TestBackend.waitFor(() -> waiting(serverId));
        assertEquals(0, approval(store, serverId));
        TestBackend.post("/author/approve", "channelid=" + serverId + "&deviceid=" + LKApp.instance.session.deviceId + "&approve=1");
        TestBackend.waitFor(() -> approval(store, serverId) == 1 && store.getKastLocalId(kastId) != 0);
        assertEquals(1, channelState(serverId).getJSONArray("subscribers").length());
        Intent back = started(page, HomeActivity.class);
        assertNotNull(back);

        HomeActivity homeScreen = open(HomeActivity.class, back);
        tap((ListView) homeScreen.findViewById(R.id.fsc_subchnlList), "Harbour " + u);
        assertTrue(homeScreen.getSupportFragmentManager().findFragmentById(R.id.ah_container) instanceof KastInboxFragment);

        ChannelViewActivity details = open(ChannelViewActivity.class,
                new Intent(LKApp.instance, ChannelViewActivity.class).putExtra("channelID", store.getChannelIdByServerId(serverId)));
        assertEquals(android.view.View.VISIBLE, details.findViewById(R.id.f_sub_subscribeunsubscribe).getVisibility());
        details.findViewById(R.id.f_sub_subscribeunsubscribe).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> {
            try {
                return channelState(serverId).getJSONArray("subscribers").length() == 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertFalse(store.isSubscribed(serverId));
    }

    /** The channel gets an intro form (formHtml); Subscribe on its page, found by searching: the form's dialog, if one opened. */
    private IntroFormDialog introFormOnSubscribing(long serverId, String search, String formHtml) throws Exception {
        TestBackend.post("/author/form", "channelid=" + serverId + "&intro=1&formname=Join&formhtml=" + enc(formHtml)
                + "&viewhtml=" + enc("<p>view</p>") + "&formfieldsxml=" + enc("<fields/>"));
        SubscribeActivity page = open(SubscribeActivity.class, found(search));
        android.view.View button = page.findViewById(R.id.f_sub_subscribeunsubscribe);
        TestBackend.waitFor(() -> button.getVisibility() == android.view.View.VISIBLE && button.isEnabled());

        button.performClick();
        idle();
        IntroFormDialog form = null;
        for (android.support.v4.app.Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof IntroFormDialog) form = (IntroFormDialog) f;
        }
        return form;
    }

    // Intro form: the form's parts (URLs on the server) are fetched once FORM_MASTER is stored;
    // Subscribe opens the form dialog and its answers go with the request.
    @Test
    public void introFormOpensOnSubscribingAndItsAnswersGoWithTheRequest() throws Exception {
        register();
        connect();
        String u = unique();
        long serverId = authorChannel("Guild " + u, "guild" + u, "&sar=0");
        IntroFormDialog form = introFormOnSubscribing(serverId, "guild " + u, "<p>Why join?</p>");
        assertNotNull(form);
        android.webkit.WebView web = (android.webkit.WebView) form.getView().findViewById(R.id.webView);
        ((JsBridge) shadowOf(web).getJavascriptInterface("MyHandler")).submitFormToServer("<a>learning</a>");
        LocalDataStore store = new LocalDataStore(LKApp.instance);
        TestBackend.waitFor(() -> approval(store, serverId) == 1);
        assertTrue(TestBackend.post("/author/state", "").toString().contains("learning"));
    }

    // A document field of the intro form takes the PDF picked in the app's document browser, in the
    // dialog and on the full form screen its expand button opens.
    @Test
    public void introFormTakesADocumentPickedInTheDocumentBrowser() throws Exception {
        register();
        connect();
        String u = unique();
        long serverId = authorChannel("Club " + u, "club" + u, "&sar=0");
        IntroFormDialog form = introFormOnSubscribing(serverId, "club " + u, "<p>Your CV</p>");
        SubscribeActivity page = (SubscribeActivity) form.getActivity();
        android.webkit.WebView web = (android.webkit.WebView) form.getView().findViewById(R.id.webView);
        String url = KastJobsTest.pickDocument(page, (JsBridge) shadowOf(web).getJavascriptInterface("MyHandler"));
        assertEquals("javascript:setMediaFromGallery(4,'cv','" + url + "');", shadowOf(web).getLastLoadedUrl());

        form.getView().findViewById(R.id.expand_btn).performClick();
        IntroFormActivity full = open(IntroFormActivity.class, shadowOf(page).getNextStartedActivityForResult().intent);
        url = KastJobsTest.pickDocument(full, KastJobsTest.page(full));
        assertEquals("javascript:setMediaFromGallery(4,'cv','" + url + "');", web(full).getLastLoadedUrl());
    }

    // Rules: for a user with a stored location, a password channel refuses a wrong password with
    // the app's message and sends nothing; the right one (any case) sends the request.
    @Test
    public void passwordIsCheckedBeforeTheRequest() throws Exception {
        register();
        LocalDataStore store = new LocalDataStore(LKApp.instance);
        store.saveLocation("12.97", "77.59");
        LKApp.instance.session.loadSettingsFromDb();
        String u = unique();
        long serverId = authorChannel("Vault " + u, "vault" + u, "&sar=0&pwd=Secret");
        SubscribeActivity page = open(SubscribeActivity.class, found("vault " + u));

        page.findViewById(R.id.f_sub_subscribeunsubscribe).performClick();
        answer("nope");
        assertEquals(LKApp.instance.getString(R.string.toast_wrongpwd),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString());
        assertFalse(store.isSubscribed(serverId));
        assertFalse(pending(14).contains("<channelid>" + serverId + "</channelid>"));

        page.findViewById(R.id.f_sub_subscribeunsubscribe).performClick();
        answer("secret");
        assertTrue(store.isSubscribed(serverId));
        assertTrue(pending(14).contains("<channelid>" + serverId + "</channelid>"));
    }

    // Rules: a refused request leaves the channel unsubscribed and the page offers to ask again;
    // asking again sends a new request.
    @Test
    public void refusedRequestCanBeSentAgain() throws Exception {
        register();
        connect();
        String u = unique();
        long serverId = authorChannel("Closed " + u, "closed" + u, "&sar=1");
        Intent pageIntent = found("closed " + u);
        open(SubscribeActivity.class, pageIntent).findViewById(R.id.f_sub_subscribeunsubscribe).performClick();
        TestBackend.waitFor(() -> waiting(serverId));
        TestBackend.post("/author/approve", "channelid=" + serverId + "&deviceid=" + LKApp.instance.session.deviceId
                + "&approve=0&reason=members+only");
        LocalDataStore store = new LocalDataStore(LKApp.instance);
        TestBackend.waitFor(() -> !waiting(serverId) && !store.isSubscribed(serverId));

        SubscribeActivity again = open(SubscribeActivity.class, pageIntent);
        android.widget.Button button = (android.widget.Button) again.findViewById(R.id.f_sub_subscribeunsubscribe);
        assertEquals(android.view.View.VISIBLE, button.getVisibility());
        button.performClick();
        TestBackend.waitFor(() -> waiting(serverId));
    }

    // Groups: a channel with subscription groups offers them after subscribing; a ticked group is
    // stored and sent (mtype 37) and the server keeps the selection.
    @Test
    public void subscribingOffersTheChannelGroups() throws Exception {
        register();
        connect();
        String u = unique();
        long serverId = authorChannel("Club " + u, "club" + u, "&sar=0");
        long groupId = TestBackend.post("/author/filter", "channelid=" + serverId + "&filtername=Juniors")
                .getJSONObject("Data").getLong("filterid");
        SubscribeActivity page = open(SubscribeActivity.class, found("club " + u));

        page.findViewById(R.id.f_sub_subscribeunsubscribe).performClick();
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog groups = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = groups.getListView();
        assertEquals(1, choices.getCount());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        TestBackend.waitFor(() -> {
            try {
                JSONObject selected = device(LKApp.instance.session.deviceId).getJSONObject("filters");
                return selected.has(String.valueOf(serverId))
                        && selected.getJSONArray(String.valueOf(serverId)).toString().contains(String.valueOf(groupId));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(new LocalDataStore(LKApp.instance).getSubscriptions(serverId).get(0).enabled);
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(started(page, HomeActivity.class));
    }

    static JSONObject device(String key) throws Exception {
        JSONArray devices = TestBackend.post("/author/state", "").getJSONObject("Data").getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("device").equals(key)) return devices.getJSONObject(i);
        }
        return null;
    }

    /** Types into the latest dialog's text box and presses OK. */
    static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The queued upstream messages of one type, joined. */
    static String pending(int type) {
        Cursor q = new LocalDataStore(LKApp.instance).getReadableDatabase()
                .rawQuery("SELECT Content FROM LK_PendingMessage WHERE AckType = ?", new String[]{String.valueOf(type)});
        StringBuilder all = new StringBuilder();
        while (q.moveToNext()) all.append(q.getString(0));
        q.close();
        return all.toString();
    }

    // My channels of every type are listed; a tap routes by the channel's type, a long press opens
    // the channel's details.
    @Test
    public void myChannelsAreListedAndOpenByType() {
        register();
        insertChannel(501, "Broadcast 501", 1);
        insertChannel(506, "Cabinet 506", 6);
        insertChannel(507, "Directory 507", 7);

        HomeActivity homeScreen = open(HomeActivity.class, home());
        ListView channels = (ListView) homeScreen.findViewById(R.id.fsc_subchnlList);
        tap(channels, "Cabinet 506");
        assertNotNull(started(homeScreen, CabinetListActivity.class));
        tap(channels, "Directory 507");
        assertNotNull(started(homeScreen, DirectoryActivity.class));
        long broadcastId = new LocalDataStore(LKApp.instance).getChannelIdByServerId(501);
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            if (channels.getAdapter().getItemId(i) == broadcastId) {
                channels.getOnItemLongClickListener().onItemLongClick(channels, null, i, broadcastId);
            }
        }
        Intent details = started(homeScreen, ChannelViewActivity.class);
        assertEquals(broadcastId, details.getLongExtra("channelID", 0));
        tap(channels, "Broadcast 501");
        assertTrue(homeScreen.getSupportFragmentManager().findFragmentById(R.id.ah_container) instanceof KastInboxFragment);
    }

    // Grid (app mode 2): every channel is a tile; a subscribed one opens its inbox.
    @Test
    public void gridHomeOpensAChannel() throws Exception {
        register();
        JSONArray tabs = new JSONArray().put(new JSONObject().put("name", "News").put("channeltype", 1).put("icon", "fa-star").put("status", 1));
        new ServerConfig().applyServerSettings(new JSONObject().put("theme", 2).put("displaybbar", 1).put("tabbars", tabs));
        insertChannel(541, "Grid 541", 1);
        HomeActivity homeScreen = open(HomeActivity.class, home());
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) homeScreen.findViewById(R.id.list);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        int found = -1;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().contains("Grid 541")) found = i;
        }
        assertNotEquals(-1, found);
        grid.getChildAt(found).performClick();
        idle();
        assertTrue(homeScreen.getSupportFragmentManager().findFragmentById(R.id.ah_container) instanceof KastInboxFragment);
    }

    /** Taps the row of the channel with that name; fails when it is not listed. */
    @Test
    public void directoryChannelListsAndSearchesTheAuthorsEntries() throws Exception {
        register();
        connect();
        LocalDataStore store = new LocalDataStore(LKApp.instance);
        String name = "People " + unique();
        long dir = authorChannel(name, "p" + unique(), "&channeltype=7");
        JSONObject form = TestBackend.post("/author/form", "channelid=" + dir + "&formname=Person&formhtml="
                + enc("<form id='person'><input name='City'/></form>") + "&viewhtml=" + enc("<p id='City'></p>")
                + "&formfieldsxml=" + enc("<fields><field id='City'/></fields>")).getJSONObject("Data");   // the entries' form
        long formId = form.getLong("formid");
        long[] kasts = new long[3];
        String[][] people = {{"Alice", "Pune"}, {"Bob", "Delhi"}, {"Carol", "Goa"}};
        for (int i = 0; i < 3; i++)                   // all made before the app subscribes
            kasts[i] = TestBackend.post("/author/entry", "channelid=" + dir + "&title=" + people[i][0] + "&City=" + people[i][1]
                    + "&summaryfields=City").getJSONObject("Data").getLong("kastid");
        TestBackend.subscribeApp(store, dir);
        TestBackend.waitFor(() -> java.util.Arrays.stream(kasts).allMatch(k -> store.getKastIdByServerId(k) != 0));
        TestBackend.waitFor(() -> rows(store.getSummaryFields()) == 1 && rows(store.getForm(formId)) == 1);

        HomeActivity homeScreen = open(HomeActivity.class, home());
        tap((ListView) homeScreen.findViewById(R.id.fsc_subchnlList), name);
        DirectoryActivity screen = open(DirectoryActivity.class, started(homeScreen, DirectoryActivity.class));
        ListView entries = (ListView) screen.findViewById(R.id.contentList);
        assertEquals(3, entries.getAdapter().getCount());
        // newest first: Carol's entry heads the list, with her City as its summary line
        android.view.View row = shownRow(entries, 0);
        assertTrue(KastJobsTest.findText(row, "Carol") && KastJobsTest.findText(row, "Goa"));
        assertFalse(screen.findViewById(R.id.emptyText).isShown());         // no "No contacts found" over the entries
        EditText search = (EditText) screen.findViewById(R.id.search_txt);
        search.setText("zzz");
        search.onEditorAction(search.getImeOptions() & EditorInfo.IME_MASK_ACTION);     // the key the keyboard offers
        assertEquals(0, entries.getAdapter().getCount());
        search.setText("goa");                                              // Carol's City
        search.onEditorAction(search.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertEquals(1, entries.getAdapter().getCount());
        row = shownRow(entries, 0);
        float y = row.getTop() + row.findViewById(R.id.HeadLine).getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})      // a tap level with the name, where a row's buttons stand
            entries.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.getLeft() + row.getWidth() * 3 / 4f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
        Intent opened = started(screen, KastActivity.class);
        assertNotNull(opened);
        KastActivity entry = open(KastActivity.class, opened);
        idle();
        assertTrue(KastJobsTest.textShown(entry, "Carol"));
        // the entry's page is its form's, given Carol's values, not the values' markup as text
        TestBackend.waitFor(() -> KastJobsTest.page(entry) != null && web(entry).getLastLoadDataWithBaseURL() != null);
        assertTrue(web(entry).getLastLoadDataWithBaseURL().data.contains("<form id='person'>"));
        KastJobsTest.page(entry).onPageLoadFinish();                        // the form's script, once the page is up
        TestBackend.waitFor(() -> String.valueOf(web(entry).getLastLoadedUrl()).contains("<fi><fn>City</fn><fv><v>Goa</v></fv></fi>"));
        assertFalse(KastJobsTest.textShown(entry, "<fi>"));
    }

    static int rows(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    static org.robolectric.shadows.ShadowWebView web(Activity a) {
        return shadowOf(KastJobsTest.find(a.getWindow().getDecorView(), android.webkit.WebView.class));
    }

    /** The list's row at that position as the window lays it out: it has a height and is within the list. */
    static android.view.View shownRow(ListView list, int position) {
        idle();
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(row != null && row.getHeight() > 0 && row.getGlobalVisibleRect(new android.graphics.Rect()));
        return row;
    }

    static void tap(ListView channels, String name) {
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            Selection row = (Selection) channels.getAdapter().getItem(i);
            if (!row.isGroup && name.equals(row.dataRef.title)) {
                channels.performItemClick(channels.getAdapter().getView(i, null, channels), i, channels.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail(name + " not listed");
    }

    static boolean listed(ListView channels, String name) {
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            Selection row = (Selection) channels.getAdapter().getItem(i);
            if (!row.isGroup && name.equals(row.dataRef.title)) return true;
        }
        return false;
    }

    // The server's tab bar: a tab shows its group's channels, a badge marks unread kasts in a
    // tab's channels; the subscribe icon and the settings menu open their screens.
    @Test
    public void homeTabsBadgesAndMenu() throws Exception {
        register();
        JSONArray tabs = new JSONArray();
        String[][] t = {{"News", "1"}, {"Chats", "2"}, {"Files", "6"}};
        for (String[] x : t) {
            tabs.put(new JSONObject().put("name", x[0]).put("channeltype", Integer.parseInt(x[1])).put("icon", "fa-star").put("status", 1));
        }
        new ServerConfig().applyServerSettings(new JSONObject().put("theme", 1).put("displaybbar", 1).put("tabbars", tabs));
        insertChannel(531, "Alerts 531", 2);
        insertChannel(536, "Files 536", 6);
        Bundle kast = new Bundle();
        kast.putString("msgtype", "KAST");
        kast.putLong("serverchannelid", 531);
        kast.putLong("serverkastid", 95310);
        kast.putString("title", "Unread alert");
        assertTrue(new LocalDataStore(LKApp.instance).saveKast(kast));

        HomeActivity homeScreen = open(HomeActivity.class, home());
        ListView channels = (ListView) homeScreen.findViewById(R.id.fsc_subchnlList);
        assertTrue(listed(channels, "Alerts 531"));
        assertFalse(listed(channels, "Files 536"));
        assertEquals(android.view.View.VISIBLE, homeScreen.findViewById(R.id.badg1).getVisibility());
        assertNotEquals(android.view.View.VISIBLE, homeScreen.findViewById(R.id.badg3).getVisibility());

        homeScreen.findViewById(R.id.tab3).performClick();
        idle();
        assertEquals("Files", ((TextView) homeScreen.findViewById(R.id.a_h_toolbar_sub_title)).getText().toString());
        channels = (ListView) homeScreen.findViewById(R.id.fsc_subchnlList);
        assertTrue(listed(channels, "Files 536"));
        assertFalse(listed(channels, "Alerts 531"));

        homeScreen.findViewById(R.id.ah_subscribe_icon).performClick();
        assertNotNull(started(homeScreen, SearchActivity.class));
        shadowOf(homeScreen).clickMenuItem(R.id.m_ah_action_settings);
        assertNotNull(started(homeScreen, SettingListActivity.class));
    }

    // The channel page shows the stored channel; per-channel settings are stored and sent; the
    // menu keeps the author's items off for a subscriber and opens the channel's gallery.
    @Test
    public void channelPageChangesPerChannelSettings() {
        register();
        long channelId = insertChannel(520, "Settings 520", 1);
        ChannelViewActivity details = open(ChannelViewActivity.class,
                new Intent(LKApp.instance, ChannelViewActivity.class).putExtra("channelID", channelId));
        assertEquals("Settings 520", ((TextView) details.findViewById(R.id.f_sub_channelitle)).getText().toString());

        ((CheckBox) details.findViewById(R.id.channelmute)).performClick();
        ((CheckBox) details.findViewById(R.id.autojoingd)).performClick();
        LocalDataStore store = new LocalDataStore(LKApp.instance);
        assertEquals(1, store.getChannelMuteState(520));
        String xml = pending(24);
        assertTrue(xml, xml.contains("<channelid>520</channelid>") && xml.contains("<status>1</status>"));

        idle();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) details.findViewById(R.id.a_cv_toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.menu_item_invite).isEnabled());          // not the channel's author
        assertFalse(menu.findItem(R.id.menu_item_subscriber_list).isEnabled());
        shadowOf(details).clickMenuItem(R.id.menu_item_gallery);
        assertEquals(channelId, started(details, GalleryActivity.class).getLongExtra("Channel_ID", 0));
    }
}
