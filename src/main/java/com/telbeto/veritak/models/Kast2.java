package com.telbeto.veritak.models;

import com.telbeto.veritak.core.LKApp;

import java.util.Date;

public class Kast2 {
    public long kastId;
    public long senderId;
    public long timestamp;
    public String subject;
    public String body;
    public int mType;
    public int dataType;
    public int status;
    public int priority;
    public int flags;

    public String token;
    public String title;
    public String text;

    public int size;

    public String url;
    public int pageCount=0;
    public int pageSize=0;
    public int readCount=0;
    public int sequence=0;
    public int offset=0;
    public long expiry = 0;

    public int ownerRole;
    public int rowCount;
    public int kind = 0;
    public String sender;

    public int level;
    public int category;
    public String summary;
    public Date date;
    public int version;
    public long sizeBytes;
    public int rank;
    public int order;

    public String groupName="";
    public String groupKey="";
    public int scope;
    public String payload;
    public boolean flagged;

    public int channel;
    public String filter;

    public Kast2(long kastId,long senderId,long timestamp,String subject,String body, int mType,int dataType,int status,
                 int priority, int flags,String token,String title,String text,int size,String url,int pageCount,int pageSize,
                 int readCount,int sequence,int offset, long expiry,int ownerRole,int rowCount,int kind,String sender,
                 int level,int category,String summary,Date date,int version,long sizeBytes,int rank,String groupName,
                 String groupKey,int scope, String payload,int channel,int order)
    {
        this.kastId=kastId;
        this.senderId=senderId;
        this.timestamp=timestamp;
        this.subject=subject;
        this.body=body;

        this.mType=mType;
        this.dataType=dataType;
        this.status=status;
        this.priority=priority;
        this.flags=flags;

        this.token=token;
        this.title=title;
        this.text=text;

        this.size=size;
        this.url=url;
        this.pageCount=pageCount;
        this.pageSize=pageSize;
        this.readCount=readCount;
        this.sequence=sequence;
        this.offset=offset;
        this.expiry = expiry;

        this.ownerRole=ownerRole;
        this.rowCount=rowCount;
        this.kind = kind;
        this.sender=sender;
        this.level=level;
        this.category=category;

        this.summary=summary;
        this.date=date;
        this.version=version;
        this.sizeBytes=sizeBytes;
        this.rank=rank;

        this.groupName=groupName;
        this.groupKey = groupKey;
        this.scope=scope;
        this.payload=payload;
        this.flagged=(senderId== LKApp.instance.session.getUserId()) ? true : false;

        this.channel=channel;
        this.order=order;
    }

    public Kast2(long kastId,long senderId,long timestamp,String subject,String body,String url,String filter,int priority, int flags,
                 String token,String title,long sizeBytes){

        this.kastId=kastId;
        this.senderId=senderId;
        this.timestamp=timestamp;
        this.subject=subject;
        this.body=body;
        this.url=url;
        this.filter=filter;
        this.priority=priority;
        this.flags=flags;
        this.token=token;
        this.title=title;
        this.sizeBytes=sizeBytes;
    }
}
