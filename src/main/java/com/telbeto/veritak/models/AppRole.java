package com.telbeto.veritak.models;

/**
 * An app role the user can take, and the profile form that goes with it (0 when none).
 */
public
class AppRole
{
    public long roleId = 0;
    public long formId = 0;
    public String name = "";
}
