// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Creates the tables; its version is the highest Script version (1 without scripts). An upgrade
 * from old to new creates missing tables, then runs, in version order, each script with
 * old < version <= new whose getIsNeedExecute() is true.
 */
final class DatabaseHelper extends SQLiteOpenHelper {
    private final List<TableInfo> mTables;
    private final List<Script> mScripts;

    DatabaseHelper(Configuration configuration, List<TableInfo> tables, List<Script> scripts) {
        super(configuration.getContext(), configuration.getDatabaseName(), null,
                scripts.isEmpty() ? 1 : Math.max(1, scripts.get(scripts.size() - 1).getVersion()));
        mTables = tables;
        mScripts = scripts;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (TableInfo table : mTables) {
            db.execSQL(table.createSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
        for (Script script : mScripts) {
            if (script.getVersion() > oldVersion && script.getVersion() <= newVersion && script.getIsNeedExecute()) {
                script.execute(db);
            }
        }
    }
}
