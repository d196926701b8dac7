package com.telbeto.veritak.activities;

import android.os.Bundle;

import com.telbeto.veritak.models.MediaItem;

/**
 * Full-window player for one gallery video: the "mediaData" MediaItem its callers put, played
 * from its local file from the start.
 */
public class FullScreenVideoActivity extends VideoFullWindowActivity {

    @Override
    Bundle playParams() {
        MediaItem item = (MediaItem) getIntent().getSerializableExtra("mediaData");
        Bundle params = new Bundle();
        params.putInt("isotherapp", 1);
        params.putString("filepathname", item == null ? "" : item.localPath);
        params.putInt("seekto", 0);
        params.putInt("isplaying", 1);
        return params;
    }
}
