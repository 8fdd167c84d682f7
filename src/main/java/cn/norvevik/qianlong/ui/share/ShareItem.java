/*
 * Base for one share target: ShareActivity draws iconResId and title in its grid, and on a tap
 * records eventName, calls performShare, then checks getType.
 */
package cn.norvevik.qianlong.ui.share;

import android.content.Context;

import cn.norvevik.qianlong.ui.share.message.AbstractShareMsgObject;

public abstract class ShareItem {
    public String eventName;
    public int iconResId;
    public String title;
    public AbstractShareMsgObject bundleProvider;

    public abstract ShareConstants.ShareViewItemType getType();

    public abstract void performShare(Context context);
}
