package com.telbeto.veritak.models;

/**
 * One entry of a checkable list: its id, name and the text shown for it (never null).
 */
public
class ChoiceItem
{
    public long id = 0;
    public String name = "";
    public String displayName = "";
}
