/*
 * Callback that reports a new total as a single int.
 */
package com.telbeto.veritak.callbacks;

public
interface CountListener
{
    public void onCount(int newTotal);
}
