/*
 * The intro screen after IntroWhitelist: the same search and screen, showing the featured list
 * (SpecialChannelFragment page 1, ChannelTabsPagerAdapter.featuredChannels) instead of the
 * invited one. Skip, back and an empty list go on to SearchActivity as the last intro step.
 */
package com.telbeto.veritak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.adapters.ChannelTabsPagerAdapter;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.fragments.SpecialChannelFragment;
import com.telbeto.veritak.models.Triad;

import java.util.ArrayList;

public class IntroFeatured extends IntroWhitelist {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.a_iw_toolbar_title)).setText(LKApp.instance.session.appName + " - Featured Channel");
    }

    @Override
    public void onGroupsLoaded(ArrayList<Triad> popularChannels, ArrayList<Triad> nearbyChannels, ArrayList<Triad> invitedChannels, ArrayList<Triad> recentChannels, ArrayList<Triad> featuredChannels) {
        // The same constructor call as IntroWhitelist, which fills the lists the page reads.
        new ChannelTabsPagerAdapter(getSupportFragmentManager(), this, popularChannels,
                nearbyChannels, invitedChannels, recentChannels, featuredChannels, 0);

        if (ChannelTabsPagerAdapter.featuredChannels != null && ChannelTabsPagerAdapter.featuredChannels.size() > 0) {
            Bundle arguments = new Bundle();
            arguments.putInt("position", 1);
            arguments.putString("requestFrom", "Featured Channel");

            SpecialChannelFragment mContentFragment = new SpecialChannelFragment();
            mContentFragment.setArguments(arguments);

            FragmentTransaction fragPagerTrans = getSupportFragmentManager().beginTransaction();
            fragPagerTrans.replace(R.id.a_iw_container, mContentFragment);
            fragPagerTrans.commit();
        } else {
            goToNextScreen();
        }
    }

    @Override
    public void goToNextScreen() {
        Intent intStartTitle = new Intent(this, SearchActivity.class);
        intStartTitle.putExtra("isFromIntro", true);
        startActivity(intStartTitle);
        finish();
    }
}
