package com.telbeto.veritak.models;

/**
 * A subscription-filter group of a channel and whether the user is subscribed to it.
 */
public
class Subscription
{
    public long groupId = 0;
    public String name = "";
    public boolean enabled = false;
}
