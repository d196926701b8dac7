package com.telbeto.veritak.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LocalDataStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Folder browser of a cabinet (ChannelType 6) channel: the folders under the open folder (top
 * level = parent 0), then the kasts filed in it; a kast opens in KastActivity "CABINET" mode,
 * which pages over the same folder. Reloads on the cabinet broadcasts of its channel.
 */
public class CabinetListActivity extends ReceiverBaseActivity {

    /** Extra under which KastActivity reads the JSON filter in "CABINET" mode. */
    public static final String jsonDataKey = "cabinetjson";
    /** Key of the folder name inside that JSON (KastPagerAdapter). */
    public static final String folderKey = "foldername";

    long channelId;
    long serverChannelId;
    String title;
    String channelHandle;

    /** Open folders from the top: ids and names; empty = top level. */
    ArrayList<Long> folderIds = new ArrayList<Long>();
    ArrayList<String> folderNames = new ArrayList<String>();

    /** Rows of the list: a folder (id, name) or a kast (local id). */
    ArrayList<long[]> rows = new ArrayList<long[]>();
    ArrayList<String> labels = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    ListView list;

    BroadcastReceiver cabinetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("serverchannelid", 0) == serverChannelId) {
                loadFolder();
            }
        }
    };

    long currentFolderId() {
        return folderIds.isEmpty() ? 0 : folderIds.get(folderIds.size() - 1);
    }

    String currentFolderName() {
        return folderNames.isEmpty() ? "" : folderNames.get(folderNames.size() - 1);
    }

    void loadFolder() {
        LocalDataStore db = new LocalDataStore(this);
        rows.clear();
        labels.clear();
        Cursor f = db.getCabinetFolders(serverChannelId, currentFolderId());
        while (f.moveToNext()) {
            rows.add(new long[]{1, f.getLong(f.getColumnIndex("FolderID"))});
            labels.add(f.getString(f.getColumnIndex("FolderName")));
        }
        f.close();
        boolean top = folderIds.isEmpty();
        Cursor k = db.getCabinetKasts(serverChannelId, currentFolderName());
        while (k.moveToNext()) {
            // With no folder name the query returns every kast of the cabinet; the top level
            // shows only those filed in no folder.
            if (top && (k.getLong(k.getColumnIndex("FolderID")) != 0
                    || !"".equals(nullToEmpty(k.getString(k.getColumnIndex("FolderName")))))) {
                continue;
            }
            rows.add(new long[]{0, k.getLong(k.getColumnIndex("_id"))});
            labels.add(nullToEmpty(k.getString(k.getColumnIndex("Title"))));
        }
        k.close();
        adapter.notifyDataSetChanged();
        getSupportActionBar().setTitle(top ? title : currentFolderName());
    }

    static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    void openRow(int position) {
        long[] row = rows.get(position);
        if (row[0] == 1) {
            folderIds.add(row[1]);
            folderNames.add(labels.get(position));
            loadFolder();
            return;
        }
        JSONObject filter = new JSONObject();
        try {
            filter.put(folderKey, currentFolderName());
        } catch (JSONException e) {
        }
        Intent intent = new Intent(this, KastActivity.class);
        intent.putExtra("requestFrom", "CABINET");
        intent.putExtra("kastID", row[1]);
        intent.putExtra("serverchannelID", serverChannelId);
        intent.putExtra(jsonDataKey, filter.toString());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabinet_list);

        Intent intent = getIntent();
        channelId = intent.getLongExtra("channelid", 0);
        title = nullToEmpty(intent.getStringExtra("title"));
        channelHandle = intent.getStringExtra("channelHandle");
        serverChannelId = new LocalDataStore(this).getServerChannelId(channelId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.a_cabinet_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);

        list = (ListView) findViewById(R.id.a_cabinet_list);
        list.setEmptyView(findViewById(R.id.a_cabinet_empty));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openRow(position);
            }
        });

        IntentFilter filter = new IntentFilter("CHANNEL.DATA.CABINET");
        filter.addAction("CHANNEL.DATA.CABINET.SYNC");
        registerReceiver(cabinetReceiver, filter);
        loadFolder();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null && data.getBooleanExtra("isKastDeleted", false)) {
            loadFolder();
        }
    }

    /** Back leaves the open folder first. */
    @Override
    public void onBackPressed() {
        if (!folderIds.isEmpty()) {
            folderIds.remove(folderIds.size() - 1);
            folderNames.remove(folderNames.size() - 1);
            loadFolder();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(cabinetReceiver);
        super.onDestroy();
    }
}
