package com.telbeto.veritak.fragments;

/**
 * KastActivity page for a message kast: the kast page of ContactFragment under the name
 * KastPagerAdapter and PeopleFragment use.
 */
public class KastListFragment extends ContactFragment {

    /**
     * Media item id handed to MediaManager.showMediaPlayer by subclasses that show their own
     * player; 0 starts from the beginning.
     */
    int resumePosition;
}
