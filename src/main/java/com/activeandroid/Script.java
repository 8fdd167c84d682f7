/*
 * Abstract SQLite script that subclasses fill in with statements, a version and a run flag; its
 * comparison sorts lower versions first.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Script implements Comparable<Script> {

    public abstract void execute(SQLiteDatabase db);

    public abstract int getVersion();
    
    public abstract boolean getIsNeedExecute();

    @Override
    public int compareTo(Script other) {
        return getVersion() - other.getVersion();
    }
}
