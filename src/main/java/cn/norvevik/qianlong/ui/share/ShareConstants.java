/*
 * Holds the WeChat app id and secret that WeiXinShare hands to its handler, plus enums naming the
 * share targets and the kinds of shared content.
 */
package cn.norvevik.qianlong.ui.share;

public class ShareConstants {
    public static String weixinAppId = "YOUR_WEIXIN_APP_ID";// 开发者的appid
    public static String weixinAppSecret = "YOUR_WEIXIN_APP_SECRET";// 开发者的Secret

    public enum ShareViewItemType {
        WEIXIN_FRIEND,
        WEIXIN_CIRCLE,
        WEIBO,
        LINKEDBE_CHAT,
        LINKEDBE_FEED
    }

    public enum ShareContentType {
        LIVEAPP,
        FEED,
        CARD
    }
}
