// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.utils;

import android.content.Context;
import com.umeng.socialize.bean.SHARE_MEDIA;

/** Obfuscated OauthHelper. */
public class k {
    /** isAuthenticated: no platform is ever authorised here. */
    public static boolean a(Context context, SHARE_MEDIA platform) { return false; }
}
