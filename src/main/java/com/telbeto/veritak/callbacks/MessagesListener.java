package com.telbeto.veritak.callbacks;

import com.telbeto.veritak.models.ContactDetails;

import java.util.ArrayList;

/**
 * Delivers loaded message rows as ContactDetails entries.
 */
public
interface MessagesListener
{
    public void onMessagesLoaded(ArrayList<ContactDetails> rows);
}
