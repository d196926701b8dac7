/*
 * Lets the app's SQLite database be upgraded from an old to a new schema version, handing all of
 * the upgrade work to DatabaseUpgrader.
 */
package com.telbeto.veritak.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telbeto.veritak.core.database.DatabaseUpgrader;

public class LKSQLiteHelper extends DatabaseUpgrader{

    public LKSQLiteHelper(Context context, SQLiteDatabase db, int oldVersion, int newVersion){
        super(context, db, oldVersion, newVersion);
    }

    @Override
    public void upgrade(){
        super.upgrade();
    }

}
