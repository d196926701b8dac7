/*
 * Fills one tab's list with a three-column grid of channels drawn from static lists on the pager
 * adapters. onCreateView stores the app session, inflates the layout and picks a loader from the
 * "position" argument. Each loader binds a ThreeColumnChannelAdapter to the same ListView, passing
 * its list, an int code, this fragment as ToggleListener and the shared selected position. Two
 * loaders also read the session's verification flags and, when their list is empty, show a prompt
 * and a settings button whose click starts a VerificationDialog. onToggle(true) starts a
 * ChannelSearcher that reports to the host activity.
 */
package com.telbeto.veritak.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.adapters.AllChannelsPagerAdapter;
import com.telbeto.veritak.adapters.ChannelTabsPagerAdapter;
import com.telbeto.veritak.adapters.ThreeColumnChannelAdapter;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.callbacks.GroupsListener;
import com.telbeto.veritak.callbacks.ToggleListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.utils.ChannelSearcher;
import com.telbeto.veritak.utils.MediaManager;
import com.telbeto.veritak.utils.VerificationDialog;

public class SpecialChannelFragment extends Fragment implements ToggleListener {

    /**
     * Set from the app session in onCreateView before any loader runs; the loaders read
     * isMobileVerified and isLocationVerified from it.
     */
    public DeviceRegistrationRequest appUtils;
    public MediaManager loader;
    public View rootView;
    ThreeColumnChannelAdapter adapter;
    /**
     * Inside the anonymous click listener, this refers to the listener, so the dialog reaches the
     * fragment through this field.
     */
    SpecialChannelFragment self = this;

