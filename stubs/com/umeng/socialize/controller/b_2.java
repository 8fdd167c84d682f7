// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

/** Service factory (obfuscated UMServiceFactory): one service per descriptor. */
public class b_2 {
    private static final Map<String, UMSocialService> services = new HashMap<>();

    /** getUMSocialService */
    public static synchronized UMSocialService a(String descriptor) {
        UMSocialService s = services.get(descriptor);
        if (s == null) services.put(descriptor, s = new UMSocialService());
        return s;
    }
}
