package com.telbeto.veritak.models;

/**
 * A chat-list row (ChatGroup) as the thread adapter shows it, with the thread's creator and
 * sender.
 */
public
class ChatThreadItem extends ChatGroup
{
    public String creatorId = "";
    public String groupName = "";
    public String senderName = "";
    public String senderPhone = "";
    public String photoUrl = "";
}
