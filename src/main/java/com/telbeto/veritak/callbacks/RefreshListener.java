/*
 * Callback with one method that takes no arguments.
 */
package com.telbeto.veritak.callbacks;

public
interface RefreshListener
{
    public void onRefresh();
}
