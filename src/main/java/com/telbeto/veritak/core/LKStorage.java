/*
 * Storage bound to a Context; all of its behaviour comes from BaseStorage.
 */
package com.telbeto.veritak.core;

import android.content.Context;

import com.telbeto.veritak.core.database.BaseStorage;

public class LKStorage extends BaseStorage {

    public LKStorage(Context context){
        super(context);
    }
}
