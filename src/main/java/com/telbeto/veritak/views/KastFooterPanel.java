package com.telbeto.veritak.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;

/**
 * The footer of a kast page (kast_footer_panel, included in the page layouts): who kasted it, the
 * channel it came from, its source link, and for authors a button that opens the kast's
 * statistics (a StatisticsView over the same page view).
 */
public class KastFooterPanel {
    public Activity activity;
    public View view;

    public DeviceRegistrationRequest settings = LKApp.instance.session;

    public long kastId;
    public int authorType;
    public String kastedBy;
    public String sourceUrl;
    public long serverKastId;
    public long serverChannelId;
    public String originChannel;

    // Made on the first tap of the statistics button; null until then.
    public StatisticsView popup;

    public KastFooterPanel(Activity activity, View view, long kastId, int authorType, String kastedBy,
                           String sourceUrl, long serverKastId, long serverChannelId, String originChannel) {
        this.activity = activity;
        this.view = view;
        this.kastId = kastId;
        this.authorType = authorType;
        this.kastedBy = kastedBy == null ? "" : kastedBy;
        this.sourceUrl = sourceUrl == null ? "" : sourceUrl;
        this.serverKastId = serverKastId;
        this.serverChannelId = serverChannelId;
        this.originChannel = originChannel == null ? "" : originChannel;
    }

    /**
     * Fills the footer and shows it when any part has something to show; returns whether it is
     * shown.
     */
    public boolean bindFooter() {
        boolean shown = false;

        TextView kastedByView = (TextView) view.findViewById(R.id.kf_kastedby);
        if (!kastedBy.isEmpty()) {
            kastedByView.setText(activity.getString(R.string.footer_kastedby, kastedBy));
            kastedByView.setVisibility(View.VISIBLE);
            shown = true;
        } else {
            kastedByView.setVisibility(View.GONE);
        }

        TextView originView = (TextView) view.findViewById(R.id.kf_origin);
        if (!originChannel.isEmpty()) {
            originView.setText(activity.getString(R.string.footer_origin, originChannel));
            originView.setVisibility(View.VISIBLE);
            shown = true;
        } else {
            originView.setVisibility(View.GONE);
        }

        TextView sourceView = (TextView) view.findViewById(R.id.kf_source);
        if (!sourceUrl.isEmpty()) {
            sourceView.setText(activity.getString(R.string.footer_source, sourceUrl));
            sourceView.setVisibility(View.VISIBLE);
            // A tap opens the link and records the source-click ack (type 4) for this kast.
            sourceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = sourceUrl.startsWith("http") ? sourceUrl : "http://" + sourceUrl;
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    settings.sendAck(4, serverKastId, serverChannelId);
                }
            });
            shown = true;
        } else {
            sourceView.setVisibility(View.GONE);
        }

        View statisticsButton = view.findViewById(R.id.kf_statistics);
        if (authorType != 0) {
            statisticsButton.setVisibility(View.VISIBLE);
            statisticsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleStatistics();
                }
            });
            shown = true;
        } else {
            statisticsButton.setVisibility(View.GONE);
        }

        view.findViewById(R.id.kast_footer).setVisibility(shown ? View.VISIBLE : View.GONE);
        return shown;
    }

    /**
     * Statistics are asked of the server, so they open only while the network is up.
     */
    public void toggleStatistics() {
        if (popup != null && popup.statsVisible) {
            popup.hide();
            return;
        }
        if (!settings.isNetworkConnected()) return;

        if (popup == null) {
            // The kast statistics are sent and stored by the server kast id.
            popup = new StatisticsView(activity, view, serverKastId, serverKastId);
        }
        popup.show();
    }
}
