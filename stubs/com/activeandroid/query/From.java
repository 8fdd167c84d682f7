// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.SQLiteUtils;

import java.util.List;

/**
 * The FROM part of a Select or a Delete. where and orderBy change this query and return it;
 * where arguments are bound as strings in a select, as their own type in a delete.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private Object[] mArguments = new Object[0];
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String where, Object... args) {
        mWhere = where;
        mArguments = args;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    private String sql(String head, String tail) {
        return head + " FROM " + Cache.getTableInfo(mType).getTableName() + (mWhere == null ? "" : " WHERE " + mWhere)
                + (mOrderBy == null ? "" : " ORDER BY " + mOrderBy) + tail;
    }

    private String[] arguments() {
        String[] args = new String[mArguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(mArguments[i]);
        }
        return args;
    }

    /** The matching models, filled by column name; a delete returns null. */
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            Cache.openDatabase().execSQL(sql("DELETE", ""), mArguments);
            Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(mType, null), null);
            return null;
        }
        return SQLiteUtils.rawQuery(mType, sql("SELECT *", ""), arguments());
    }

    /** The first matching model, or null when none matches. */
    public <T extends Model> T executeSingle() {
        List<T> result = SQLiteUtils.rawQuery(mType, sql("SELECT *", " LIMIT 1"), arguments());
        return result.isEmpty() ? null : result.get(0);
    }

    public int count() {
        return SQLiteUtils.intQuery(sql("SELECT COUNT(*)", ""), arguments());
    }
}
