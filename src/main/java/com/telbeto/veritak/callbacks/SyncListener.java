/*
 * Callback with two outcomes: a success flag with a server Date, or failure.
 */
package com.telbeto.veritak.callbacks;

import java.util.Date;

public
interface SyncListener
{
    public void onSynced(boolean isSuccess, Date serverTime);
    public void onSyncFailed();
}
