package com.telbeto.veritak.callbacks;

import com.telbeto.veritak.models.Triad;

import java.util.ArrayList;

/**
 * Delivers groups split into five lists, each holding rows of three entries.
 */
public
interface GroupsListener
{
    public void onGroupsLoaded(ArrayList<Triad> regular,
                               ArrayList<Triad> create,
                               ArrayList<Triad> auto,
                               ArrayList<Triad> observers,
                               ArrayList<Triad> responders );
}
