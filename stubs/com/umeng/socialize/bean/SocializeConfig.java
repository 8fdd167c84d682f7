// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.bean;

import android.util.SparseArray;
import com.umeng.socialize.sso.f;

/** Service configuration: toasts and the registered SSO handlers. */
public class SocializeConfig {
    private final SparseArray<f> handlers = new SparseArray<>();

    /** closeToast: the SDK shows no toasts. */
    public void o() {}

    /** setSsoHandler */
    public void a(f handler) { handlers.put(handler.requestCode(), handler); }

    /** getSsoHandler(requestCode) */
    public f a(int requestCode) { return handlers.get(requestCode); }
}
