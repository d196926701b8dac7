package com.telbeto.veritak.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Brings a database written by an older version to KastDatabase's schema without losing rows:
 * tables that are missing are created and columns that are missing are added with their defaults.
 */
public class DatabaseUpgrader {

    protected final Context context;
    protected final SQLiteDatabase db;
    protected final int oldVersion;
    protected final int newVersion;

    public DatabaseUpgrader(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        this.context = context;
        this.db = db;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    public void upgrade() {
        if (oldVersion >= newVersion) return;
        for (String[] table : KastDatabase.SCHEMA) {
            db.execSQL(KastDatabase.createSql(table, true));
            Set<String> have = columns(table[0]);
            for (int i = 1; i < table.length; i++) {
                String column = table[i].split(" ")[0].replace("\"", "");
                // SQLite cannot add a PRIMARY KEY column; a table that has one was made with it
                if (!have.contains(column) && !table[i].contains("PRIMARY KEY")) {
                    db.execSQL("ALTER TABLE " + table[0] + " ADD COLUMN " + table[i]);
                }
            }
        }
    }

    protected Set<String> columns(String table) {
        Set<String> names = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        } finally {
            c.close();
        }
        return names;
    }
}
