/*
 * Base for share items bound to one social platform. Each instance gets a social service object
 * and records its platform from the subclass. The constructor runs the subclass's platform setup.
 * performShare passes the inherited message object to the subclass's shareWith.
 */
package cn.norvevik.qianlong.ui.share.item;

import android.content.Context;

import cn.norvevik.qianlong.ui.share.ShareItem;
import cn.norvevik.qianlong.ui.share.message.AbstractShareMsgObject;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

abstract public class BaseSharePlatformItem extends ShareItem {
	protected UMSocialService socialService = com.umeng.socialize.controller.b_2.a("com.umeng.share");
	public SHARE_MEDIA shareMedia;

	{
		// Instance initializers run before the constructor body but after super(), so this
		// overridable call happens before subclass fields are initialized; the overrides shown
		// return enum constants, which is why that is harmless.
		shareMedia = getShareMedia();
	}

	public BaseSharePlatformItem(Context c) {
		initSdk(c);
		setupPlatform(c);
	}

	private void initSdk(Context context) {
		socialService.c().o();
	}

	protected abstract SHARE_MEDIA getShareMedia();

	protected abstract void setupPlatform(Context c);
	
	@Override
	public void performShare(Context context) {
		shareWith(context, bundleProvider);
	}
	
	abstract protected void shareWith(Context c, AbstractShareMsgObject msgObject);
}
