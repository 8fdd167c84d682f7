/*
 * In-app feed target: it asks URLLinkContentPublishActivity for a publish intent built from the
 * message arguments and starts it.
 */
package cn.norvevik.qianlong.ui.share.inapp;

import android.content.Context;
import android.content.Intent;

import cn.norvevik.qianlong.ui.feed.activity.URLLinkContentPublishActivity;
import cn.norvevik.qianlong.ui.share.ShareConstants;

public class FeedLinkShareItem extends LinkedBeShareItem {

    @Override
    public ShareConstants.ShareViewItemType getType() {
        return ShareConstants.ShareViewItemType.LINKEDBE_FEED;
    }

    @Override
    public void performShare(Context context) {
        Intent intent = URLLinkContentPublishActivity.createIntent(context, 2,
                bundleProvider.getArguments());
        // A null intent means there is nothing to open, so the tap does nothing here.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

}
