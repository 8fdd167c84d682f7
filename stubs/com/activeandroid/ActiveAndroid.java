// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid;

import com.activeandroid.util.Log;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /** Opens the configured database; does nothing while one is open (dispose closes it). */
    public static void initialize(Configuration configuration, boolean loggingEnabled) {
        Log.setEnabled(loggingEnabled);
        Cache.initialize(configuration);
    }

    public static void dispose() {
        Cache.dispose();
    }

    /** Models are not cached by this stand-in: every query reads the database. */
    public static void clearCache() {
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
