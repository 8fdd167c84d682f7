// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid.content;

import android.app.ActivityThread;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * Serves each table at content://<authority>/<lower-case table name>[/<id>]; the authority is the
 * package name. Creating the provider initializes ActiveAndroid with getConfiguration().
 */
public class ContentProvider extends android.content.ContentProvider {
    private static String sAuthority;

    @Override
    public boolean onCreate() {
        sAuthority = getAuthority();
        ActiveAndroid.initialize(getConfiguration(), false);
        return true;
    }

    protected String getAuthority() {
        return getContext().getPackageName();
    }

    protected Configuration getConfiguration() {
        return new Configuration.Builder(getContext()).create();
    }

    public static Uri createUri(Class<? extends Model> type, Long id) {
        // ActiveAndroid concatenates whatever authority it holds, with no fallback to the current
        // application's package name.
        if (sAuthority == null) {
            // a model's URI constant may be built before the provider exists
            sAuthority = ActivityThread.currentApplication().getPackageName();
        }
        return Uri.parse("content://" + sAuthority + "/" + type.getAnnotation(Table.class).name().toLowerCase()
                + (id == null ? "" : "/" + id));
    }

    /** The table that the URI's first path segment names. */
    protected static String getTableName(Uri uri) {
        // ActiveAndroid resolves the table through a UriMatcher built in onCreate from the
        // registered models. Here any first segment is taken as the table name.
        return uri.getPathSegments().get(0);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor." + (uri.getPathSegments().size() > 1 ? "item" : "dir") + "/vnd." + sAuthority + "." + getTableName(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = Cache.openDatabase().query(getTableName(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = Cache.openDatabase().insert(getTableName(uri), null, values);
        if (id == -1) {
            return null;
        }
        Uri row = Uri.withAppendedPath(uri, String.valueOf(id));
        notifyChange(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = Cache.openDatabase().update(getTableName(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = Cache.openDatabase().delete(getTableName(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
