package com.telbeto.veritak.models;

import java.io.Serializable;

/**
 * A channel found by a search or read from the channel list. Serializable so that a result list
 * can go to SubscribeActivity in the "SearchArrayList" extra.
 */
public
class ContactDetails implements Serializable
{
    /**
     * Every field is a primitive or a String, so default Java serialization covers the whole
     * object; a field of a non-serializable type would make writing a result list into an extra
     * fail.
     */
    public long id;
    public String name;
    public String description;
    public String logoUrl;
    public String handle;
    /**
     * The value is copied as given; showSubscriberCount is a separate int that the constructor
     * stores alongside it.
     */
    public int subscriberCount;
    public int isSubscribed;
    public int isMobileVerificationRequired;
    public int subscribeApprovalType;
    public String password;
    public int authorType;
    /**
     * The value is stored on every entry exactly as passed, not derived from the list it sits in.
     */
    public int totalRecords;
    public String category;
    public int hasPassword;
    public String categoryIcon;
    public int isLocationRequired;
    public int showSubscriberCount;
    public String banner;

    /**
     * The one defaulted field the constructor never sets, so it stays false until a caller assigns
     * it.
     */
    public boolean  isLastPage            = false;
    public int      hasIntro              = 0;
    public String   introText             = "";
    public int      subscriberAuthorType  = 0;
    public int      isShareable           = 0;
    public int      channelType           = 0;
    public int      mandatorySubType      = 0;
    /**
     * Unlike the other flags, this is kept as a boolean; see the conversion in the constructor.
     */
    public boolean  hasGroups             = false;
    public String   groupAlias            = "";
    /**
     * Passed in as a boolean, whereas most other yes/no values here are ints.
     */
    public boolean  isEmailRequired       = false;
    /**
     * A long, like id, so an int column must be widened by the caller.
     */
    public long     introFormId           = 0;
    public int      reqRegularIntervalLoc = 0;
    public int      showLocation          = 0;
    public int      previewContentType    = 0;
    public String   previewUrl            = "";

    /**
     * The argument order differs from the field order, for example name comes before id and
     * isSubscribed before logoUrl and handle. Callers must keep to this signature.
     */
    public ContactDetails(String name,
                          String description,
                          int isSubscribed,
                          String logoUrl,
                          String handle,
                          int subscriberCount,
                          long id,
                          int isMobileVerificationRequired,
                          int subscribeApprovalType,
                          String password,
                          int authorType,
                          int totalRecords,
                          String category,
                          int hasPassword,
                          String categoryIcon,
                          int isLocationRequired,
                          int showSubscriberCount,
                          String banner,
                          int hasIntro,
                          String introText,
                          int subscriberAuthorType,
                          int isShareable,
                          int channelType,
                          int mandatorySubType,
                          int hasGroups,
                          String groupAlias,
                          boolean isEmailRequired,
                          long introFormId,
                          int reqRegularIntervalLoc,
                          int showLocation,
                          int previewContentType,
                          String previewUrl )
    {
        // Assignments run in field order rather than parameter order; when adding a parameter,
        // match it by name, not by position.
        this.id = id;
        this.name = name;
        this.description = description;
        this.logoUrl = logoUrl;
        this.handle = handle;
        this.subscriberCount = subscriberCount;
        this.isSubscribed = isSubscribed;
        this.isMobileVerificationRequired = isMobileVerificationRequired;
        this.subscribeApprovalType = subscribeApprovalType;
        this.password = password;
        this.authorType = authorType;
        this.totalRecords = totalRecords;
        this.category = category;
        this.hasPassword = hasPassword;
        this.categoryIcon = categoryIcon;
        this.isLocationRequired = isLocationRequired;
        this.showSubscriberCount = showSubscriberCount;
        this.banner = banner;
        this.hasIntro = hasIntro;
        this.introText = introText;
        this.subscriberAuthorType = subscriberAuthorType;
        this.isShareable = isShareable;
        this.channelType = channelType;
        this.mandatorySubType = mandatorySubType;
        // Stored as an int, and only 1 means the channel has groups.
        this.hasGroups = hasGroups == 1;
        // groupAlias and introText are plain copies, so their "" initializers hold only if the
        // caller passes "".
        this.groupAlias = groupAlias;
        this.isEmailRequired = isEmailRequired;
        this.introFormId = introFormId;
        this.reqRegularIntervalLoc = reqRegularIntervalLoc;
        this.showLocation = showLocation;
        this.previewContentType = previewContentType;
        this.previewUrl = previewUrl;
    }
}
