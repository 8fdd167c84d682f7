// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid.serializer;

import android.text.TextUtils;

/**
 * String[] stored comma-joined ("a,b"), the form Feed.fillFromCursor splits. A null or empty array
 * is stored as NULL and read back as null, the value callers test before taking element 0.
 */
public class StringArraySerializer extends TypeSerializer {
    @Override
    public Class<?> getDeserializedType() {
        return String[].class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public Object serialize(Object data) {
        return data == null || ((String[]) data).length == 0 ? null : TextUtils.join(",", (String[]) data);
    }

    @Override
    public Object deserialize(Object data) {
        return data == null || ((String) data).length() == 0 ? null : ((String) data).split(",");
    }
}
