package com.telbeto.veritak.callbacks;

import com.telbeto.veritak.models.Triad;

import java.util.ArrayList;

/**
 * Delivers a loaded page of channels packed three per row as Triad objects.
 */
public
interface ContactsListener
{
    public void onContactsLoaded(ArrayList<Triad> rows);
}
