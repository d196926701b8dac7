/*
 * Holds a name, an int type tag, and a value of any Object type.
 */
package com.telbeto.veritak.models;

public class Property
{
    public String name;
    public Object value;
    public int type;
    
    /**
     * Arguments come as name, type, value.
     */
    public
    Property (String name, int type, Object value)
    {
        this.type   = type;
        this.name   = name;
        this.value  = value;
    }
}
