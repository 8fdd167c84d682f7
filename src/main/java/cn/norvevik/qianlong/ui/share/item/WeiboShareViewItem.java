/*
 * Shares a message object to the SINA platform. shareWith always goes through authorizeAndShare,
 * which converts the message to Sina content. It then either posts the content at once or first
 * starts the SDK authorization call and posts from its success callback. postContent reports
 * completion to the hosting ShareActivity and closes that activity only when the status is 200.
 */
package cn.norvevik.qianlong.ui.share.item;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.share.ShareConstants;
import cn.norvevik.qianlong.ui.share.activity.ShareActivity;
import cn.norvevik.qianlong.ui.share.message.AbstractShareMsgObject;
import cn.norvevik.qianlong.util.CommonUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.h;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.utils.k;

public class WeiboShareViewItem extends BaseSharePlatformItem {

	private static final String LOG_TAG = "WeiboShareViewItem";

	public WeiboShareViewItem(Context c) {
		super(c);
	}

	@Override
	protected SHARE_MEDIA getShareMedia() {
		return SHARE_MEDIA.SINA;
	}

	@Override
	public ShareConstants.ShareViewItemType getType() {
		return ShareConstants.ShareViewItemType.WEIBO;
	}

	@Override
	protected void setupPlatform(Context c) {
		// Called from the base constructor, so it runs before any statement in this class's
		// constructor body.
		socialService.c().a(new com.umeng.socialize.sso.c());
	}

	@Override
	protected void shareWith(Context context, AbstractShareMsgObject msgObject) {
		authorizeAndShare(context, msgObject);
	}

	/**
	 * Posts through socialService.b rather than a, and shows the completion toast whatever status
	 * code arrives, unlike postContent.
	 */
	private void postWithoutAuth(final Context context, AbstractShareMsgObject msgObject) {
		SinaShareContent content = msgObject.toSinaContent(context);
		socialService.a(content);

		socialService.b(context, getShareMedia(), new SocializeListeners.SnsPostListener() {

			@Override
			public void a() {
				Log.d(LOG_TAG, "分享开始");
			}

			@Override
			public void a(SHARE_MEDIA platform, int stCode, h entity) {
				Toast.makeText(context, "分享完成", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void authorizeAndShare(final Context context, AbstractShareMsgObject msgObject) {
		// Built before the branch and made final so that both the direct path and the
		// authorization success callback post the same content object.
		final SinaShareContent content = msgObject.toSinaContent(context);
		// When k.a returns false for SINA, posting waits for the authorization callback; otherwise
		// the content is posted immediately.
		if (!k.a(context, getShareMedia())) {
			
			Log.d(this.getClass().getSimpleName(), "微博授权");
			
			socialService.a(context, getShareMedia(), new SocializeListeners.UMAuthListener() {

				@Override
				public void a(SHARE_MEDIA arg0) {
					Log.d(LOG_TAG, "share cancel");

				}

				@Override
				public void a(SocializeException arg0, SHARE_MEDIA arg1) {
					Log.e(LOG_TAG, "share error");
					arg0.printStackTrace();

				}

				@Override
				public void a(Bundle arg0, SHARE_MEDIA arg1) {
					// Only this success callback posts; the cancel and error callbacks above just
					// log, so a cancelled or failed authorization shares nothing and shows no
					// message.
					WeiboShareViewItem.this.postContent(context, content);
				}

				@Override
				public void b(SHARE_MEDIA arg0) {
					Log.d(LOG_TAG, "share start");
				}

			});
		} else {
			postContent(context, content);
		}
	}
	
	private void postContent(final Context context, SinaShareContent content) {
		// The content is set on the shared service first, then the post call is issued with the
		// platform from getShareMedia.
		socialService.a(content);
		
		socialService.a(context, getShareMedia(), new SocializeListeners.SnsPostListener() {

			@Override
			public void a() {

			}

			@Override
			public void a(SHARE_MEDIA arg0, int commentState, h arg2) {
				((ShareActivity) context).onShareComplete();
				// The context must be a ShareActivity or these casts throw ClassCastException.
				// onShareComplete has already run for any status, but only 200 finishes the
				// activity and shows the success toast.
				if (commentState == 200) {
					((ShareActivity) context).finishWithAnimation();
					Log.d(this.getClass().getSimpleName(), "分享完成");
					CommonUtils.showToast(context, context.getString(R.string.share_success));
				} else {
					// Any other status is only logged, leaving the activity open.
					Log.d(this.getClass().getSimpleName(), "commentState=" + commentState);
				}
			}
		});
	}
}
