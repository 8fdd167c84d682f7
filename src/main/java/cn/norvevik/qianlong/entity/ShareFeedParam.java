/*
 * Carries a share type and feed id. toString prints only feedId.
 */
package cn.norvevik.qianlong.entity;

public class ShareFeedParam {
    public int shareType;
    public int feedId;

    @Override
    public String toString() {
        return "ShareFeedParam{" +
                "feedId=" + feedId +
                '}';
    }
}
