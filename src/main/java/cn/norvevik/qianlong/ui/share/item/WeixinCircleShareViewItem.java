/*
 * Variant for the Weixin circle platform that keeps the parent's handler setup. It overrides
 * performShare to post the message's circle content directly, and shows the success toast only on
 * status 200.
 */
package cn.norvevik.qianlong.ui.share.item;

import android.content.Context;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.share.ShareConstants;
import cn.norvevik.qianlong.util.CommonUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.h;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.weixin.media.CircleShareContent;

public class WeixinCircleShareViewItem extends WeixinShareViewItem {

	public WeixinCircleShareViewItem(Context c) {
		super(c);
	}

	@Override
	public ShareConstants.ShareViewItemType getType() {
		return ShareConstants.ShareViewItemType.WEIXIN_CIRCLE;
	}

	@Override
	protected SHARE_MEDIA getShareMedia() {
		return SHARE_MEDIA.WEIXIN_CIRCLE;
	}

	@Override
	public void performShare(Context context) {
		// Skips shareWith, so the parent's Weixin conversion and post are not run for this item;
		// bundleProvider must already hold a message object.
		postContent(context, bundleProvider.toCircleContent(context));
	}

	private void postContent(final Context context, CircleShareContent content) {
		socialService.a(content);

		// The platform is passed as a constant rather than through getShareMedia, though both give
		// WEIXIN_CIRCLE here.
		socialService.a(context, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {

			@Override
			public void a() {

			}

			@Override
			public void a(SHARE_MEDIA arg0, int commentState, h arg2) {
				if (commentState == 200) {
					CommonUtils.showToast(context, context.getString(R.string.share_success));
				}
			}
		});
	}
}
