/*
 * Local database access bound to a Context; all its methods come from KastDatabase.
 */
package com.telbeto.veritak.core;

import android.content.Context;

import com.telbeto.veritak.core.database.KastDatabase;

public class LocalDataStore extends KastDatabase{

    public LocalDataStore(Context context){
        super(context);
    }
}
