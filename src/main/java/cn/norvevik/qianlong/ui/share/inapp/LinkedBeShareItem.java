/*
 * Abstract ShareItem subclass with no members of its own; ChatShareItem and FeedLinkShareItem
 * extend it.
 */
package cn.norvevik.qianlong.ui.share.inapp;

import cn.norvevik.qianlong.ui.share.ShareItem;

public abstract class LinkedBeShareItem extends ShareItem {// 纯粹用于区分是否是
                                                           // 微信/微博分享
}