    /**
     * Binds invitedChannels with code 6 and keeps the list's default divider. With an empty list,
     * the mobile flag decides: 1 shows the empty view, 0 shows the verification prompt, and any
     * other value shows neither.
     */
    public void loadDefaultChannels() {
        ListView lst = (ListView) rootView.findViewById(R.id.f_spc_chnlList);
        adapter = new ThreeColumnChannelAdapter(getActivity(),
                ChannelTabsPagerAdapter.invitedChannels, 6, this,
                ChannelTabsPagerAdapter.selectedPosition);

        // The empty view is shown by hand because this list never gets setEmptyView.
        if (ChannelTabsPagerAdapter.invitedChannels.size() == 0
                && appUtils.isMobileVerified == 1) {
            rootView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
        lst.setAdapter(adapter);
        // Shows the verify-mobile text and the settings button; the button's click handler is
        // attached later by setSettingsClickListener.
        if (appUtils.isMobileVerified == 0
                && ChannelTabsPagerAdapter.invitedChannels.size() == 0) {
            rootView.findViewById(R.id.f_feach_nosetting).setVisibility(
                    View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.f_feach_nosetting)).setText(getString(R.string.invited_verfymobile));
            rootView.findViewById(R.id.f_opensettings).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses request code 1, but onActivityResult only forwards to super, so the result is not acted
     * on in this class.
     */
    public void launchIntent(Intent intent) {
        startActivityForResult(intent, 1);
    }

    /**
     * Binds popularChannels with code 1 and no dividers; onCreateView calls it for position 2.
     */
    public void loadFavoriteChannels() {
        ListView lst = (ListView) rootView.findViewById(R.id.f_spc_chnlList);
        lst.setDivider(null);
        adapter = new ThreeColumnChannelAdapter(getActivity(),
                ChannelTabsPagerAdapter.popularChannels, 1, this,
                ChannelTabsPagerAdapter.selectedPosition);
        lst.setAdapter(adapter);

    }

    /**
     * Only true starts a search; false does nothing. The host activity must implement
     * GroupsListener or the cast throws ClassCastException, and the searcher gets the same
     * progress view as this fragment.
     */
    @Override
    public void onToggle(boolean onOff) {
        if (onOff) {
            ChannelSearcher searcher = new ChannelSearcher();
            searcher.start(0, 0, rootView.findViewById(R.id.progress),
                    (GroupsListener) getActivity(), 0);
        }
    }

    /**
     * Binds featuredChannels with code 3; onCreateView calls it for position 1.
     */
    public void loadRecentChannels() {
        ListView lst = (ListView) rootView.findViewById(R.id.f_spc_chnlList);
        lst.setDivider(null);
        adapter = new ThreeColumnChannelAdapter(getActivity(),
                ChannelTabsPagerAdapter.featuredChannels, 3, this,
                ChannelTabsPagerAdapter.selectedPosition);
        lst.setAdapter(adapter);
    }

    /**
     * Binds AllChannelsPagerAdapter.allChannels with code 5 for position 5; it is the only loader
     * not reading a ChannelTabsPagerAdapter list.
     */
    public void loadPopularChannels() {
        ListView lst = (ListView) rootView.findViewById(R.id.f_spc_chnlList);
        lst.setDivider(null);
        adapter = new ThreeColumnChannelAdapter(getActivity(),
                AllChannelsPagerAdapter.allChannels, 5, this,
                ChannelTabsPagerAdapter.selectedPosition);
        lst.setAdapter(adapter);
    }

    /**
     * Binds recentChannels with code 4; onCreateView calls it for position 3.
     */
    public void loadSuggestedChannels() {
        ListView lst = (ListView) rootView.findViewById(R.id.f_spc_chnlList);
        lst.setDivider(null);
        adapter = new ThreeColumnChannelAdapter(getActivity(),
                ChannelTabsPagerAdapter.recentChannels, 4, this,
                ChannelTabsPagerAdapter.selectedPosition);
        lst.setAdapter(adapter);
    }

    /**
     * Binds nearbyChannels with code 2 for position 4; unlike the invited list, an empty list
     * shows no empty view.
     */
    public void loadNearbyChannels() {
        ListView lst = (ListView) rootView.findViewById(R.id.f_spc_chnlList);
        lst.setDivider(null);
        adapter = new ThreeColumnChannelAdapter(getActivity(),
                ChannelTabsPagerAdapter.nearbyChannels, 2, this,
                ChannelTabsPagerAdapter.selectedPosition);
        lst.setAdapter(adapter);
        // The location prompt and settings button appear only when the location flag is exactly 0
        // and there are no nearby channels.
        if (appUtils.isLocationVerified == 0
                && ChannelTabsPagerAdapter.nearbyChannels.size() == 0) {
            rootView.findViewById(R.id.f_feach_nosetting).setVisibility(
                    View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.f_feach_nosetting)).setText(getString(R.string.nearby_verfyloc));
            rootView.findViewById(R.id.f_opensettings).setVisibility(View.VISIBLE);
        }
    }

    public void setSettingsClickListener() {
        rootView.findViewById(R.id.f_opensettings).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The host activity must be a ReceiverBaseActivity or the cast throws; the
                        // fragment is passed twice through self.
                        VerificationDialog dialog = new VerificationDialog(
                                (ReceiverBaseActivity) getActivity(), true,
                                false, false, self, self);
                        dialog.startVerification();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must come before the loaders, which read the verification flags from this session.
        appUtils = LKApp.instance.session;
        rootView = inflater.inflate(R.layout.fragment_search_special_channel,
                container, false);
        loader = new MediaManager(rootView.getContext());
        ((ProgressBar) rootView.findViewById(R.id.progress))
                .getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.darkblue),
                PorterDuff.Mode.SRC_IN);
        ((ProgressBar) rootView.findViewById(R.id.progress))
                .setVisibility(View.VISIBLE);
        // Arguments must be present; a missing "position" reads as 0 and loads the invited list,
        // and a value outside 0 to 5 leaves the list with no adapter.
        Bundle args = getArguments();
        int position = args.getInt("position");
        switch (position) {
            case 0:
                loadDefaultChannels();
                break;
            case 1:
                loadRecentChannels();
                break;
            case 2:
                loadFavoriteChannels();
                break;
            case 3:
                loadSuggestedChannels();
                break;
            case 4:
                loadNearbyChannels();
                break;
            case 5:
                loadPopularChannels();
                break;
            default:
                break;
        }
        // Attached for every position, even when the settings button stays hidden.
        setSettingsClickListener();
        ((ProgressBar) rootView.findViewById(R.id.progress))
                .setVisibility(View.GONE);
        return rootView;
    }
}
