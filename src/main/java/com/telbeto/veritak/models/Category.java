package com.telbeto.veritak.models;

/**
 * A channel category of the search drawer. The icon is a URL when isIconUrl is 1, otherwise an
 * icon name tinted with iconColor. type, icon and color are the same values under the names the
 * drawer adapter reads.
 */
public
class Category
{
    public int id;
    public String name;
    public String iconText;
    public String iconColor;
    public int isIconUrl;
    public int type;
    public String icon;
    public String color;

    public Category(int id, String name, String iconText, String iconColor, int isIconUrl)
    {
        this.id = id;
        this.name = name;
        this.iconText = iconText;
        this.iconColor = iconColor;
        this.isIconUrl = isIconUrl;
        this.type = isIconUrl;
        this.icon = iconText;
        this.color = iconColor;
    }
}
