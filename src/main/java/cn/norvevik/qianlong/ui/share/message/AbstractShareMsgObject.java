/*
 * Holds the title, description and content type of something to share and turns them into the SDK
 * content object for each platform. Callers pass a Bundle to setArguments, which keeps the Bundle
 * and has the subclass read its KEY_ entries into fields. The to*Content methods read those fields
 * later, so setArguments must come first.
 */
package cn.norvevik.qianlong.ui.share.message;

import android.content.Context;
import android.os.Bundle;

import cn.norvevik.qianlong.ui.share.ShareConstants;

import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

abstract public class AbstractShareMsgObject {
	public String title;
	public String desc;
	/**
	 * Not read from the Bundle by the parsing shown; callers assign it directly, and the
	 * converters treat null like a non-LIVEAPP type.
	 */
	public ShareConstants.ShareContentType contentType;

	static final public String KEY_TITLE = "cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TITLE";
	static final public String KEY_DESC = "cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_DESC";
	static final public String KEY_IMAGE = "cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_IMAGE";
	static final public String KEY_WEB_TARGET_URL = "cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_WEB_TARGET_URL";
	static final public String KEY_TARGET_ACTIVITY = "cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TARGET_ACTIVITY";
    static final public String KEY_NAME = "cn.norvevik.qianlong.KEY_NAME";
    static final public String KEY_COMPANY = "cn.norvevik.qianlong.KEY_COMPANY";

	private Bundle arguments;

	public Bundle getArguments() {
		return arguments;
	}

	public void setArguments(Bundle arguments) {
		this.arguments = arguments;
		// Parsing happens on every call, so a later Bundle overwrites all parsed fields, including
		// with null for keys it lacks.
		this.parseArguments(arguments);
	}

	abstract public WeiXinShareContent toWeixinContent(Context context);

	abstract public CircleShareContent toCircleContent(Context context);

	abstract public SinaShareContent toSinaContent(Context context);

	abstract protected void parseArguments(Bundle argument);
}
