package com.telbeto.veritak.models;

/**
 * Plain data holder for a thread. Strings default to empty, and category, endTime and type stay
 * unset until assigned.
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
    
    public String subject       = "";
    public String body          = "";
    public String category;
    public long   startTime     = 0;
    public long   endTime;
    public long   createdAt     = 0;
    public long   updatedAt     = 0;
    public String senderName    = "";
    public String senderPhone   = "";
    public int    unreadCount   = 0;
    public int    priority      = 0;
    public int    statusCode    = 0;
    public int    flags         = 0;
    public int    sequence      = 0;
    public ThreadType type;

}
