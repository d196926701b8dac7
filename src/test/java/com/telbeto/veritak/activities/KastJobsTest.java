package com.telbeto.veritak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.fragments.ChannelSubmittedFragment;
import com.telbeto.veritak.fragments.FormGalleryFragment;
import com.telbeto.veritak.fragments.FormListFragment;
import com.telbeto.veritak.utils.JsBridge;
import com.telbeto.veritak.views.ThumbMediaPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Reading, sharing, media, polls, forms and new kasts, each against the backend stand-in: a device
 * registered through the app's own request, connected by its service and subscribed to a channel
 * over XMPP; the author side of the stand-in posts, the app receives, stores and shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class KastJobsTest {

    private LocalDataStore store;
    private long serverChannel, channel;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void registeredSubscribedDevice() throws Exception {
        store = new LocalDataStore(LKApp.instance);
        TestBackend.connectApp(store);

        serverChannel = subscribe("");
        channel = store.getLocalChannelId(serverChannel);
    }

    /** A new channel of the author side, subscribed to as the subscribe button does it; its server id. */
    long subscribe(String properties) throws Exception {
        long id = author("channel", "name=News" + System.nanoTime() + "&" + properties).getLong("channelid");
        TestBackend.subscribeApp(store, id);
        return id;
    }

    @After
    public void disconnect() {
        TestBackend.disconnectApp();
    }

    static JSONObject author(String what, String form) throws Exception {
        return author(what, form.getBytes("UTF-8"), "application/x-www-form-urlencoded");
    }

    /** The author side with a file as the request body (the stand-in keeps it under /media). */
    static JSONObject author(String whatAndQuery, byte[] file) throws Exception {
        return author(whatAndQuery, file, "application/octet-stream");
    }

    static JSONObject author(String what, byte[] body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.base + "/author/" + what).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body);
        }
        JSONObject answer;
        try (InputStream in = c.getInputStream()) {
            answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        assertEquals(answer.toString(), 1, answer.getInt("StatusValue"));
        return answer.getJSONObject("Data");
    }

    /** Posts a kast/poll/form to the channel and waits until the app has stored it; its server id. */
    long received(String what, String form) throws Exception {
        long serverKast = author(what, "channelid=" + serverChannel + "&" + form).getLong("kastid");
        TestBackend.waitFor(() -> store.getKastIdByServerId(serverKast) != 0);
        return serverKast;
    }

    static JSONObject backendKast(long serverKast) throws Exception {
        JSONArray kasts = TestBackend.post("/author/state", "").getJSONObject("Data").getJSONArray("kasts");
        for (int i = 0; i < kasts.length(); i++)
            if (kasts.getJSONObject(i).getLong("id") == serverKast) return kasts.getJSONObject(i);
        throw new AssertionError("no kast " + serverKast);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void readAKastFromTheChannelInbox() throws Exception {
        long serverKast = received("kast", "title=" + enc("Road closed") + "&description=" + enc("Main street until noon"));
        long kast = store.getKastIdByServerId(serverKast);

        Intent home = new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "KastInbox")
                .putExtra("channelID", channel).putExtra("channelName", "News").putExtra("channelServerID", serverChannel)
                .putExtra("channelDesc", "");
        HomeActivity inbox = open(HomeActivity.class, home);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) inbox.findViewById(R.id.fki_kastinobxlist);
        int at = position(list, kast);
        list.performItemClick(list.getChildAt(at), at, kast);
        Intent pager = shadowOf(inbox).getNextStartedActivity();
        assertEquals(KastActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(kast, pager.getLongExtra("kastID", 0));

        KastActivity reader = open(KastActivity.class, pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.findViewById(android.R.id.content).toString(), textShown(reader, "Road closed"));
        TestBackend.waitFor(() -> {
            try {
                return backendKast(serverKast).getJSONObject("acks").has("2");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void mergedInboxListsTheKastsOfEveryBroadcastChannel() throws Exception {
        serverChannel = subscribe("channeltype=1");
        long kast = store.getKastIdByServerId(received("kast", "title=" + enc("Road closed")));
        ServerConfig.mergeBroadcast = 1;                                  // the server's mergebroadcast setting
        try {
            HomeActivity home = open(HomeActivity.class, new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "SubscribedChannel"));
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = (ListView) home.findViewById(R.id.fki_kastinobxlist);
            int at = position(list, kast);
            list.performItemClick(list.getChildAt(at), at, kast);
            KastActivity reader = open(KastActivity.class, shadowOf(home).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(textShown(reader, "Road closed"));
        } finally {
            ServerConfig.mergeBroadcast = 0;
        }
    }

    @Test
    public void olderKastsComeOnRequestFromTheInbox() throws Exception {
        long older = author("channel", "name=Old" + System.nanoTime()).getLong("channelid");
        long first = 0;
        for (int i = 1; i <= 21; i++) {        // a page and one more than a subscription brings
            long id = author("kast", "channelid=" + older + "&title=Kast" + i).getLong("kastid");
            if (i == 1) first = id;
        }
        LKApp.instance.session.sendAckRequest("<lkkast><mtype>14</mtype><deviceid>" + LKApp.instance.session.deviceId
                + "</deviceid><channelid>" + older + "</channelid><intro></intro></lkkast>", 14, "SUB" + older, true, "");
        long oldest = first;
        TestBackend.waitFor(() -> hasOlderKasts(older) && java.util.stream.LongStream.rangeClosed(oldest + 11, oldest + 20)
                .allMatch(id -> store.getKastIdByServerId(id) != 0));                              // all of the newest ten
        assertEquals(0, store.getKastIdByServerId(oldest + 10));

        HomeActivity inbox = open(HomeActivity.class, new Intent(LKApp.instance, HomeActivity.class)
                .putExtra("FragmentToPlace", "KastInbox").putExtra("channelID", store.getLocalChannelId(older))
                .putExtra("channelName", "Old").putExtra("channelServerID", older).putExtra("channelDesc", ""));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) inbox.findViewById(R.id.fki_kastinobxlist);
        View more = (View) inbox.findViewById(R.id.kib_lv_footer_pbar).getParent();
        for (long from : new long[]{oldest + 1, oldest}) {               // pulled twice from the same screen: a page, then the last
            list.setSelection(list.getCount() - 1);                      // scrolled to the end: the list's last row
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(more.isShown() && more.getHeight() > 0);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})      // a tap on the footer
                more.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, more.getWidth() / 2f, more.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.waitFor(() -> more.findViewById(R.id.kib_lv_footer_pbar).getVisibility() == View.GONE   // its answer taken
                    && java.util.stream.LongStream.rangeClosed(from, oldest + 10).allMatch(id -> store.getKastIdByServerId(id) != 0));
        }
        HomeActivity again = open(HomeActivity.class, inbox.getIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) again.findViewById(R.id.fki_kastinobxlist);
        String order = "";
        for (int i = 0; i < rows.getCount(); i++) {                      // each row, scrolled to and laid out
            rows.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = rows.getChildAt(i - rows.getFirstVisiblePosition());
            for (int k = 21; k >= 1; k--) if (row.getHeight() > 0 && findText(row, "Kast" + k)) { order += k + " "; break; }
        }
        assertEquals("21 20 19 18 17 16 15 14 13 12 11 10 9 8 7 6 5 4 3 2 1 ", order);   // newest first, the fetched ones below
    }

    @Test
    public void shareAKastAsTextUnlessTheAuthorForbidsIt() throws Exception {
        long closed = received("kast", "isshareable=0&title=Internal");
        KastActivity refused = open(KastActivity.class, pagerAt(store.getKastIdByServerId(closed)));
        refused.findViewById(R.id.a_kast_share_button).performClick();
        assertFalse(refused.findViewById(R.id.a_kast_sharesubmenu).isShown());
        assertEquals(LKApp.instance.getString(R.string.toast_kastnoshare), toast());

        long serverKast = received("kast", "isshareable=1&title=" + enc("Road closed") + "&description=" + enc("Until noon"));
        KastActivity reader = open(KastActivity.class, pagerAt(store.getKastIdByServerId(serverKast)));
        reader.findViewById(R.id.a_kast_share_button).performClick();
        reader.findViewById(R.id.a_kast_share_textbtn).performClick();

        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("ROAD CLOSED\n\nUntil noon", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    ThumbMediaPlayer player;

    /** An image kast of the author, downloaded from its reader page (its player kept); its local id. */
    long downloadedImage() throws Exception {
        long serverKast = author("kast?channelid=" + serverChannel + "&title=Photo&urltype=2&urlcontent=1&name=photo.png", PNG)
                .getLong("kastid");
        TestBackend.waitFor(() -> store.getKastIdByServerId(serverKast) != 0);
        long kast = store.getKastIdByServerId(serverKast);
        player = (ThumbMediaPlayer) open(KastActivity.class, pagerAt(kast)).findViewById(R.id.ThumbMedia);
        player.findViewById(R.id.actionButton).performClick();
        TestBackend.waitFor(() -> player.findViewById(R.id.playerImageView).hasOnClickListeners());   // shown as downloaded
        return kast;
    }

    @Test
    public void downloadAndViewKastImage() throws Exception {
        File file = new File(LKApp.instance.getFilesDir(), "LK/" + channel + "/" + mediaPath(downloadedImage()));
        assertTrue(file.getPath(), Arrays.equals(PNG, Files.readAllBytes(file.toPath())));
        assertFalse(player.findViewById(R.id.network_error_label).isShown());      // no warning: nothing failed
        player.findViewById(R.id.playerImageView).performClick();
        Intent viewer = shadowOf((Activity) player.getContext()).getNextStartedActivity();
        assertEquals(FullScreenImageAMainActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void galleryOfEveryChannelOpensSharesAndDeletesTheDownloadedImage() throws Exception {
        received("kast", "title=Clip&urltype=1&urlcontent=5&url=" + enc("https://youtu.be/abc"));   // YouTube: no image
        File file = new File(LKApp.instance.getFilesDir(), "LK/" + channel + "/" + mediaPath(downloadedImage()));
        HomeActivity home = open(HomeActivity.class, new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "SubscribedChannel"));
        shadowOf(home).clickMenuItem(R.id.m_ah_action_gallery);
        GalleryActivity gallery = open(GalleryActivity.class, ChannelJobsTest.started(home, GalleryActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView images = (RecyclerView) gallery.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.galleryList);
        assertEquals(1, images.getAdapter().getItemCount());
        View image = images.getChildAt(0).findViewById(R.id.playerImageView);
        image.performClick();
        assertEquals(FullScreenImageAMainActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());

        image.performLongClick();                                        // selected
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(0, images.getAdapter().getItemCount());
    }

    @Test
    public void downloadRulesSetOnTheSettingsScreenDecideAutoDownload() {
        SettingMediaDLActivity rules = open(SettingMediaDLActivity.class, new Intent(LKApp.instance, SettingMediaDLActivity.class));
        CheckBox wifiImages = (CheckBox) rules.findViewById(R.id.a_set_wifi_image);
        assertTrue(wifiImages.isChecked());
        wifiImages.performClick();
        ((CheckBox) rules.findViewById(R.id.a_set_md_audio)).performClick();
        assertFalse(store.isAutoDownloadAllowed(1, 1, 0));     // Wi-Fi, image
        assertTrue(store.isAutoDownloadAllowed(1, 3, 0));      // Wi-Fi, audio
        assertTrue(store.isAutoDownloadAllowed(2, 3, 0));      // mobile, audio
        assertFalse(store.isAutoDownloadAllowed(2, 1, 0));     // mobile, image
    }

    @Test
    public void answerAPollAndSeeTheResult() throws Exception {
        long serverKast = received("poll", "question=" + enc("Open on Sunday?") + "&option1=Yes&option2=No");
        KastActivity reader = open(KastActivity.class, pagerAt(store.getKastIdByServerId(serverKast)));
        reader.findViewById(R.id.f_poll_submit).performClick();       // nothing chosen: asked to choose, nothing sent
        assertEquals(LKApp.instance.getString(R.string.toast_pollselect), toast());
        assertEquals(0, backendKast(serverKast).getJSONObject("votes").length());

        RadioGroup options = (RadioGroup) reader.findViewById(R.id.f_poll_optionGroup);
        RadioButton no = null;
        for (int i = 0; i < options.getChildCount(); i++)
            if (options.getChildAt(i) instanceof RadioButton && ((RadioButton) options.getChildAt(i)).getText().toString().equals("No"))
                no = (RadioButton) options.getChildAt(i);
        no.setChecked(true);
        reader.findViewById(R.id.f_poll_submit).performClick();

        TestBackend.waitFor(() -> textShown(reader, "100%"));
        JSONObject votes = backendKast(serverKast).getJSONObject("votes");
        assertEquals(1, votes.length());
        assertEquals(no.getTag().toString().split("#")[1], String.valueOf(votes.getLong(votes.keys().next())));
    }

    @Test
    public void pollRowsShowTheirQuestionAndEachOpensItsOwnPage() throws Exception {
        long closed = store.getKastIdByServerId(received("poll", "question=" + enc("Open on Monday?")
                + "&option1=Yes&option2=No&endson=" + enc("2020-01-01 00:00:00")));
        received("poll", "question=" + enc("Open on Sunday?") + "&option1=Yes&option2=No");
        HomeActivity inbox = open(HomeActivity.class, new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "KastInbox")
                .putExtra("channelID", channel).putExtra("channelName", "News").putExtra("channelServerID", serverChannel)
                .putExtra("channelDesc", ""));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) inbox.findViewById(R.id.fki_kastinobxlist);
        int at = position(list, closed);
        assertTrue(findText(list.getChildAt(at), "Open on Monday?"));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})      // a tap on the row
            list.getChildAt(at).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        KastActivity reader = open(KastActivity.class, shadowOf(inbox).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        String shown = "";
        for (android.support.v4.app.Fragment f : reader.getSupportFragmentManager().getFragments())
            if (f.getUserVisibleHint()) shown += ((TextView) f.getView().findViewById(R.id.f_poll_Question)).getText();
        assertEquals("Open on Monday?", shown);
    }

    static final String FORM = "formname=Visit&formhtml=" + enc0("<html><body><form id='f'></form></body></html>")
            + "&viewhtml=" + enc0("<html><body>view</body></html>") + "&formfieldsxml=" + enc0("<fields><field id='q1'/></fields>");

    @Test
    public void fillInAndSubmitAFormKastThenFindItUnderSubmitted() throws Exception {
        long serverKast = received("form", FORM);
        long kast = store.getKastIdByServerId(serverKast);
        KastActivity reader = open(KastActivity.class, pagerAt(kast));
        TestBackend.waitFor(() -> page(reader) != null);             // its parts downloaded from the stand-in
        reader.findViewById(R.id.saveForm).performClick();          // the page validates, then answers:
        page(reader).submitFormToServer("<data><q1>yes</q1></data>");
        shadowOf(Looper.getMainLooper()).idle();

        TestBackend.waitFor(() -> formAnswers().length() > 0);
        JSONObject answer = formAnswers().getJSONObject(0);
        assertEquals(String.valueOf(serverKast), answer.getString("surveyid"));
        assertEquals("<data><q1>yes</q1></data>", URLDecoder.decode(answer.getString("fieldxmltemplate"), "UTF-8"));   // sent URL-encoded

        HomeActivity forms = open(HomeActivity.class, formsOf(channel, serverChannel));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ListView submitted = list(forms, ChannelSubmittedFragment.class);
        assertEquals(1, submitted.getCount());
        submitted.performItemClick(null, 0, 0);
        Intent again = shadowOf(forms).getNextStartedActivity();
        assertEquals("SubmittedForms", again.getStringExtra("requestFrom"));
        assertEquals(kast, again.getLongExtra("kastID", 0));
        assertEquals("(" + kast + ")", again.getStringExtra("idString"));
    }

    @Test
    public void startANewFormFromTheFormsChannel() throws Exception {
        long formsChannel = author("channel", "name=Forms" + System.nanoTime() + "&channeltype=3").getLong("channelid");
        long formId = author("form", "channelid=" + formsChannel + "&" + FORM).getLong("formid");    // before subscribing
        TestBackend.subscribeApp(store, formsChannel);
        TestBackend.waitFor(() -> !store.getFormsForChannel(formsChannel).isEmpty());

        HomeActivity home = open(HomeActivity.class, formsOf(store.getLocalChannelId(formsChannel), formsChannel));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ListView forms = list(home, FormListFragment.class);
        assertEquals(1, forms.getCount());
        assertTrue(findText(forms, "Visit"));                            // the form's name
        forms.performItemClick(null, 0, 0);
        Intent compose = shadowOf(home).getNextStartedActivity();
        assertEquals(NewKastContentActivity.class.getName(), compose.getComponent().getClassName());
        assertTrue(compose.getBooleanExtra("isFormTab", false));

        NewKastContentActivity form = open(NewKastContentActivity.class, compose);
        TestBackend.waitFor(() -> page(form) != null);
        form.findViewById(R.id.nk_send).performClick();
        page(form).submitFormToServer("<data><q1>no</q1></data>");
        TestBackend.waitFor(form::isFinishing);
        JSONObject answer = formAnswers().getJSONObject(0);
        assertEquals("<data><q1>no</q1></data>", answer.getString("data"));
        assertEquals(formId, store.getFormsForChannel(formsChannel).get(0).formId);

        TestBackend.waitFor(() -> store.getSubmittedForms(formsChannel).size() == 1);    // the server's receipt
        HomeActivity again = open(HomeActivity.class, formsOf(store.getLocalChannelId(formsChannel), formsChannel));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ListView submitted = list(again, ChannelSubmittedFragment.class);
        assertTrue(findText(submitted, "Visit"));
        submitted.performItemClick(null, 0, 0);
        KastActivity opened = open(KastActivity.class, shadowOf(again).getNextStartedActivity());
        TestBackend.waitFor(() -> page(opened) != null);                // the submitted form's page
    }

    @Test
    public void formKastTakesADocumentPickedInTheDocumentBrowser() throws Exception {
        KastActivity reader = open(KastActivity.class, pagerAt(store.getKastIdByServerId(received("form", FORM))));
        TestBackend.waitFor(() -> page(reader) != null);
        String url = pickDocument(reader, page(reader));
        assertEquals("javascript:setMediaFromGallery(4,'cv','" + url + "');", ChannelJobsTest.web(reader).getLastLoadedUrl());
    }

    @Test
    public void backRightAfterOpeningAFormsChannelLeavesTheAppRunning() throws Exception {
        long formsChannel = author("channel", "name=Forms" + System.nanoTime() + "&channeltype=3").getLong("channelid");
        TestBackend.subscribeApp(store, formsChannel);
        HomeActivity home = open(HomeActivity.class, formsOf(store.getLocalChannelId(formsChannel), formsChannel));
        home.onBackPressed();                                            // Back, within half a second
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof FormGalleryFragment);
    }

    @Test
    public void authorPostsAPollThatReachesTheChannel() throws Exception {
        Bundle param = new Bundle();
        param.putString("channelName", "News");
        param.putLong("serverChannelID", serverChannel);
        param.putLong("channelID", channel);
        param.putInt("kastType", 2);
        NewKastContentActivity compose = open(NewKastContentActivity.class,
                new Intent(LKApp.instance, NewKastContentActivity.class).putExtra("intentparam", param));
        type(compose, R.id.nk_title, "Lunch at noon?");
        type(compose, R.id.nk_option1, "Yes");
        type(compose, R.id.nk_option2, "No");
        compose.findViewById(R.id.nk_send).performClick();
        TestBackend.waitFor(compose::isFinishing);

        JSONArray kasts = TestBackend.post("/author/state", "").getJSONObject("Data").getJSONArray("kasts");
        JSONObject poll = kasts.getJSONObject(kasts.length() - 1);
        assertEquals("POLL_NEW", poll.getString("type"));
        TestBackend.waitFor(() -> store.getKastIdByServerId(poll.optLong("id")) != 0);
        Cursor c = store.getPollKast(store.getKastIdByServerId(poll.getLong("id")));
        assertEquals("Lunch at noon?", c.getString(c.getColumnIndexOrThrow("Question")));
        c.close();
    }

    boolean hasOlderKasts(long serverChannel) {
        Cursor c = store.getPagingState(store.getLocalChannelId(serverChannel));
        try {
            return c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("HasPreviousKasts")) == 1;
        } finally {
            c.close();
        }
    }

    /** The text of the app's last toast (its own toast layout). */
    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        return ((TextView) t.getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The form page's side of the bridge: the object the app hands the WebView as "MyHandler". */
    static JsBridge page(Activity a) {
        WebView web = find(a.getWindow().getDecorView(), WebView.class);
        return web == null ? null : (JsBridge) shadowOf(web).getJavascriptInterface("MyHandler");
    }

    /**
     * A PDF on the SD card, picked for the form page's document field "cv" in the app's document
     * browser and sent from its PDF editor; the address the stand-in keeps it under.
     */
    static String pickDocument(Activity form, JsBridge page) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] pdf = "%PDF-1.4 my cv".getBytes("UTF-8");
        Files.write(new File(Environment.getExternalStorageDirectory(), "cv.pdf").toPath(), pdf);
        page.getMediaFromGalery(4, "cv");                               // the field's button on the page
        Intent toBrowser = shadowOf(form).getNextStartedActivityForResult().intent;
        DocBrowserActivity browser = open(DocBrowserActivity.class, toBrowser);
        ListView docs = (ListView) browser.findViewById(R.id.a_file_list);
        TestBackend.waitFor(() -> docs.getAdapter() != null && docs.getCount() == 1);
        View row = ChannelJobsTest.shownRow(docs, 0);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})      // a tap on the document's row
            docs.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
        assertTrue(browser.isFinishing());
        shadowOf(form).receiveResult(toBrowser, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        ShadowActivity.IntentForResult toEditor = shadowOf(form).getNextStartedActivityForResult();
        assertTrue("no editor for the picked document", toEditor != null);
        PDFEditorActivity editor = open(PDFEditorActivity.class, toEditor.intent);
        editor.findViewById(R.id.pdf_editor_send).performClick();
        TestBackend.waitFor(editor::isFinishing);
        shadowOf(form).receiveResult(toEditor.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(editor).getResultIntent().getStringExtra("url");
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(url, url.endsWith(".pdf") && Arrays.equals(pdf, in.readAllBytes()));
        }
        return url;
    }

    static <V> V find(android.view.View v, Class<V> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                V found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Intent formsOf(long channel, long serverChannel) {
        return new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "FormGalleryFrag")
                .putExtra("channelID", channel).putExtra("channelName", "Forms").putExtra("channelServerID", serverChannel)
                .putExtra("channelDesc", "");
    }

    static ListView list(HomeActivity home, Class<?> tab) {
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f)) return (ListView) f.getView().findViewById(R.id.lv_form_list);
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /** The answers the stand-in keeps for its newest form. */
    static JSONArray formAnswers() {
        try {
            JSONArray forms = TestBackend.post("/author/state", "").getJSONObject("Data").getJSONArray("forms");
            return forms.getJSONObject(forms.length() - 1).getJSONArray("answers");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String enc0(String s) {
        try {
            return enc(s);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    String mediaPath(long kast) {
        Cursor c = store.getKast(kast);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("MediaPath")) : "";
        } finally {
            c.close();
        }
    }

    /** The pager as the channel inbox opens it on one kast. */
    Intent pagerAt(long kast) {
        return new Intent(LKApp.instance, KastActivity.class).putExtra("requestFrom", "Inbox")
                .putExtra("kastID", kast).putExtra("channelID", channel);
    }

    /** The row of the list that shows the kast (the subscription notice is a kast of the channel too). */
    static int position(ListView list, long kast) {
        for (int i = 0; i < list.getCount(); i++) if (list.getItemIdAtPosition(i) == kast) return i;
        throw new AssertionError("kast " + kast + " not listed");
    }

    static boolean textShown(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text);
    }

    static boolean findText(android.view.View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (findText(g.getChildAt(i), text)) return true;
        }
        return false;
    }
}
