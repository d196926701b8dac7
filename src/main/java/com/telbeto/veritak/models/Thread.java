package com.telbeto.veritak.models;

/**
 * One entry of the share target list: a channel or a chat thread. Strings default to empty, and
 * channelCategory, channelId and type stay unset until assigned.
 */
public
class Thread
{
    public
    enum
    ThreadType
    {
        Kast,
        ChannelChat,
        KastChat,
        OnetoOneChat
    }
    
    public String title                = "";
    public String subtitle             = "";
    public String channelCategory;
    public long   serverChannelId      = 0;
    public long   channelId;
    public long   kastId               = 0;
    public long   threadId             = 0;
    public String imageUrl             = "";
    public String mediaPath            = "";
    public int    urlPath              = 0;
    public int    threadType           = 0;
    public int    authorType           = 0;
    public int    subscriberAuthorType = 0;
    public int    channelType          = 0;
    public ThreadType type;

}
