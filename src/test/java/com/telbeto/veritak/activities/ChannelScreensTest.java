package com.telbeto.veritak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.fragments.FullScreenImageFragment;
import com.telbeto.veritak.models.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * The channel, chat and media screens open from their callers' intents and do their job through
 * the app's own store, queue and upload code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class ChannelScreensTest {

    private LocalDataStore store;

    @Before
    public void setUp() throws Exception {
        TestBackend.newProcess();
        store = new LocalDataStore(LKApp.instance);
        // a registered device: the settings row registration stores, loaded into the session
        ContentValues v = new ContentValues();
        v.put("DeviceID", "dev1");
        v.put("ServerDeviceID", "17");
        v.put("MobileNo", "15550001");
        v.put("AppUserName", "Me");
        v.put("WebUserID", "web");
        v.put("WebPwd", "pwd");
        v.put("ProfilePhotoMPath", "");
        v.put("ProfilePhotoURL", "");
        store.getWritableDatabase().insert("LK_Settings", null, v);
        LKApp.instance.session.loadSettingsFromDb();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        c.get().setTheme(R.style.AppTheme);
        return c.setup().get();
    }

    private Intent intent(Class<?> cls) {
        return new Intent(LKApp.instance, cls);
    }

    private long channel(long serverId, int type) {
        Bundle b = new Bundle();
        b.putLong("serverChannelID", serverId);
        b.putString("channelName", "Chan" + serverId);
        b.putString("channelHandle", "c" + serverId);
        b.putInt("ChannelType", type);
        return store.insertChannel(b, false);
    }

    /** A loopback HTTP server answering every POST with the given JSON; the request body goes to received. */
    private HttpServer serve(String json, StringBuilder received) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received.append(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] body = json.getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        return server;
    }

    private void awaitFinish(Activity a) throws InterruptedException {
        TestBackend.waitFor(a::isFinishing);
    }

    @Test
    public void chatThreadShowsStoredMessagesAndQueuesATypedOne() {
        long channelId = channel(300, 4);
        long thread = store.createChatThread(0, channelId, "", 4);
        store.insertChatMessage(thread, "earlier", 0, 2, 0, "u1", 0, "", "");

        Intent i = intent(KastChatActivity.class);
        i.putExtra("pthreadid", thread);            // the channel's one thread (long)
        i.putExtra("kastid", 0);                    // int 0 as the channel dispatch puts it
        i.putExtra("title", "Chan300");
        i.putExtra("channelid", channelId);
        i.putExtra("titlesub", "@c300");
        i.putExtra("threadtype", 4);
        KastChatActivity chat = open(KastChatActivity.class, i);
        assertEquals(1, chat.adapter.getCount());

        ((EditText) chat.findViewById(R.id.a_kastchat_msgtext)).setText("hi there");
        chat.findViewById(R.id.a_kastchat_send).performClick();

        assertEquals(2, chat.adapter.getCount());
        assertEquals("hi there", chat.messages.get(1).text);
        Cursor q = store.getReadableDatabase().rawQuery(
                "SELECT Content FROM LK_PendingMessage WHERE AckType = 25", null);
        assertTrue(q.moveToFirst());
        String xml = q.getString(0);
        q.close();
        assertTrue(xml, xml.contains("<mtype>25</mtype>") && xml.contains("<cmc>hi+there</cmc>")
                && xml.contains("<channelid>300</channelid>"));

        store.insertChatMessage(thread, "arrived", 0, 2, 0, "u9", 0, "", "");
        LKApp.instance.sendBroadcast(new Intent("KAST.CHAT.NEWMSG").putExtra("ctid", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, chat.adapter.getCount());
    }

    @Test
    public void chatMediaGoesThroughTheChatEditorAndANewThreadIsAdopted() {
        long channelId = channel(305, 3);
        Intent i = intent(KastChatActivity.class);
        i.putExtra("pthreadid", 0);
        i.putExtra("kastid", 0);
        i.putExtra("channelid", channelId);
        i.putExtra("threadtype", 3);
        KastChatActivity chat = open(KastChatActivity.class, i);
        assertEquals(0, chat.adapter.getCount());

        chat.openEditor(ChatImageEditorActivity.class, "/sdcard/p.png");
        Intent editor = shadowOf(chat).getNextStartedActivity();
        assertEquals("/sdcard/p.png", editor.getStringExtra("selectedmedia"));
        assertEquals(305, editor.getLongExtra("serverchannelid", 0));
        assertEquals(channelId, editor.getLongExtra("channelID", 0));

        // the editor created the thread and stored the message, then returns code 5
        long thread = store.createChatThread(0, channelId, "", 3);
        store.insertChatMessage(thread, "", 1, 2, 0, "u5", 0, "p.png", "");
        shadowOf(chat).receiveResult(editor, 5, new Intent().putExtra("pthreadid", thread));
        assertEquals(1, chat.adapter.getCount());
    }

    @Test
    public void threadPickerListsTheChannelThreadsAndOpensOne() {
        long channelId = channel(310, 4);
        store.insertChatMessage(store.createChatThread(0, channelId, "", 3), "a", 0, 2, 0, "u2", 0, "", "");
        store.insertChatMessage(store.createChatThread(0, channelId, "", 4), "b", 0, 2, 0, "u3", 0, "", "");

        Intent i = intent(ChatThreadList.class);
        i.putExtra("kastid", 0);
        i.putExtra("title", "Chan310");
        i.putExtra("channelid", channelId);
        ChatThreadList list = open(ChatThreadList.class, i);
        ListView lv = (ListView) list.findViewById(R.id.a_chatthreads_list);
        assertEquals(2, lv.getAdapter().getCount());

        lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(KastChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(lv.getAdapter().getItemId(0), next.getLongExtra("pthreadid", 0));
    }

    @Test
    public void galleryListsTheStoredImagesOfTheChannel() throws Exception {
        long channelId = channel(340, 1);
        Bundle media = new Bundle();
        media.putString("url", "http://127.0.0.1/m1.png");
        media.putInt("urltype", 2);
        media.putInt("urlcontent", 1);
        long kastId = TestBackend.kast(store, 340, 9340, "Photo", media);
        File dir = new File(LKApp.instance.getFilesDir(), "LK/" + channelId);
        dir.mkdirs();
        new FileOutputStream(new File(dir, kastId + ".png")).close();
        store.setKastMediaPath(kastId + ".png", kastId, 0);

        Intent i = intent(GalleryActivity.class);
        i.putExtra("Channel_ID", Long.valueOf(channelId));
        GalleryActivity gallery = open(GalleryActivity.class, i);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.a_gallery_pager);
        assertEquals(4, pager.getAdapter().getCount());
        android.support.v7.widget.RecyclerView images = (android.support.v7.widget.RecyclerView)
                gallery.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.galleryList);
        assertEquals(1, images.getAdapter().getItemCount());
    }

    @Test
    public void imageEditorUploadsAndReturnsTheUrl() throws Exception {
        HttpServer server = serve("{\"StatusValue\":1,\"Data\":\"http://127.0.0.1/f/1.png\"}", new StringBuilder());
        try {
            LKApp.instance.session.chatMediaUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            File img = new File(LKApp.instance.getFilesDir(), "pick.png");
            try (FileOutputStream out = new FileOutputStream(img)) { out.write(new byte[]{1, 2, 3}); }

            Intent i = intent(ImageEditorActivity.class);
            i.putExtra("selectedmedia", img.getPath());
            i.putExtra("formId", 5L);
            i.putExtra("channelId", 340L);
            i.putExtra("uploadtype", 3);
            i.putExtra("deviceId", "dev1");
            ImageEditorActivity editor = open(ImageEditorActivity.class, i);
            editor.findViewById(R.id.image_editor_send).performClick();
            awaitFinish(editor);
            assertTrue(editor.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
            assertEquals("http://127.0.0.1/f/1.png", shadowOf(editor).getResultIntent().getStringExtra("url"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void newKastIsComposedAndPostedToTheChannel() throws Exception {
        StringBuilder posted = new StringBuilder();
        HttpServer server = serve("{\"StatusValue\":1}", posted);
        try {
            LKApp.instance.session.urlNewKast = "http://127.0.0.1:" + server.getAddress().getPort() + "/kast";
            Bundle b = new Bundle();
            b.putString("channelName", "Chan350");
            b.putLong("serverChannelID", 350);
            b.putLong("channelID", channel(350, 1));
            b.putInt("kastType", 1);
            Intent i = intent(NewKastContentActivity.class);
            i.putExtra("intentparam", b);
            NewKastContentActivity compose = open(NewKastContentActivity.class, i);
            ((EditText) compose.findViewById(R.id.nk_title)).setText("Road closed");
            ((EditText) compose.findViewById(R.id.nk_content)).setText("Main street until noon");
            compose.findViewById(R.id.nk_send).performClick();
            awaitFinish(compose);
            assertTrue(compose.isFinishing());
            String body = posted.toString();
            assertTrue(body, body.contains("msgTitle=Road+closed") && body.contains("channelid=350")
                    && body.contains("deviceid=dev1"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fullScreenImagesOpenOnTheGivenItem() {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (String name : new String[]{"first", "second"}) {
            MediaItem m = new MediaItem();
            m.localPath = new File(LKApp.instance.getFilesDir(), name + ".png").getPath();
            m.url = name;
            m.fileName = name + ".png";
            m.urlPath = 1;
            items.add(m);
        }
        Intent i = intent(FullScreenImageAMainActivity.class);
        i.putExtra("mediaData", items);
        i.putExtra("mediaDataPosition", 1);
        i.putExtra("mediaFromGallery", true);
        FullScreenImageAMainActivity viewer = open(FullScreenImageAMainActivity.class, i);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.a_fullscreen_pager);
        assertEquals(1, pager.getCurrentItem());
        boolean shown = false;
        for (android.support.v4.app.Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            if (f instanceof FullScreenImageFragment && f.getUserVisibleHint()) {
                shown = "second".equals(((TextView) f.getView().findViewById(R.id.titile)).getText().toString());
            }
        }
        assertTrue(shown);
    }

    @Test
    public void fullScreenVideoPlaysTheGalleryItemFile() {
        MediaItem m = new MediaItem();
        m.localPath = new File(LKApp.instance.getFilesDir(), "clip.mp4").getPath();
        m.urlPath = 2;
        Intent i = intent(FullScreenVideoActivity.class);
        i.putExtra("mediaData", m);
        FullScreenVideoActivity player = open(FullScreenVideoActivity.class, i);
        assertNotNull(player.playerView);
        assertEquals(View.VISIBLE, player.findViewById(R.id.vp_videoview).getVisibility());
        assertEquals(m.localPath, player.playParams().getString("filepathname"));
    }
}
