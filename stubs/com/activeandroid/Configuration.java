// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid;

import android.content.Context;

/** Where ActiveAndroid keeps its data: the application context and the database file name. */
public class Configuration {
    private final Context mContext;
    private final String mDatabaseName;

    private Configuration(Context context, String databaseName) {
        mContext = context;
        mDatabaseName = databaseName;
    }

    Context getContext() {
        return mContext;
    }

    String getDatabaseName() {
        return mDatabaseName;
    }

    public static class Builder {
        private final Context mContext;
        private String mDatabaseName = "Application.db";

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder setDatabaseName(String databaseName) {
            mDatabaseName = databaseName;
            return this;
        }

        public Configuration create() {
            return new Configuration(mContext, mDatabaseName);
        }
    }
}
