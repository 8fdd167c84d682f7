// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.controller;

import android.content.Context;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;

/**
 * The share service. No WeChat or Weibo client is installed here, so every share and authorisation
 * ends as the SDK ends it then: a post reports 40002 (ST_CODE_ERROR), an authorisation an error.
 */
public class UMSocialService {
    public static final int ST_CODE_ERROR = 40002;
    private final SocializeConfig config = new SocializeConfig();
    private BaseShareContent media;

    /** getConfig */
    public SocializeConfig c() { return config; }

    /** setShareMedia */
    public void a(BaseShareContent media) { this.media = media; }

    /** postShare */
    public void a(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener l) {
        l.a();
        l.a(platform, ST_CODE_ERROR, new com.umeng.socialize.bean.h());
    }

    /** directShare */
    public void b(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener l) { a(context, platform, l); }

    /** doOauthVerify */
    public void a(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener l) {
        l.b(platform);
        l.a(new SocializeException(platform + " client is not installed"), platform);
    }
}
