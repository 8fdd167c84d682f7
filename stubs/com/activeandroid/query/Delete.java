// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** DELETE FROM a model's table. */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
