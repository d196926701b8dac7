/*
 * Intro step that shows the channels the user was invited to, or skips straight on if there are
 * none. onCreate starts a ChannelSearcher with this activity as its GroupsListener. The searcher's
 * onGroupsLoaded callback either places SpecialChannelFragment in the container or calls
 * goToNextScreen. Skip, back and an empty invite list all end in goToNextScreen, which starts the
 * next intro screen and finishes this one. The loader field holds the search in progress. Skip and
 * back cancel it before leaving, so its callback cannot start the next screen again, and
 * onSaveInstanceState cancels it; onRestart starts it again when no result was shown.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.ChannelTabsPagerAdapter;
import com.telbeto.veritak.callbacks.GroupsListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.fragments.SpecialChannelFragment;
import com.telbeto.veritak.models.Triad;
import com.telbeto.veritak.utils.ChannelSearcher;

import java.util.ArrayList;

public class IntroWhitelist extends ReceiverBaseActivity implements GroupsListener {

    /**
     * Set to this in onCreate before showLoadingIndicator runs, because it is passed to the
     * searcher as the GroupsListener.
     */
    public Activity activity;
    /**
     * Search in progress. It is cleared when results arrive or when state is saved.
     */
    private ChannelSearcher loader = null;

    @Override
    public void onGroupsLoaded(ArrayList<Triad> popularChannels, ArrayList<Triad> nearbyChannels, ArrayList<Triad> invitedChannels, ArrayList<Triad> recentChannels, ArrayList<Triad> featuredChannels) {
        // When the session's channelSearchMethod is 3, the primary receiver (if one is registered) is
        // unregistered, before the invite list is checked.
        if(LKApp.instance.session.channelSearchMethod == 3) {
            if(LKApp.instance.primaryReceiver != null) {
                LKApp.instance.primaryReceiver.unregister();
            }
        }

        // The fragment is shown (replacing one restored from saved state) only when at least one
        // channel was invited. Otherwise the intro moves on without showing this screen.
        if(invitedChannels.size() > 0) {
            ChannelTabsPagerAdapter cnlTabsAdapter = new ChannelTabsPagerAdapter(
                    getSupportFragmentManager(), this, popularChannels,
                    nearbyChannels, invitedChannels, recentChannels, featuredChannels, 0);

            FragmentTransaction fragPagerTrans = this.getSupportFragmentManager()
                    .beginTransaction();

            Bundle arguments = new Bundle();
            arguments.putInt("position", 0);
            arguments.putString("requestFrom", "Invited Channel");

            SpecialChannelFragment mContentFragment = new SpecialChannelFragment();
            mContentFragment.setArguments(arguments);

            fragPagerTrans.replace(R.id.a_iw_container, mContentFragment);
            fragPagerTrans.commit();
        }
        else {
            goToNextScreen();
        }

        loader = null;
    }

    public void showLoadingIndicator() {
        // The search starts only if the container exists in the inflated layout. The progress view
        // is passed in for the searcher to use.
        if(findViewById(R.id.a_iw_container) != null) {
            loader = new ChannelSearcher();
            loader.start(0, 6, findViewById(R.id.a_iw_progressspecial), (GroupsListener) activity,
                    0);
        }
    }

    public void setupSkipButton() {
        findViewById(R.id.a_iw_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loader != null) {
                    loader.cancel();
                }
                goToNextScreen();
            }
        });
    }

    /**
     * The session's appCode picks the next intro screen. The SearchActivity route adds
     * "isFromIntro", and finish() then removes this screen from the back stack.
     */
    public void goToNextScreen() {
        Intent intStartTitle;

        if(LKApp.instance.session.appCode.equals("LIMEKAST")) {
            intStartTitle = new Intent(IntroWhitelist.this, SearchActivity.class);
            intStartTitle.putExtra("isFromIntro", true);

            startActivity(intStartTitle);
        }
        else {
            intStartTitle = new Intent(IntroWhitelist.this, IntroFeatured.class);
            startActivity(intStartTitle);
        }

        finish();
    }

    /**
     * Back does not close the app here. It cancels a search still running and moves forward to the
     * next intro screen.
     */
    @Override
    public void onBackPressed() {
        if(loader != null) {
            loader.cancel();
        }
        goToNextScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_whtelist);

        activity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.a_iw_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.logoblue);
        getSupportActionBar().setTitle("");

        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        ((TextView) findViewById(R.id.a_iw_toolbar_title)).setText(LKApp.instance.session.appName + " - Invited Channel");

        showLoadingIndicator();
        setupSkipButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cancels a search still in progress before state is saved, and drops the reference;
        // onRestart starts it again if this instance comes back.
        if(loader != null) {
            loader.cancel();
            loader = null;
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on the same instance: a search that onSaveInstanceState cancelled before any
        // result was shown starts again.
        if(loader == null && getSupportFragmentManager().findFragmentById(R.id.a_iw_container) == null) {
            showLoadingIndicator();
        }
    }
}
