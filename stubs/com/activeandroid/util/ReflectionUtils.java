// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid.util;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** True when superClass is a proper superclass of type (not type itself, not an interface). */
    public static boolean isSubclassOf(Class<?> type, Class<?> superClass) {
        for (Class<?> c = type.getSuperclass(); c != null; c = c.getSuperclass()) {
            if (c == superClass) {
                return true;
            }
        }
        return false;
    }
}
