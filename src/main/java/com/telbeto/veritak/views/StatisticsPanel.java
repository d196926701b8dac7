package com.telbeto.veritak.views;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import com.telbeto.veritak.core.LocalDataStore;

/**
 * The channel statistics of the channel screen (the statistics_view block in channelstatsfooter):
 * the kast StatisticsView fed with the channel's stored CHANNEL_STATISTICS row.
 */
public class StatisticsPanel extends StatisticsView {

    public boolean expanded = false;

    public StatisticsPanel(Activity activity, View view, long channelId, long channelServerId) {
        // The channel screens take no result, so no ResultListener is needed of them.
        super(activity, view, channelServerId, channelServerId, null);
    }

    @Override
    protected Cursor readStatistics() {
        return new LocalDataStore(context).getChannelStatistics(campaignId);
    }

    /**
     * No request for channel statistics is known; the server pushes CHANNEL_STATISTICS, and
     * show() keeps re-reading the stored row while the panel is open.
     */
    @Override
    public void sendStatistics() {
    }

    public void expand() {
        show();
        expanded = true;
    }

    public void collapse() {
        hide();
    }

    /**
     * Also reached by a tap on the statistics block itself.
     */
    @Override
    public void hide() {
        super.hide();
        expanded = false;
    }
}
