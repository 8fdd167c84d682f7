// Stand-in for Umeng analytics (MobclickAgent): a small replacement written from the app's callers.
// Nothing is recorded or sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {}

    public static void onResume(Context context) {}

    public static void onPause(Context context) {}

    public static void onPageStart(String page) {}

    public static void onPageEnd(String page) {}

    /** Obfuscated aliases: b(Context,String) onEvent, b(Context) onResume, a(Context) onPause. */
    public static void b(Context context, String eventId) {}

    public static void b(Context context) {}

    public static void a(Context context) {}

    /** Obfuscated start-up switches (debug mode, activity duration tracking) and online config update. */
    public static void e(boolean on) {}

    public static void d(boolean on) {}

    public static void d(Context context) {}
}
