/*
 * Posts a prepared WeiXinShareContent to WeChat through the UMSocialService obtained for the
 * descriptor "com.umeng.share", the same descriptor ShareActivity uses when passing activity
 * results on. A WeChat handler is first built with the app id and secret from ShareConstants. The
 * content is then set on the service and posted with SHARE_MEDIA.WEIXIN.
 */
package cn.norvevik.qianlong.ui.share;

import android.content.Context;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.CommonUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.h;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 分享到微信
 */
public class WeiXinShare {
    public static void share(final Context context, WeiXinShareContent content) {
        UMSocialService mController = com.umeng.socialize.controller.b_2.a("com.umeng.share");
        com.umeng.socialize.weixin.a.a_2 mWxHandler = new com.umeng.socialize.weixin.a.a_2(
                context, ShareConstants.weixinAppId, ShareConstants.weixinAppSecret);
        mWxHandler.b(false);
        mWxHandler.k();

        mController.c().o();
        mController.a(content);

        mController.a(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {

            @Override
            public void a() {

            }

            @Override
            public void a(SHARE_MEDIA platform, int eCode, h entity) {
                // Only status code 200 shows the success toast; any other code ends with no
                // feedback.
                if (eCode == 200) {

                    CommonUtils.showToast(context, context.getString(R.string.share_success));
                }
            }
        });
    }
}
