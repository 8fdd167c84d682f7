package cn.norvevik.qianlong.model;

import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Feed模型
 */
@Table(name = "feeds", id = "_id")
public class Feed extends Model {

    @Column(name = COL_FEED_ID, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    @SerializedName("id")
    public Integer feedId; //内容id
    @Column(name = COL_ORG_ID)
    public Integer orgId;//所属组织id
    @Column(name = COL_USER_ID)
    public Integer userId;// 用户id
    public String portrait;// 发布者头像
    public String realname;// 发布者名字
    public int credit; // 发布者信用等级
    @SerializedName("sex")
    public Integer gender;// 发布者性别

    @Column(name = COL_TYPE)
    public Integer type; // 内容类型 -
    // 1图文;2直播, 3我有,4有, 5新鲜, 8活动

    @Column(name = COL_TITLE)
    public String title; // 标题

    @Column(name = COL_CITY)
    public String city; // 内容所属城市

    @Column(name = COL_COMMENT_COUNT)
    @SerializedName("commentSum")
    public Integer commentCount; // 评论人数
    @Column(name = COL_HEHE_COUNT)
    @SerializedName("heheSum")
    public Integer heheCount; // 哈哈数量
    @Column(name = COL_FAVOR_COUNT)
    @SerializedName("zanSum")
    public Integer favorCount; // 赞人数

    @Column(name = COL_START_TIME)
    public Long startTime; // 活动开始时间
    @Column(name = COL_END_TIME)
    public Long endTime; // 活动结束时间

    @Column(name = COL_LOCATION)
    public String location; // 活动地点
    @Column(name = COL_GROUP_ID)
    public Long groupId; // 群chat id

    @Column(name = COL_CREATED_TIME)
    public Long createdTime; // 创建时间

    @Column(name = COL_UPDATED_TIME)
    public Long updatedTime; // 更新时间

    @Column(name = COL_CONTENT)
    public String content; // 内容

    @Column(name = COL_LINK_IMAGE)
    public String linkImage; // URL图片
    @Column(name = COL_LINK_TITLE)
    public String linkTitle; // URL标题
    @Column(name = COL_LINK_URL)
    public String linkUrl; // URL地址
    @Column(name = COL_LINK_DESC)
    @SerializedName("linkDescription")
    public String linkDesc; // URL简介

    @Column(name = COL_IS_STICK)
    public int isStick; // 是否置顶

    @Column(name = COL_EXPIRE_TIME)
    public Long expireTime; // 置顶过期时间

    @SerializedName("delete")
    public int state; // 内容状态: 0正常; 1删除
    @SerializedName("imageCount")
    @Column(name = COL_FEED_IMAGE_COUNT)
    public int feedImageCount; // 图片的个数
    @Column(name = COL_FEED_IMAGES)
    public String[] picList; // 图片
    @Column(name = COL_JOINED_USERS)
    public int[] joinedUserList; // 参与人列表

    @Column(name = COL_LIVE_IMAGES)
    @SerializedName("addPicList")
    public String[] liveImages; // 追加图片

    @Column(name = COL_JOINED)
    public String joined; // 活动参与状态

    @Column(name = COL_HEHE)
    public String hehe; // 该用户是否对该内容点了'哈哈'状态

    @Column(name = COL_ZAN)
    public String zan; // 该用户是否对该内容点了'赞'状态

    @Column(name = COL_COMPLAIN)
    public String complain; // 举报

    @Column(name = COL_IS_LAST_FEED)
    public Integer isLastFeed; // 是否为最后一条记录

    @Column(name = COL_IS_ORG_PUBLISH)
    public Integer isOrgPublish; // 是否为组织发布

    @Column(name = COL_IS_SECRETARY_PUBLISH)
    public int isSecretaryPublish; // 是否是小秘书发表的.

    @Column(name = COL_COVER_IMAGE)
    public String coverImage; //有封面图片的时候 返回封面图片, 没有为null


    public Feed() {
        super();
    }

    // 按 FEEDS_PROJECTION 的列顺序读取
    public void fillFromCursor(Cursor cursor) {
        feedId = cursor.isNull(0) ? null : cursor.getInt(0);
        orgId = cursor.isNull(1) ? null : cursor.getInt(1);
        type = cursor.isNull(2) ? null : cursor.getInt(2);
        title = cursor.isNull(3) ? null : cursor.getString(3);
        city = cursor.isNull(4) ? null : cursor.getString(4);
        commentCount = cursor.isNull(5) ? null : cursor.getInt(5);
        heheCount = cursor.isNull(6) ? null : cursor.getInt(6);
        favorCount = cursor.isNull(7) ? null : cursor.getInt(7);

        startTime = cursor.isNull(8) ? null : cursor.getLong(8);
        endTime = cursor.isNull(9) ? null : cursor.getLong(9);
        groupId = cursor.isNull(10) ? null : cursor.getLong(10);

        createdTime = cursor.isNull(11) ? null : cursor.getLong(11);
        String joinedUserListStr = cursor.getString(12);
        feedImageCount = cursor.getInt(13);
        userId = cursor.isNull(14) ? null : cursor.getInt(14);
        portrait = cursor.isNull(15) ? null : cursor.getString(15);
        realname = cursor.isNull(16) ? null : cursor.getString(16);

        gender = cursor.isNull(17) ? null : cursor.getInt(17);

        location = cursor.isNull(18) ? null : cursor.getString(18);
        content = cursor.isNull(19) ? null : cursor.getString(19);

        linkImage = cursor.isNull(20) ? null : cursor.getString(20);
        linkTitle = cursor.isNull(21) ? null : cursor.getString(21);
        linkUrl = cursor.isNull(22) ? null : cursor.getString(22);
        linkDesc = cursor.isNull(23) ? null : cursor.getString(23);
        isStick = cursor.isNull(24) ? 0 : cursor.getInt(24);
        expireTime = cursor.isNull(25) ? null : cursor.getLong(25);

        joined = cursor.isNull(26) ? null : cursor.getString(26);
        hehe = cursor.isNull(27) ? null : cursor.getString(27);
        zan = cursor.isNull(28) ? null : cursor.getString(28);
        complain = cursor.isNull(29) ? "false" : cursor.getString(29);
        isLastFeed = cursor.isNull(30) ? null : cursor.getInt(30);
        isOrgPublish = cursor.isNull(31) ? null : cursor.getInt(31);


        String picListStr = cursor.isNull(32) ? null : cursor.getString(32);
        String liveImagesStr = cursor.isNull(33) ? null : cursor.getString(33);
        credit = cursor.getInt(34);

        isSecretaryPublish = cursor.getInt(35);

        coverImage = cursor.isNull(36) ? null : cursor.getString(36);

        if (joinedUserListStr != null && joinedUserListStr.length() > 0) {
            String[] split = joinedUserListStr.split(",");
            joinedUserList = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                joinedUserList[i] = Integer.valueOf(split[i]);
            }
        } else {
            joinedUserList = new int[0];
        }

        if (picListStr != null) {
            String[] split = picListStr.split(",");
            picList = new String[split.length];
            for (int i = 0; i < split.length; i++) {
                picList[i] = split[i];
            }
        } else {
            picList = null;
        }

        if (liveImagesStr != null) {
            String[] split = liveImagesStr.split(",");
            liveImages = new String[split.length];
            for (int i = 0; i < split.length; i++) {
                liveImages[i] = split[i];
            }
        } else {
            liveImages = null;
        }
    }


