// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA { WEIXIN, WEIXIN_CIRCLE, SINA }
