/*
 * Serializable row of three ContactDetails slots; the constructor never sets isComplete, so it
 * stays false until assigned.
 */
package com.telbeto.veritak.models;

import java.io.Serializable;

public
class Triad implements Serializable
{
    public boolean isComplete = false;
    public ContactDetails first, second, third;

    public Triad(ContactDetails first, ContactDetails second, ContactDetails third)
    {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
