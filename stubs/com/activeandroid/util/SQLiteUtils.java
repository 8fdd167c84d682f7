// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    /**
     * One model per row of cursor, from its first row on, each filled by its own (possibly
     * overridden) loadFromCursor. The cursor is left open: callers pass loader cursors.
     */
    public static <T extends Model> List<T> processCursor(Class<T> type, Cursor cursor) {
        return load(type, cursor, false);
    }

    /** The int in the first column of the first row, 0 when there is no row. */
    public static int intQuery(String sql, String[] selectionArgs) {
        Cursor cursor = Cache.openDatabase().rawQuery(sql, selectionArgs);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Runs a query on type's table and fills the models by column name. */
    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, String[] selectionArgs) {
        Cursor cursor = Cache.openDatabase().rawQuery(sql, selectionArgs);
        try {
            return load(type, cursor, true);
        } finally {
            cursor.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Model> List<T> load(Class<? extends Model> type, Cursor cursor, boolean byName) {
        List<T> entities = new ArrayList<T>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    T entity = (T) type.newInstance();
                    if (byName) {
                        Cache.getTableInfo(type).fill(entity, cursor);
                    } else {
                        entity.loadFromCursor(cursor);
                    }
                    entities.add(entity);
                } while (cursor.moveToNext());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return entities;
    }
}
