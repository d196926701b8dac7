/*
 * Pairs a long id with a name, both set by the constructor.
 */
package com.telbeto.veritak.models;

public
class Participant
{
    public long     id;
    public String   name;

    public Participant(long id, String name)
    {
        this.id = id;
        this.name = name;
    }
}
