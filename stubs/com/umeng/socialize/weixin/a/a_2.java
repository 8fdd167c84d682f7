// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.weixin.a;

import android.content.Context;

/** WeChat platform handler (obfuscated UMWXHandler). */
public class a_2 {
    public a_2(Context context, String appId, String appSecret) {}

    /** A boolean option of the handler; it changes nothing here. */
    public a_2 b(boolean on) { return this; }

    /** setToCircle */
    public a_2 d(boolean toCircle) { return this; }

    /** addToSocialSDK */
    public void k() {}
}