    /**
     * To model list
     *
     * @param cursor
     * @return
     */
    public static List<Feed> parseList(Cursor cursor) {
        List<Feed> feedList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Feed feed = new Feed();
            feed.fillFromCursor(cursor);
            feedList.add(feed);
        }
        return feedList;
    }

    //Only add feed_`s field;
    public static final String COL_FEED_ID = "feed_feed_id";
    public static final String COL_ORG_ID = "feed_top_org_id";
    public static final String COL_USER_ID = "feed_user_id";

    public static final String COL_TYPE = "feed_type";
    public static final String COL_TITLE = "feed_title";
    public static final String COL_CITY = "feed_city";
    public static final String COL_COMMENT_COUNT = "feed_comment_count";
    public static final String COL_HEHE_COUNT = "feed_hehe_count";
    public static final String COL_FAVOR_COUNT = "feed_favor_count";

    public static final String COL_START_TIME = "feed_start_time";
    public static final String COL_END_TIME = "feed_end_time";
    public static final String COL_LOCATION = "feed_location";
    public static final String COL_GROUP_ID = "feed_group_id";
    public static final String COL_CREATED_TIME = "feed_created_time";
    public static final String COL_UPDATED_TIME = "feed_updated_time";
    public static final String COL_CONTENT = "feed_content";
    public static final String COL_LINK_IMAGE = "feed_link_image";
    public static final String COL_LINK_TITLE = "feed_link_title";
    public static final String COL_LINK_URL = "feed_link_url";
    public static final String COL_LINK_DESC = "feed_link_desc";
    public static final String COL_IS_STICK = "feed_is_stick";
    public static final String COL_EXPIRE_TIME = "feed_expire_time";

    public static final String COL_FEED_IMAGE_COUNT = "feed_feed_image_count";
    public static final String COL_FEED_IMAGES = "feed_feed_images"; // 逗号分隔的多张图片URL
    public static final String COL_JOINED_USERS = "feed_joined_users"; // 逗号分隔的用户id
    public static final String COL_LIVE_IMAGES = "feed_live_images"; // 逗号分隔的多张图片URL

    public static final String COL_JOINED = "feed_joined";
    public static final String COL_HEHE = "feed_hehe";
    public static final String COL_ZAN = "feed_zan";
    public static final String COL_COMPLAIN = "feed_complain";
    public static final String COL_IS_LAST_FEED = "feed_is_last_feed";
    public static final String COL_IS_ORG_PUBLISH = "feed_is_org_publish";
    public static final String COL_IS_SECRETARY_PUBLISH = "feed_is_secretary_publish";

    public static final String COL_COVER_IMAGE = "feed_cover_image";


    public static final String[] FEEDS_PROJECTION = new String[]{
            COL_FEED_ID,
            COL_ORG_ID,
            COL_TYPE,
            COL_TITLE,
            COL_CITY,
            COL_COMMENT_COUNT,
            COL_HEHE_COUNT,
            COL_FAVOR_COUNT,

            COL_START_TIME,
            COL_END_TIME,

            COL_GROUP_ID,
            COL_CREATED_TIME,

            COL_JOINED_USERS,
            COL_FEED_IMAGE_COUNT,

            COL_USER_ID,
            "user_portrait",
            "user_name",
            "user_gender",

            COL_LOCATION,

            COL_CONTENT,

            COL_LINK_IMAGE,
            COL_LINK_TITLE,
            COL_LINK_URL,
            COL_LINK_DESC,

            COL_IS_STICK,
            COL_EXPIRE_TIME,

            COL_JOINED,
            COL_HEHE,
            COL_ZAN,
            COL_COMPLAIN,
            COL_IS_LAST_FEED,
            COL_IS_ORG_PUBLISH,

            COL_FEED_IMAGES,
            COL_LIVE_IMAGES,
            "user_credit",
            COL_IS_SECRETARY_PUBLISH,
            COL_COVER_IMAGE
    };

    public static final int TYPE_IMAGE_TEXT = 1;
    public static final int TYPE_LIVEAPP = 2;
    public static final int TYPE_HAVE = 3;
    public static final int TYPE_WANT = 4;
    public static final int TYPE_NEWS = 5;
    public static final int TYPE_PARTY = 8;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DELETE = 1;
    public static final int IS_STICK_Y = 1;
    public static final int IS_STICK_N = 0;
    public static final int IS_LAST_FEED_Y = 1;
    public static final int IS_LAST_FEED_N = 0;
    public static final int IS_ORG_PUBLISH_Y = 1;
    public static final int IS_ORG_PUBLISH_N = 0;
    public static final int IS_SECRETARY_PUBLISH_Y = 1;
    public static final int IS_SECRETARY_PUBLISH_N = 0;


    public static final Uri CONTENT_FEEDS_URI = ContentProvider.createUri(Feed.class,
            null).buildUpon().appendPath("users").build();

    @Override
    public String toString() {
        return "Feed{" +
                "feedId=" + feedId +
                ", orgId=" + orgId +
                ", userId=" + userId +
                ", portrait='" + portrait + '\'' +
                ", realname='" + realname + '\'' +
                ", credit=" + credit +
                ", gender=" + gender +
                ", type=" + type +
                ", title='" + title + '\'' +
                ", city='" + city + '\'' +
                ", commentCount=" + commentCount +
                ", heheCount=" + heheCount +
                ", favorCount=" + favorCount +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", location='" + location + '\'' +
                ", groupId=" + groupId +
                ", createdTime=" + createdTime +
                ", updatedTime=" + updatedTime +
                ", content='" + content + '\'' +
                ", linkImage='" + linkImage + '\'' +
                ", linkTitle='" + linkTitle + '\'' +
                ", linkUrl='" + linkUrl + '\'' +
                ", linkDesc='" + linkDesc + '\'' +
                ", isStick=" + isStick +
                ", expireTime=" + expireTime +
                ", state=" + state +
                ", feedImageCount=" + feedImageCount +
                ", picList=" + Arrays.toString(picList) +
                ", joinedUserList=" + Arrays.toString(joinedUserList) +
                ", liveImages=" + Arrays.toString(liveImages) +
                ", joined='" + joined + '\'' +
                ", hehe='" + hehe + '\'' +
                ", zan='" + zan + '\'' +
                ", complain='" + complain + '\'' +
                ", isLastFeed=" + isLastFeed +
                ", isOrgPublish=" + isOrgPublish +
                ", isSecretaryPublish=" + isSecretaryPublish +
                ", coverImage=" + coverImage +
                '}';
    }
}
