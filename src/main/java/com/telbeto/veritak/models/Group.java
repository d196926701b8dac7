/*
 * Plain holder for an id, a name and an array of Participant.
 */
package com.telbeto.veritak.models;

public
class Group
{
    public long     id;
    public String   name;

    public Participant[] members;
}
