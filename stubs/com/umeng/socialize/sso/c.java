// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.sso;

/** Sina Weibo SSO handler (obfuscated SinaSsoHandler). */
public class c extends f {
    @Override
    public int requestCode() { return 5650; }
}
