/*
 * Callback that hands over five separately named lists of Triad rows in one call.
 */
package com.telbeto.veritak.callbacks;

import com.telbeto.veritak.models.Triad;

import java.util.ArrayList;

public
interface GroupsListener
{
    public void onGroupsLoaded(ArrayList<Triad> popular,
                               ArrayList<Triad> nearby,
                               ArrayList<Triad> invited,
                               ArrayList<Triad> recent,
                               ArrayList<Triad> featured );
}
