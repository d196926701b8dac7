package com.telbeto.veritak.models;

/**
 * wraps either a group or a single item
 */
public
class Selection
{
    public boolean isGroup      = false;
    public ChatGroup groupRef   = null;
    public Kast dataRef         = null;
    public boolean enabled      = true;
    public boolean isSelected   = false;
    public boolean isHidden     = false;
    public boolean isLoading     = false;
    public boolean isDirty      = false;
    public long lastSeen        = 0;
    
    /**
     * build using data item provided.
     * @param data regular item to select
     */
    public
    Selection(Kast data)
    {
        this.dataRef    = data;
        this.groupRef   = null;
        this.isGroup    = false;
    }
    
    /**
     * builds the selection item using group data
     * @param group group to select
     */
    public
    Selection(ChatGroup group)
    {
        this.isGroup    = true;
        this.groupRef   = group;
        this.dataRef    = null;
    }
    
    /**
     * Returns the group id or the kast id. Throws if the reference that isGroup points to is null.
     */
    public
    long getId()
    {
        return isGroup
               ?
               groupRef.id
               :
               dataRef.kastId;
    }
}
