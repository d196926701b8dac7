package com.telbeto.veritak.models;

/**
 * One row of the settings list: its id, label and icon name.
 */
public
class SettingItem
{
    public int id;
    public String label;
    public String icon;

    public SettingItem(int id, String label, String icon)
    {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }
}
