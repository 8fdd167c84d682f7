package cn.norvevik.qianlong.bean;

/**
 * Per-type unread keys for the main-feed type entries (FeedMainFooter). FeedAdvice only writes
 * its "org"/"user" keys (FeedAdvice.unreadKey), so those fall through to the image-text entry.
 */
public class FeedKeys {

    public static String buildKey(int feedType, int isOrgPublish) {
        return feedType + "-" + isOrgPublish;
    }
}
