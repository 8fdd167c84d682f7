package cn.norvevik.qianlong.util;

import android.content.Context;

import cn.norvevik.qianlong.R;

/**
 * Share links, built from format strings as CircleFragment builds app_org_share_url.
 */
public class ShareUrls {

    public static String getCardShareUrl(Context context, int orgId, int userId) {
        return context.getString(R.string.card_share_url, orgId, userId);
    }

    public static String getFeedShareUrl(Context context, Integer feedId) {
        return context.getString(R.string.feed_share_url, feedId);
    }
}
