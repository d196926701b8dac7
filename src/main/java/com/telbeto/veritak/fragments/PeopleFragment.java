/*
 * Shows one item's view with a media player and a header icon, and switches the player to the
 * downloaded file when a download for the same item finishes. onCreateView reads the item id from
 * the arguments, inflates the layout and binds it through the base class. setupThumbMediaPlayer
 * builds the player and then shows either a round icon holding the title's first letter or no
 * icon. The receiver hears local success broadcasts, ignores other items, takes the broadcast's
 * file name as the media path at position zero and reruns setupThumbMediaPlayer.
 */
package com.telbeto.veritak.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.models.MediaItem;
import com.telbeto.veritak.utils.MediaManager;

public class PeopleFragment extends KastListFragment {

    /**
     * Reaches this fragment only through the app's LocalBroadcastManager, via registerReceivers
     * and unregisterReceivers, and only for the success action.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an itemId extra reads as 0, so it matches only when kastId is
            // also 0; any other id returns before any state changes.
            if (!(intent.getLongExtra("itemId", 0L) == kastId))
                return;
            // The download state is set to 2 whenever a download for this item arrives, and the
            // MediaItem below copies this value.
            mediaDownloadState = 2;
            // Filled from the fragment's current fields, with localPath from the broadcast's
            // fileName extra and a preview path of files dir + "/LK/" + channelId + "/" + kastId +
            // "pv.png", e.g. channel 7 and item 42 give .../LK/7/42pv.png.
            MediaItem mediaItem = new MediaItem();
            mediaItem.itemId = (int) kastId;
            mediaItem.urlType = urlType;
            mediaItem.mediaUrl = mediaUrl;
            mediaItem.urlPath = urlPath;
            mediaItem.mediaSize = mediaSize;
            mediaItem.downloadState = mediaDownloadState;
            mediaItem.localPath = intent.getStringExtra("fileName");
            mediaItem.previewPath = getContext().getFilesDir() + "/LK/" + channelId + "/" + kastId
                    + "pv.png";
            mediaItem.duration = mediaDuration;
            // Reads the header title view, so rootView must already be inflated when a matching
            // broadcast arrives.
            mediaItem.url = ((TextView) rootView.findViewById(R.id.f_mk_MsgTitle)).getText()
                    .toString();
            mediaItem.fileName = channelName;
            mediaItem.durationMs = serverChannelId;
            mediaItem.sizeBytes = kastServerId;
            mediaItem.kind = MediaItem.MediaKind.KAST_MEDIA;
            // The int flag maps to true only when it is exactly 1.
            mediaItem.isShareable = isShareable == 1;
            // Position zero plus a mediaPath pointing at the downloaded file makes the rebuilt
            // player start the local copy from the beginning.
            resumePosition = 0;
            mediaPath = mediaItem.localPath;
            setupThumbMediaPlayer();
        }
    };


    @Override
    protected void setupThumbMediaPlayer() {
        // A later page with no media URL falls back to the first page, so the round icon branch
        // below runs.
        if (urlPath != 0 && mediaUrl.isEmpty()) {
            urlType = 0;
            urlPath = 0;
        }
        // Hands over the "mpBundle" saved with the fragment when it is being restored, and null on
        // a fresh start.
        new MediaManager(getActivity()).showMediaPlayer(getActivity(), rootView, urlPath,
                urlType, mediaUrl, channelId, kastId, mediaPath, resumePosition, mediaSize,
                mediaDuration, savedState != null ? savedState.getBundle("mpBundle") : null, true);

        TextView uiTitle = (TextView) rootView.findViewById(R.id.f_mk_MsgTitle);

        // Arguments must be present; without an "icnColor" key the icon is tinted dark gray.
        Bundle args = getArguments();
        int color = Color.DKGRAY;
        if (args.containsKey("icnColor"))
            color = args.getInt("icnColor");

        // on the first page, show the title's first letter as a round icon
        if (urlPath == 0) {
            TextView iconView = (TextView) rootView.findViewById(R.id.AL_ICN);
            String lbl = uiTitle.getText().toString();
            // For example a title of "News" gives "N"; substring needs a title of at least one
            // character.
            iconView.setText(lbl.substring(0, 1));
            iconView.setVisibility(View.VISIBLE);

            Drawable circle = getContext().getResources().getDrawable(
                    R.drawable.circle_background);
            // SRC_ATOP paints the color only over the circle's opaque pixels, so the icon keeps
            // its round shape.
            circle.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            iconView.setTextColor(Color.WHITE);
            iconView.setBackgroundDrawable(circle);
        } else {
            // hide channel icon
            rootView.findViewById(R.id.AL_ICN).setVisibility(View.GONE);
        }
    }

    @Override
    void registerReceivers() {
        // Must be balanced by unregisterReceivers, which removes this same receiver instance.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver,
                new IntentFilter("DownloadManager.Action.Success"));
    }

    @Override
    void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // kastId must be set before bindKastView so the receiver's id check and the header use the
        // right item.
        kastId = args.getLong("kastID");
        // Kept so setupThumbMediaPlayer can pass the player's saved bundle back in.
        savedState = savedInstanceState;

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_people, container, false);
        bindKastView(kastId, rootView);
        addScrollListener();

        return rootView;
    }
}
