/*
 * Inherits all behavior, unchanged, from Umeng's WeChat callback activity.
 */
package cn.norvevik.qianlong.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
