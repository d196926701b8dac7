package com.telbeto.veritak.callbacks;

import com.telbeto.veritak.models.ContactDetails;

import java.util.ArrayList;

/**
 * Delivers channel search results as ContactDetails entries (one per channel).
 */
public
interface MessagesListener
{
    public void onMessagesLoaded(ArrayList<ContactDetails> rows);
}
