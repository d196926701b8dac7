package com.telbeto.veritak.callbacks;

import com.telbeto.veritak.models.Triad;

import java.util.ArrayList;

/**
 * Delivers loaded contacts packed three per row as Triad objects.
 */
public
interface ContactsListener
{
    public void onContactsLoaded(ArrayList<Triad> rows);
}
