// Stand-in for Umeng analytics (an obfuscated alias of its event API): a small replacement written from
// the app's callers. Nothing is recorded or sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class b_2 {
    /** onEvent */
    public static void b(Context context, String eventId) {}

    /** onPageStart */
    public static void a(String page) {}

    /** onPageEnd */
    public static void b(String page) {}
}
