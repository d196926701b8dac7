package com.telbeto.veritak.models;

import java.io.Serializable;

/**
 * Serializable contact details used in rows and messages.
 */
public
class ContactDetails implements Serializable
{
    public long id;
    public String name;
    public String email;
    public String phone;
    public String address;
    public int rank;
    public int kind;
    public int score;
    public int level;
    public String tag;
    public int status;
    public int count;
    public String photoUrl;
    public int order;
    public String nickname;
    public int groupId;
    public int roleId;
    public String avatarPath;

    public boolean  isVerified  = false;
    public int      age         = 0;
    public String   joinedOn    = "";
    public int      visits      = 0;
    public int      replies     = 0;
    public int      likes       = 0;
    public int      shares      = 0;
    public boolean  isMuted     = false;
    public String   lastMessage = "";
    public boolean  isBlocked   = false;
    public long     lastActive  = 0;
    public int      warnings    = 0;
    public int      penalties   = 0;
    public int      rating      = 0;
    public String   note        = "";

    /**
     * The argument order differs from the field order, for example name comes before id and kind
     * before phone (a channel's logo URL) and address (its handle). Callers must keep to this signature.
     */
    public ContactDetails(String name,
                          String email,
                          int kind,
                          String phone,
                          String address,
                          int rank,
                          long id,
                          int score,
                          int level,
                          String tag,
                          int status,
                          int count,
                          String photoUrl,
                          int order,
                          String nickName,
                          int groupId,
                          int roleId,
                          String avatarPath,
                          int age,
                          String joinedOn,
                          int visits,
                          int replies,
                          int likes,
                          int shares,
                          int isMuted,
                          String lastMessage,
                          boolean isBlocked,
                          long lastActive,
                          int warnings,
                          int penalties,
                          int rating,
                          String note )
    {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.address = address;
        this.rank = rank;
        this.kind = kind;
        this.score = score;
        this.level = level;
        this.tag = tag;
        this.status = status;
        this.count = count;
        this.photoUrl = photoUrl;
        this.order = order;
        this.nickname = nickName;
        this.groupId = groupId;
        this.roleId = roleId;
        this.avatarPath = avatarPath;
        this.age = age;
        this.joinedOn = joinedOn;
        this.visits = visits;
        this.replies = replies;
        this.likes = likes;
        this.shares = shares;
        // Stored as an int, and only 1 means muted.
        this.isMuted = isMuted == 1;
        this.lastMessage = lastMessage;
        this.isBlocked = isBlocked;
        this.lastActive = lastActive;
        this.warnings = warnings;
        this.penalties = penalties;
        this.rating = rating;
        this.note = note;
    }
}
