// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.sso;

import android.content.Intent;

/** SSO handler (obfuscated UMSsoHandler). */
public abstract class f {
    public abstract int requestCode();

    /** authorizeCallBack: the result of the platform's authorisation activity; there is none here. */
    public void a(int requestCode, int resultCode, Intent data) {}
}
