// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UPDATE a model's table SET .. [WHERE ..]; set and where change this statement and return it. The
 * SET arguments are bound before the WHERE ones, each as its own type.
 */
public final class Update {
    private final Class<? extends Model> mType;
    private String mSet;
    private Object[] mSetArguments = new Object[0];
    private String mWhere;
    private Object[] mWhereArguments = new Object[0];

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Update set(String set, Object... args) {
        mSet = set;
        mSetArguments = args;
        return this;
    }

    public Update where(String where, Object... args) {
        mWhere = where;
        mWhereArguments = args;
        return this;
    }

    public void execute() {
        List<Object> args = new ArrayList<Object>(Arrays.asList(mSetArguments));
        args.addAll(Arrays.asList(mWhereArguments));
        Cache.openDatabase().execSQL("UPDATE " + Cache.getTableInfo(mType).getTableName() + " SET " + mSet
                + (mWhere == null ? "" : " WHERE " + mWhere), args.toArray());
    }
}
