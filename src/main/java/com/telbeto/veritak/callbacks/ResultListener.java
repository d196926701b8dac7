/*
 * Callback that delivers a result as a String key plus a Bundle.
 */
package com.telbeto.veritak.callbacks;

import android.os.Bundle;

public
interface ResultListener
{
    public void onResult(String key, Bundle args);
}
