// A small stand-in for the ActiveAndroid library, written from the app's callers.
package com.activeandroid.util;

/** android.util.Log, silent unless ActiveAndroid was initialized with logging enabled. */
public final class Log {
    private static boolean sEnabled = false;

    private Log() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static int i(String tag, String msg) {
        return sEnabled ? android.util.Log.i(tag, msg) : 0;
    }

    public static int w(String tag, String msg) {
        return sEnabled ? android.util.Log.w(tag, msg) : 0;
    }

    public static int e(String tag, String msg) {
        return sEnabled ? android.util.Log.e(tag, msg) : 0;
    }
}
