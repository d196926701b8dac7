package com.telbeto.veritak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.utils.JsBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.telbeto.veritak.TestBackend.post;
import static com.telbeto.veritak.TestBackend.waitFor;

import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.TestPeer;

/**
 * The launcher registers the device with the backend stand-in, builds the step sequence and walks
 * a new user through the step screens; each one opens with its caller's extras and completes its
 * step (the profile form step G with a form stored locally). A wrong SMS code is refused with the
 * app's own message. A device the server made wait is let in by the author's approval and reaches Home; a
 * role's profile form, made by the author, is filled in at step G. The unread list, newest first by the
 * kasts' own time, opens the kast pager on its kasts and tells Home when one was read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class RegistrationFlowTest {

    static long roleId;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
        roleId = post("/author/role", "name=Member").getJSONObject("Data").getLong("roleid");
    }

    @After
    public void clearLaunchState() {
        // static, so they outlive the test's application
        LKApp.openedFromNotification = false;
        LKApp.notificationExtras = null;
        LKApp.deviceKey = null;
        TestBackend.disconnectApp();
        TestPeer.disconnectAll();
    }

    static String code(String kind) throws Exception {
        return post("/author/codes", "deviceid=" + LKApp.instance.session.deviceId).getJSONObject("Data").getString(kind);
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup();
    }

    static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    static String completed() {
        return new LocalDataStore(LKApp.instance).getCompletedRegStep();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks the spinner row that reads as the country named, as from its drop-down. */
    static void choose(Activity a, int id, String name) {
        Spinner spinner = (Spinner) a.findViewById(id);
        int row = 0;
        while (!((TextView) spinner.getAdapter().getDropDownView(row, null, spinner)).getText().toString().endsWith(name)) row++;
        spinner.setSelection(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Back on the launcher after a step screen closed: the route goes on. */
    static Intent resume(ActivityController<FirstActivity> launcher) {
        launcher.pause().stop().restart().start().resume();
        return next(launcher.get());
    }

    @Test
    public void launcherRegistersTakesTheNotificationAndOpensTheFirstStep() throws Exception {
        Intent tap = new Intent(Intent.ACTION_MAIN);
        tap.putExtra("msgtype", "KAST_CHAT");
        tap.putExtra("ctt", "5");
        tap.putExtra("cmdid", "c-17");
        FirstActivity launcher = open(FirstActivity.class, tap).get();

        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = next(launcher)) != null);

        assertEquals("ABCDFH", new LocalDataStore(LKApp.instance).getRegistrationSequence());
        assertEquals("A", completed());
        assertEquals(FirstScreenIntroHelp.class.getName(), started[0].getComponent().getClassName());
        assertTrue(LKApp.openedFromNotification);
        assertEquals(5, LKApp.notificationExtras.getInt("ctt"));
        assertEquals("c-17", LKApp.notificationExtras.getString("cmdid"));
    }

    @Test
    public void deepLinkLeavesTheChannelHandle() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse(LKApp.instance.getString(R.string.config_deeplinkurl) + "news"));
        open(FirstActivity.class, link);
        assertEquals("news", LKApp.deviceKey);
    }

    @Test
    public void newUserWalksThroughTheSteps() throws Exception {
        ActivityController<FirstActivity> launcher = open(FirstActivity.class, new Intent(Intent.ACTION_MAIN));
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = next(launcher.get())) != null);

        // B: the intro slides; the last "next" closes them.
        FirstScreenIntroHelp intro = open(FirstScreenIntroHelp.class, started[0]).get();
        for (int i = 0; i < 5 && !intro.isFinishing(); i++) click(intro, R.id.fsih_next);
        assertTrue(intro.isFinishing());
        assertEquals("B", completed());

        // C: no company fields, so FirstActivity verifies the number.
        Intent mobileStep = resume(launcher);
        assertEquals(FirstActivity.class.getName(), mobileStep.getComponent().getClassName());
        assertTrue(mobileStep.getBooleanExtra("FromPending", false));
        FirstActivity mobile = open(FirstActivity.class, mobileStep).get();
        type(mobile, R.id.a_set_name, "Ana Ruiz");
        type(mobile, R.id.a_set_fname, "Ana");
        type(mobile, R.id.a_set_lname, "Ruiz");
        type(mobile, R.id.a_set_mobnumber, "9876543210");
        choose(mobile, R.id.a_set_countrycode, " India");
        click(mobile, R.id.a_set_verifymobbutton);
        waitFor(() -> mobile.findViewById(R.id.a_set_smscodelayout).getVisibility() == View.VISIBLE);

        type(mobile, R.id.a_set_smscode, "12");
        click(mobile, R.id.a_set_sendcodetoserver);
        Toast refused = ShadowToast.getLatestToast();
        assertEquals(LKApp.instance.getString(R.string.toast_vcodenotmatch),
                ((TextView) refused.getView().findViewById(R.id.toast_msg)).getText().toString());
        assertFalse(mobile.isFinishing());
        assertEquals("B", completed());

        type(mobile, R.id.a_set_smscode, code("mobile"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(mobile::isFinishing);
        assertEquals("C", completed());

        // D: the e-mail address and its code.
        Intent emailStep = resume(launcher);
        assertEquals(EmailVerificationActivity.class.getName(), emailStep.getComponent().getClassName());
        EmailVerificationActivity email = open(EmailVerificationActivity.class, emailStep).get();
        type(email, R.id.user_name, "Ana Ruiz");
        type(email, R.id.user_fname, "Ana");
        type(email, R.id.user_lname, "Ruiz");
        type(email, R.id.user_email, "ana.ruiz+news@mail-box.example.org");
        click(email, R.id.submit_btn);
        waitFor(() -> email.findViewById(R.id.verify_container).getVisibility() == View.VISIBLE);
        type(email, R.id.cmf_code, code("email"));
        waitFor(email::isFinishing);
        assertEquals("D", completed());
        assertTrue(LKApp.instance.session.isEmailVerified);

        // F: the app role.
        Intent roleStep = resume(launcher);
        assertEquals(UserAppRoleChooserActivity.class.getName(), roleStep.getComponent().getClassName());
        assertEquals("Registration", roleStep.getStringExtra("requestFrom"));
        UserAppRoleChooserActivity chooser = open(UserAppRoleChooserActivity.class, roleStep).get();
        click(chooser, R.id.uarc_submit);
        waitFor(chooser::isFinishing);
        assertEquals("F", completed());
        assertEquals(roleId, LKApp.instance.session.userAppRole);

        // H: an author invites the number (mtype 32); the invited channels come first, then the featured
        // ones (none) and the channel gallery as the last step.
        long invitedId = post("/author/channel", "name=Harbour+Club&sar=0").getJSONObject("Data").getLong("channelid");
        new TestPeer(null).send("<lkkast><mtype>32</mtype><channelid>" + invitedId + "</channelid><fullname>Ana</fullname>"
                + "<countrycode></countrycode><mobilenumber>9876543210</mobilenumber></lkkast>");
        waitFor(() -> {
            try {
                return post("/author/state", "").getJSONObject("Data").getJSONArray("invites").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        Intent invitedStep = resume(launcher);
        assertEquals(IntroWhitelist.class.getName(), invitedStep.getComponent().getClassName());
        IntroWhitelist invited = open(IntroWhitelist.class, invitedStep).get();
        waitFor(() -> invited.findViewById(R.id.f_spc_chnlList) != null);
        ListView tiles = (ListView) invited.findViewById(R.id.f_spc_chnlList);
        View row = tiles.getAdapter().getView(0, null, tiles);
        assertEquals("Harbour Club", ((TextView) row.findViewById(R.id.sitc_channelName1)).getText().toString().trim());
        click(invited, R.id.a_iw_skip);
        IntroFeatured featured = open(IntroFeatured.class, next(invited)).get();
        waitFor(featured::isFinishing);
        Intent galleryStep = next(featured);
        assertEquals(SearchActivity.class.getName(), galleryStep.getComponent().getClassName());
        assertTrue(galleryStep.getBooleanExtra("isFromIntro", false));
        SearchActivity gallery = open(SearchActivity.class, galleryStep).get();       // its one tab, Invited
        waitFor(() -> gallery.findViewById(R.id.f_spc_chnlList) != null && ((ListView) gallery.findViewById(R.id.f_spc_chnlList)).getChildCount() > 0);
        View galleryRow = ((ListView) gallery.findViewById(R.id.f_spc_chnlList)).getChildAt(0);
        assertEquals("Harbour Club", ((TextView) galleryRow.findViewById(R.id.sitc_channelName1)).getText().toString().trim());
        assertTrue(galleryRow.getHeight() > 0);
    }

    /** A new registered device (no number, no invites) on the invited step (H); its channel search waits until the test lets it answer. */
    static ActivityController<IntroWhitelist> invitedStepSearching(PausedExecutorService search) {
        Settings.Secure.putString(LKApp.instance.getContentResolver(), Settings.Secure.ANDROID_ID, "t" + System.nanoTime());
        ActivityController<FirstActivity> launcher = open(FirstActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> next(launcher.get()) != null);
        ShadowPausedAsyncTask.overrideExecutor(search);
        return open(IntroWhitelist.class, new Intent(LKApp.instance, IntroWhitelist.class));
    }

    @Test
    public void skipWhileTheInvitedSearchRunsOpensTheNextStepOnce() {
        PausedExecutorService search = new PausedExecutorService();
        IntroWhitelist invited = invitedStepSearching(search).get();
        shadowOf(Looper.getMainLooper()).idle();
        View skip = invited.findViewById(R.id.a_iw_skip);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})      // a tap on skip
            skip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, skip.getWidth() / 2f, skip.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IntroFeatured.class.getName(), next(invited).getComponent().getClassName());
        search.runAll();                                                                   // it answers: no invited channels
        waitFor(() -> invited.findViewById(R.id.a_iw_progressspecial).getVisibility() == View.GONE);
        assertNull(next(invited));
    }

    @Test
    public void invitedStepLeftWhileSearchingSearchesAgainOnReturn() {
        PausedExecutorService search = new PausedExecutorService();
        ActivityController<IntroWhitelist> invited = invitedStepSearching(search);
        invited.pause().stop().saveInstanceState(new Bundle());                            // the user leaves the app
        invited.restart().start().resume();                                                // and comes back to it
        search.runAll();                                                                   // no invited channels
        waitFor(invited.get()::isFinishing);
        assertEquals(IntroFeatured.class.getName(), next(invited.get()).getComponent().getClassName());
    }

    @Test
    public void mobileStepWithNoCountryChosenAsksForOne() throws Exception {
        ActivityController<FirstActivity> launcher = open(FirstActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> next(launcher.get()) != null);
        FirstActivity mobile = open(FirstActivity.class, new Intent().putExtra("FromPending", true)).get();
        type(mobile, R.id.a_set_name, "Ana Ruiz");
        type(mobile, R.id.a_set_fname, "Ana");
        type(mobile, R.id.a_set_lname, "Ruiz");
        type(mobile, R.id.a_set_mobnumber, "9876543210");
        click(mobile, R.id.a_set_verifymobbutton);
        assertEquals(LKApp.instance.getString(R.string.toast_selectccode),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString());
        assertEquals(View.GONE, mobile.findViewById(R.id.a_set_smscodelayout).getVisibility());
    }

    @Test
    public void waitingDeviceIsApprovedAndReachesHome() throws Exception {
        LocalDataStore store = new LocalDataStore(LKApp.instance);
        TestBackend.connectApp(store);
        post("/author/device", "deviceid=" + LKApp.instance.session.deviceId + "&status=3");
        waitFor(() -> statusOf(store) == 3);

        Intent pending = next(open(FirstActivity.class, new Intent(Intent.ACTION_MAIN)).get());
        assertEquals(PendingActivity.class.getName(), pending.getComponent().getClassName());
        PendingActivity waiting = open(PendingActivity.class, pending).get();
        post("/author/device", "deviceid=" + LKApp.instance.session.deviceId + "&status=1");
        waitFor(waiting::isFinishing);

        Intent home = next(open(FirstActivity.class, new Intent(Intent.ACTION_MAIN)).get());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    static int statusOf(LocalDataStore store) {
        Cursor c = store.getSettingsCursor();
        c.moveToFirst();
        int status = c.getInt(c.getColumnIndexOrThrow("DeviceRegistrationStatus"));
        c.close();
        return status;
    }

    @Test
    public void rolesProfileFormIsFilledInAtStepGAndEditedInSettings() throws Exception {
        long channel = post("/author/channel", "name=Staff").getJSONObject("Data").getLong("channelid");
        long formId = post("/author/form", "channelid=" + channel + "&formname=About+you&formhtml="
                + "%3Cinput+name%3D%22jobtitle%22%3E%3Cinput+name%3D%22team%22%3E").getJSONObject("Data").getLong("formid");
        post("/author/role", "roleid=" + roleId + "&formid=" + formId);
        try {
            LocalDataStore store = new LocalDataStore(LKApp.instance);
            ActivityController<FirstActivity> launcher = open(FirstActivity.class, new Intent(Intent.ACTION_MAIN));
            waitFor(() -> next(launcher.get()) != null);
            assertEquals("ABCDFGH", store.getRegistrationSequence());
            store.setCompletedRegStep("D");
            UserAppRoleChooserActivity chooser = open(UserAppRoleChooserActivity.class, resume(launcher)).get();
            click(chooser, R.id.uarc_submit);
            waitFor(chooser::isFinishing);

            // G: the form the registration answer named, with its parts from the stand-in, before any XMPP session
            JsBridge page = formPage(open(ProfileActivity.class, resume(launcher)).get(), "name=\"team\"");
            page.submitFormToServer("<about><jobtitle>Nurse</jobtitle><team>Ward 3</team></about>");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("G", completed());
            IntroWhitelist invited = open(IntroWhitelist.class, resume(launcher)).get();
            waitFor(invited::isFinishing);
            IntroFeatured featured = open(IntroFeatured.class, next(invited)).get();
            waitFor(featured::isFinishing);
            open(SearchActivity.class, next(featured)).get().finish();
            assertEquals(HomeActivity.class.getName(), resume(launcher).getComponent().getClassName());
            Robolectric.buildService(LimeKastService.class).create().startCommand(0, 1);   // Home starts it

            // Settings > Profile: the same form; the page asks for the stored answers (option 6) and a changed one is kept
            ProfileActivity settings = open(ProfileActivity.class, new Intent().putExtra("FROM", "Settings")).get();
            page = formPage(settings, "name=\"team\"");
            page.getAndroidUserProfileData("fill", "profile", 6);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf((WebView) settings.findViewById(R.id.webView)).getLastLoadedUrl()
                    .startsWith("javascript:sendUserProfileDataToForm('%3Cabout%3E%3Cjobtitle%3ENurse%3C"));
            page.submitFormToServer("<about><jobtitle>Nurse</jobtitle><team>Ward 4</team></about>");
            shadowOf(Looper.getMainLooper()).idle();
            LKApp.instance.session.contact.load(store.getProfileCursor());
            assertEquals("<about><jobtitle>Nurse</jobtitle><team>Ward 4</team></about>", LKApp.instance.session.contact.formData);
        } finally {
            post("/author/role", "roleid=" + roleId + "&formid=0");
        }
        waitFor(() -> LKApp.instance.session.contact.formId == 0);   // the role's form taken away
    }

    /** The form page of a profile screen once its HTML was loaded into it; the bridge it was given. */
    static JsBridge formPage(ProfileActivity screen, String html) {
        WebView page = (WebView) screen.findViewById(R.id.webView);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(html));
        assertEquals(View.VISIBLE, page.getVisibility());
        return (JsBridge) shadowOf(page).getJavascriptInterface("MyHandler");
    }

    @Test
    public void unreadListOpensThePagerOnItsKastsAndReportsARead() {
        LocalDataStore store = new LocalDataStore(LKApp.instance);
        Bundle channel = new Bundle();
        channel.putLong("serverChannelID", 600);
        channel.putString("channelName", "News");
        store.insertChannel(channel, false);
        Bundle kast = new Bundle();
        kast.putString("msgtype", "KAST");
        kast.putLong("serverchannelid", 600);
        kast.putLong("serverkastid", 7001);
        kast.putString("title", "Hello");
        kast.putString("createdon", "2024-05-02 08:00:00");
        store.saveKast(kast);
        long kastId = store.getKastIdByServerId(7001);
        kast.putLong("serverkastid", 7000);                        // arrives after it, written before it
        kast.putString("title", "Earlier");
        kast.putString("createdon", "2024-05-01 08:00:00");
        store.saveKast(kast);

        UnreadActivity unread = open(UnreadActivity.class,
                new Intent(LKApp.instance, UnreadActivity.class).putExtra("requestFrom", "Home")).get();
        ListView list = (ListView) unread.findViewById(R.id.au_list);
        assertEquals(2, list.getCount());
        assertTrue(KastJobsTest.findText(ChannelJobsTest.shownRow(list, 0), "Hello"));   // by their own time, newest first
        assertTrue(KastJobsTest.findText(ChannelJobsTest.shownRow(list, 1), "Earlier"));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));

        ShadowActivity.IntentForResult pager = shadowOf(unread).getNextStartedActivityForResult();
        assertEquals(KastActivity.class.getName(), pager.intent.getComponent().getClassName());
        assertEquals("Unread", pager.intent.getStringExtra("requestFrom"));
        assertEquals(kastId, pager.intent.getLongExtra("kastID", 0));
        assertEquals(kastId + "," + store.getKastIdByServerId(7000), pager.intent.getStringExtra("unreadIDString"));

        shadowOf(unread).receiveResult(pager.intent, 3, new Intent().putExtra("isRead", 1));
        unread.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(unread).getResultCode());
        assertEquals(1, shadowOf(unread).getResultIntent().getIntExtra("isRead", 0));
    }
}
