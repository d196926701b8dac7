/*
 * Callback pair: a selection that carries a CountListener, and a boolean flag change.
 */
package com.telbeto.veritak.callbacks;

public
interface ItemListener
{
    public void onItemSelected (CountListener count);

    public void onFlagChanged(boolean flagged);

}
