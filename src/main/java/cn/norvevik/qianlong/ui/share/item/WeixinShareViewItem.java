/*
 * Shares to Weixin friends. At construction, setupPlatform builds two SDK handlers from the app id
 * and secret in ShareConstants, and the second one has d(true) set as well. shareWith converts the
 * message to Weixin content, sets it on the shared service and posts it. A success toast appears
 * only on status 200. The circle subclass reuses this setup.
 */
package cn.norvevik.qianlong.ui.share.item;

import android.content.Context;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.share.ShareConstants;
import cn.norvevik.qianlong.ui.share.message.AbstractShareMsgObject;
import cn.norvevik.qianlong.util.CommonUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.h;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class WeixinShareViewItem extends BaseSharePlatformItem {

	protected static final String LOG_TAG = "WeixinShareViewItem";

	public WeixinShareViewItem(Context c) {
		super(c);
	}

	@Override
	protected SHARE_MEDIA getShareMedia() {
		return SHARE_MEDIA.WEIXIN;
	}

	@Override
	public ShareConstants.ShareViewItemType getType() {
		return ShareConstants.ShareViewItemType.WEIXIN_FRIEND;
	}

	@Override
	protected void setupPlatform(Context context) {
		// This initSdk is a separate protected method, not an override of the base's private
		// initSdk, which already ran earlier in the base constructor.
		initSdk(context);
	}

	protected void initSdk(Context context) {
		// 添加微信平台
		com.umeng.socialize.weixin.a.a_2 wxHandler = new com.umeng.socialize.weixin.a.a_2(context, ShareConstants.weixinAppId, ShareConstants.weixinAppSecret);
		wxHandler.b(false);
		wxHandler.k();

		// 添加微信朋友圈
		com.umeng.socialize.weixin.a.a_2 wxCircleHander = new com.umeng.socialize.weixin.a.a_2(context, ShareConstants.weixinAppId, ShareConstants.weixinAppSecret);

		wxCircleHander.b(false);
		wxCircleHander.d(true);
		wxCircleHander.k();
	}

	@Override
	protected void shareWith(Context context, AbstractShareMsgObject msgObject) {
		postContent(context, msgObject.toWeixinContent(context));
	}

	private void postContent(final Context context, WeiXinShareContent content) {
		// Repeats the call the base constructor made, immediately before the content is set and
		// posted.
		socialService.c().o();
		socialService.a(content);

		socialService.a(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {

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
