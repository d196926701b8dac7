package com.telbeto.veritak.models;

/**
 * Shared form fields. The title argument is stored in name, and displayOrder is stored in
 * sortOrder.
 */
public
class BaseForm
{
    public long formId;
    public String name;
    public int categoryId;
    public int version;
    public int minVersion;
    public int maxVersion;
    public long createdMillis;
    public long updatedMillis;
    public String description;
    public int status;
    public int priority;
    public String owner;
    public int ownerRole;
    public long expiresMillis;
    public int isPublic;
    public int isArchived;
    public int isShared;
    public int kind;
    public String location;
    public long lastSeenMillis;
    public String tags;
    public int width;
    public int height;
    public int pendingCount      =0;
    public int syncedCount       =0;
    public String iconName;
    public String colorName;
    public String titleText;
    public boolean isOffline     = false;
    public int sortOrder;
    // Set by nothing in the pager's cursor: a message kast's page starts not editable, and its
    // form fragment reports editing through KastActivity.onFlagChanged.
    public int isEditable        =0;
    public int isSubmitted       =0;

    public
    BaseForm(long formId,
             String title,
             int categoryId,
             int version,
             int minVersion,
             int maxVersion,
             long createdMillis,
             long updatedMillis,
             String description,
             int status,
             int priority,
             String owner,
             int ownerRole,
             long expiresMillis,
             int isPublic,
             int isArchived,
             int isShared,
             int kind,
             String location,
             long lastSeenMillis,
             String tags,
             int width,
             int height,
             int pendingCount,
             int syncedCount,
             boolean isOffline,
             String icon,
             String color,
             String showTitle,
             int displayOrder )
    {
        
        // Icon, color and showTitle are stored as iconName, colorName and titleText.
        this.formId         = formId;
        this.name           = title;
        this.categoryId     = categoryId;
        this.version        = version;
        this.minVersion     = minVersion;
        this.maxVersion     = maxVersion;
        this.createdMillis  = createdMillis;
        this.updatedMillis  = updatedMillis;
        this.description    = description;
        this.status         = status;
        this.priority       = priority;
        this.owner          = owner;
        this.ownerRole      = ownerRole;
        this.expiresMillis  = expiresMillis;
        this.isPublic       = isPublic;
        this.isArchived     = isArchived;
        this.isShared       = isShared;
        this.kind           = kind;
        this.location       = location;
        this.lastSeenMillis = lastSeenMillis;
        this.tags           = tags;
        this.width          = width;
        this.height         = height;
        this.pendingCount   = pendingCount;
        this.syncedCount    = syncedCount;
        this.isOffline      = isOffline;
        this.iconName       = icon;
        this.colorName      = color;
        this.titleText      = showTitle;
        this.sortOrder      = displayOrder;
    }
}
