package cn.norvevik.qianlong.model;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

import cn.norvevik.qianlong.session.AccountStore;

/**
 * 动态提醒模型
 */
@Table(name = "feed_advices", id = "_id")
public class FeedAdvice extends Model {
    @Column(name = COL_TOP_ORG_ID,
            onUniqueConflicts = {Column.ConflictAction.REPLACE},
            uniqueGroups = {"xxx"})
    public int topOrgId; // 顶级组织id
    @Column(name = COL_FEED_TYPE_KEY,
            onUniqueConflicts = {Column.ConflictAction.REPLACE},
            uniqueGroups = {"xxx"})
    public String feedTypeKey; // 动态的类型: 我的组织[org], 我的同学(user)
    @Column(name = COL_ADVICE_COUNT)
    public int count; // 数量

    public static final String COL_TOP_ORG_ID = "feed_advice_top_org";
    public static final String COL_FEED_TYPE_KEY = "feed_advice_feed_type_key";
    public static final String COL_ADVICE_COUNT = "feed_advice_advice_count";

    public static final String UNREAD_KEY_USER = "user"; //用户动态对应的key
    public static final String UNREAD_KEY_ORG = "org"; //组织动态对应的key


    public static String unreadKey(boolean isFromOrg) {
        return isFromOrg ? UNREAD_KEY_ORG : UNREAD_KEY_USER;
    }

    /**
     * 当前组织下该类型的提醒数量加一
     */
    public static void incrementCount(String feedTypeKey) {
        int orgId = AccountStore.getInstance().getOrgId();
        FeedAdvice feedAdvice = new Select().from(FeedAdvice.class)
                .where(COL_TOP_ORG_ID + "=? and " + COL_FEED_TYPE_KEY + "=?",
                        orgId, feedTypeKey
                ).executeSingle();
        if (feedAdvice == null) {
            feedAdvice = new FeedAdvice();
            feedAdvice.topOrgId = orgId;
            feedAdvice.feedTypeKey = feedTypeKey;
        }
        feedAdvice.count++;
        feedAdvice.save();
    }




    /**
     * 重置个人动态
     */
    public static void resetUserCount() {
        int orgId = AccountStore.getInstance().getOrgId();
        new Update(FeedAdvice.class)
                .set(COL_ADVICE_COUNT + "=?", 0)
                .where(COL_TOP_ORG_ID + "=? and " + COL_FEED_TYPE_KEY + "=?",
                        orgId, UNREAD_KEY_USER)
                .execute();

        Cache.getContext().getContentResolver().notifyChange(
                ContentProvider.createUri(FeedAdvice.class, null), null);
    }


    /**
     * 重置组织动态
     */
    public static void resetOrgCount(){
        int orgId = AccountStore.getInstance().getOrgId();
        new Update(FeedAdvice.class)
                .set(COL_ADVICE_COUNT + "=?", 0)
                .where(COL_TOP_ORG_ID + "=? and " + COL_FEED_TYPE_KEY + "=?",
                        orgId, UNREAD_KEY_ORG)
                .execute();
        Cache.getContext().getContentResolver().notifyChange(
                ContentProvider.createUri(FeedAdvice.class, null), null);
    }

    /**
     * 获取Feed提醒数量.
     */
    public static int sumCounts(List<FeedAdvice> feedAdvices) {
        int sum = 0;
        for (FeedAdvice feedAdvice : feedAdvices) {
            sum += feedAdvice.count;
        }
        return sum;
    }

}
