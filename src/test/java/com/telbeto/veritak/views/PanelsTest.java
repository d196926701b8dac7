package com.telbeto.veritak.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.activities.BookmarkActivity;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.KastActivity;
import com.telbeto.veritak.activities.SearchActivity;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.Selection;
import com.telbeto.veritak.models.Triad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The home list, bookmark list, search tabs, kast page panels and media progress, each through the
 * screen or view of the app that uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class PanelsTest {

    private LocalDataStore store;

    @Before
    public void setUp() throws Exception {
        TestBackend.newProcess();
        store = new LocalDataStore(LKApp.instance);
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        c.get().setTheme(R.style.AppTheme);
        T a = c.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private long channel(long serverId, int type, int authorType) {
        Bundle b = new Bundle();
        b.putLong("serverChannelID", serverId);
        b.putString("channelName", "Chan" + serverId);
        b.putString("channelHandle", "c" + serverId);
        b.putInt("ChannelType", type);
        b.putInt("authorType", authorType);
        return store.insertChannel(b, false);
    }

    // a registered device, so the home screen asks for no registration
    private void registeredDevice() {
        ContentValues device = new ContentValues();
        device.put("ServerDeviceID", "17");
        store.getWritableDatabase().insert("LK_Settings", null, device);
    }

    @Test
    public void homeListShowsSubscribedChannelsAndChatGroups() {
        registeredDevice();
        long channelId = channel(700, 0, 0);
        Bundle chat = new Bundle();
        chat.putString("ctid", "t701");
        chat.putString("cmfn", "Ann");
        chat.putString("cmfp", "+911234567890");
        chat.putInt("cmrtp", 2);
        assertTrue(store.saveOneToOneRequestStatus(chat));

        HomeActivity home = open(HomeActivity.class,
                new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "Home"));
        ListView list = (ListView) home.findViewById(R.id.fsc_subchnlList);
        assertEquals(2, list.getAdapter().getCount());

        View channelRow = list.getAdapter().getView(0, null, list);
        assertEquals("Chan700", ((TextView) channelRow.findViewById(R.id.title)).getText().toString());
        assertEquals(channelId, list.getAdapter().getItemId(0));
        assertTrue(((Selection) list.getAdapter().getItem(1)).isGroup);
        View groupRow = list.getAdapter().getView(1, null, list);
        assertEquals("Ann", ((TextView) groupRow.findViewById(R.id.cp_kasttitle)).getText().toString());
    }

    @Test
    public void channelGridPutsATypeHeaderOverEachGroupOfChannels() {
        registeredDevice();
        channel(740, 1, 0);
        channel(741, 4, 0);
        ServerConfig.appTheme = 4;
        ServerConfig.groupBy = 2;
        try {
            HomeActivity home = open(HomeActivity.class,
                    new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "Home"));
            RecyclerView grid = (RecyclerView) home.findViewById(R.id.list);
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 1600);

            assertEquals(4, grid.getChildCount());
            assertEquals("BROADCAST", ((TextView) grid.getChildAt(0).findViewById(R.id.section_text)).getText().toString());
            assertEquals("Chan740", ((TextView) grid.getChildAt(1).findViewById(R.id.title)).getText().toString());
            assertEquals("GROUP CHAT", ((TextView) grid.getChildAt(2).findViewById(R.id.section_text)).getText().toString());
            assertEquals("Chan741", ((TextView) grid.getChildAt(3).findViewById(R.id.title)).getText().toString());
        } finally {
            ServerConfig.appTheme = 0;
            ServerConfig.groupBy = 0;
        }
    }

    @Test
    public void bookmarkListShowsBookmarksAndRemovesTheSelectedOne() {
        channel(710, 1, 0);
        long first = TestBackend.kast(store, 710, 9710, "First", null);
        long second = TestBackend.kast(store, 710, 9711, "Second", null);
        store.setBookmark(first, 1, 0);
        store.setBookmark(second, 1, 0);

        BookmarkActivity bookmarks = open(BookmarkActivity.class, new Intent(LKApp.instance, BookmarkActivity.class));
        ListView list = (ListView) bookmarks.findViewById(R.id.a_bm_bmlist);
        assertEquals(2, list.getAdapter().getCount());

        bookmarks.findViewById(R.id.a_bm_delicon).performClick();
        int pos = list.getAdapter().getItemId(0) == first ? 0 : 1;
        View row = list.getAdapter().getView(pos, null, list);
        CheckBox box = (CheckBox) row.findViewById(R.id.ki_is_marked_del);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setChecked(true);
        bookmarks.findViewById(R.id.a_bm_del_button).performClick();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(second, list.getAdapter().getItemId(0));
        assertEquals(1, store.getBookmarks().getCount());
    }

    @Test
    public void searchTabsShowThePagerTitlesAndSelectTheirPage() {
        SearchActivity search = open(SearchActivity.class, new Intent(LKApp.instance, SearchActivity.class));
        ArrayList<Triad> none = new ArrayList<Triad>();
        search.onGroupsLoaded(none, none, none, none, none);
        shadowOf(Looper.getMainLooper()).idle();

        SlidingTabLayout tabs = (SlidingTabLayout) search.findViewById(R.id.asc_sliding_tabs);
        android.view.ViewGroup strip = (android.view.ViewGroup) tabs.getChildAt(0);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) search.findViewById(R.id.asc_otherspchannelpager);
        assertEquals(pager.getAdapter().getCount(), strip.getChildCount());
        View tab = strip.getChildAt(0);
        assertEquals("Invited", ((TextView) tab.findViewById(R.id.st_title)).getText().toString());

        tab.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(tab.isSelected());
    }

    @Test
    public void kastPageShowsItsFooterAndForAnAuthorTheApprovalBar() {
        channel(720, 1, 1);
        Bundle extra = new Bundle();
        extra.putString("kastedby", "Editor");
        extra.putInt("status", 1);
        long kastId = TestBackend.kast(store, 720, 9720, "Pending news", extra);
        store.setBookmark(kastId, 1, 0);

        KastActivity page = open(KastActivity.class, new Intent(LKApp.instance, KastActivity.class)
                .putExtra("kastID", kastId).putExtra("channelID", 0).putExtra("requestFrom", "Bookmark"));

        View footer = page.findViewById(R.id.kast_footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(LKApp.instance.getString(R.string.footer_kastedby, "Editor"),
                ((TextView) page.findViewById(R.id.kf_kastedby)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.kf_statistics).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.kast_approval_bar).getVisibility());
    }

    @Test
    public void imagePlayerShowsTheDownloadProgressOfItsFile() throws Exception {
        long channelId = channel(730, 1, 0);
        long kastId = TestBackend.kast(store, 730, 9730, "Photo", null);
        store.setMediaDownloading(kastId, 1);
        File dir = new File(LKApp.instance.getFilesDir(), "LK/" + channelId);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, kastId + "temp.png"));
        out.write(new byte[512]);
        out.close();

        View itemView = LayoutInflater.from(LKApp.instance).inflate(R.layout.image_player_view, null);
        MediaItemView player = new MediaItemView(LKApp.instance, itemView, 0, 1, "http://127.0.0.1/p.png",
                channelId, kastId, "", 0, 2048);
        player.startDownload();
        shadowOf(Looper.getMainLooper()).idle();

        LKDonutProgress ring = (LKDonutProgress) itemView.findViewById(R.id.ip_donut_progress);
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(25, ring.getProgress());
    }
}
