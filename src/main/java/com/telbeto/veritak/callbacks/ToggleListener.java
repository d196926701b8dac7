/*
 * Callback that delivers one boolean state change.
 */
package com.telbeto.veritak.callbacks;

public
interface ToggleListener
{
    public void onToggle(boolean flag);
}
