/*
 * The unread kasts (Home menu, request 1111, and a tapped notification). A tap opens the kast
 * pager in its "Unread" mode over the listed kasts; the list is reloaded when it returns. The
 * screen always closes with RESULT_OK and "isRead" = 1 once any kast was read, which Home reads.
 */
package com.telbeto.veritak.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.LocalDataStore;

public class UnreadActivity extends ReceiverBaseActivity {
    ListView list;
    SimpleCursorAdapter adapter;
    int isRead = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unread);

        list = (ListView) findViewById(R.id.au_list);
        list.setEmptyView(findViewById(R.id.au_empty));
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"Title", "ChannelName"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent kast = new Intent(UnreadActivity.this, KastActivity.class);
                kast.putExtra("requestFrom", "Unread");
                kast.putExtra("kastID", id);
                kast.putExtra("unreadIDString", listedIds());
                startActivityForResult(kast, 3);
            }
        });
        loadList();
    }

    void loadList() {
        Cursor old = adapter.swapCursor(new LocalDataStore(this).getUnreadKasts());
        if (old != null)
            old.close();
    }

    /** The ids of the listed kasts, comma separated, for the pager's getUnreadKasts(filter). */
    String listedIds() {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (ids.length() > 0) ids.append(',');
            ids.append(adapter.getItemId(i));
        }
        return ids.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            if (data != null && data.getIntExtra("isRead", 0) != 0)
                isRead = 1;
            loadList();
        }
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("isRead", isRead);
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Cursor old = adapter.swapCursor(null);
        if (old != null)
            old.close();
        super.onDestroy();
    }
}
