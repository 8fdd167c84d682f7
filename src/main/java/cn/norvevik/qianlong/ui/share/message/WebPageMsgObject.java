/*
 * Web page share message. It reads title, description, image and target URL from the argument
 * Bundle and builds Weixin, Sina and Weixin circle content from them. All three converters set the
 * target URL, choose an image, then set description and title only when they are non-empty. The
 * Sina converter also appends the target URL to the description text.
 */
package cn.norvevik.qianlong.ui.share.message;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.share.ShareConstants;

import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class WebPageMsgObject extends AbstractShareMsgObject {

	/**
	 * Passed to UMImage as given; when null or empty, a bundled drawable is used instead.
	 */
	public String image;
	public String targetUrl;

	@Override
	public void parseArguments(Bundle argument) {
		// Bundle.getString returns null for a missing key, so an absent entry leaves its field
		// null; a null Bundle throws NullPointerException here.
		title = argument.getString(KEY_TITLE);
		desc = argument.getString(KEY_DESC);
		image = argument.getString(KEY_IMAGE);
		targetUrl = argument.getString(KEY_WEB_TARGET_URL);
	}

	@Override
	public String toString() {
		return "WebPageMsgObj [image=" + image + ", targetUrl=" + targetUrl + ", title=" + title + ", desc=" + desc + "]";
	}

	@Override
	public WeiXinShareContent toWeixinContent(Context context) {
		WeiXinShareContent wxContent = new WeiXinShareContent();
		wxContent.setTargetUrl(targetUrl);
		// Image choice: a non-empty image string wins. Otherwise LIVEAPP content gets the liveapp
		// icon, and any other type or a null contentType gets the general default picture.
		if (image != null && !TextUtils.isEmpty(image)) {
			wxContent.setShareImage(new UMImage(context, image));
		} else {
		    if (contentType != null) {
    		    if (contentType == ShareConstants.ShareContentType.LIVEAPP) {
    			    wxContent.setShareImage(new UMImage(context, R.drawable.ico_liveapp_default));
    		    } else {
    			    wxContent.setShareImage(new UMImage(context, R.drawable.pic_share_default));
    		    }
		    } else {
                wxContent.setShareImage(new UMImage(context, R.drawable.pic_share_default));
		    }
		}

		// Null or empty description and title are skipped, leaving those fields unset on the new
		// object.
		if (desc != null && !TextUtils.isEmpty(desc)) {
			wxContent.setShareContent(desc);
		}

		if (title != null && !TextUtils.isEmpty(title)) {
			wxContent.setTitle(title);
		}
		return wxContent;
	}

	@Override
	public SinaShareContent toSinaContent(Context context) {
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setTargetUrl(targetUrl);
		// Same image fallback as the Weixin converter.
		if (image != null && !TextUtils.isEmpty(image)) {
			sinaContent.setShareImage(new UMImage(context, image));
		} else {
            if (contentType != null) {
                if (contentType == ShareConstants.ShareContentType.LIVEAPP) {
                    sinaContent.setShareImage(new UMImage(context, R.drawable.ico_liveapp_default));
                } else {
                    sinaContent.setShareImage(new UMImage(context, R.drawable.pic_share_default));
                }
            } else {
                sinaContent.setShareImage(new UMImage(context, R.drawable.pic_share_default));
            }
		}

		if (desc != null && !TextUtils.isEmpty(desc)) {
			// No separator is added: desc "News " with targetUrl "u1" gives "News u1", and a null
			// targetUrl appends the text "null".
			sinaContent.setShareContent(desc + targetUrl);
		}

		if (title != null && !TextUtils.isEmpty(title)) {
			sinaContent.setTitle(title);
		}
		return sinaContent;
	}

	@Override
	public CircleShareContent toCircleContent(Context context) {
		CircleShareContent circleContent = new CircleShareContent();
		circleContent.setTargetUrl(targetUrl);
		// Same image fallback and empty-text checks as the Weixin converter, with no URL added to
		// the text.
		if (image != null && !TextUtils.isEmpty(image)) {
			circleContent.setShareImage(new UMImage(context, image));
		} else {
            if (contentType != null) {
                if (contentType == ShareConstants.ShareContentType.LIVEAPP) {
                    circleContent.setShareImage(new UMImage(context, R.drawable.ico_liveapp_default));
                } else {
                    circleContent.setShareImage(new UMImage(context, R.drawable.pic_share_default));
                }
            } else {
                circleContent.setShareImage(new UMImage(context, R.drawable.pic_share_default));
            }
		}

		if (desc != null && !TextUtils.isEmpty(desc)) {
			circleContent.setShareContent(desc);
		}

		if (title != null && !TextUtils.isEmpty(title)) {
			circleContent.setTitle(title);
		}
		return circleContent;
	}
}
