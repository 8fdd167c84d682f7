// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.content.ContentProvider;

/** A row of the table its subclass's @Table names; mId is the row id, null until saved. */
public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    public final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row while it has no id, else updates the row with its id. Returns the id, or null
     * when the insert failed or a UNIQUE ... ON CONFLICT IGNORE constraint dropped it.
     */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        try {
            if (mId == null) {
                long id = Cache.openDatabase().insert(info.getTableName(), null, info.values(this));
                mId = id == -1 ? null : id;
            } else {
                Cache.openDatabase().update(info.getTableName(), info.values(this), info.getIdName() + "=?", new String[]{mId.toString()});
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        notifyChange(getClass(), mId);
        return mId;
    }

    public final void delete() {
        delete(getClass(), mId);
    }

    public static void delete(Class<? extends Model> type, long id) {
        TableInfo info = Cache.getTableInfo(type);
        Cache.openDatabase().delete(info.getTableName(), info.getIdName() + "=?", new String[]{String.valueOf(id)});
        notifyChange(type, id);
    }

    private static void notifyChange(Class<? extends Model> type, Long id) {
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(type, id), null);
    }

    /** Sets the fields from the cursor's columns of the same names; absent columns are skipped. */
    public void loadFromCursor(Cursor cursor) {
        Cache.getTableInfo(getClass()).fill(this, cursor);
    }
}
