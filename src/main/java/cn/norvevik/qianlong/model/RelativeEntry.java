/*
 * Maps rows of the relatives table, each a reply tied to a feed, to an ActiveAndroid model that
 * Gson can also fill from server JSON through the SerializedName keys. Stored rows are refreshed
 * in place with update, which keeps the local isNew flag. For display, RELATED_PROJECTION is
 * queried against CONTENT_RELATED_URI, and readFromCursor copies each result row into an instance
 * by fixed index. That step also fills the user fields (gender, portrait, name, credit), which
 * this table does not store. The projection order and the cursor indexes must be changed together.
 */
package cn.norvevik.qianlong.model;

import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.google.gson.annotations.SerializedName;

/**
 * Rows are keyed by the _id column, while commentId (JSON key id) is unique with REPLACE on
 * conflict, so inserting a reply whose commentId already exists deletes the old row and writes the
 * new one. realname, gender, portrait and credit carry no Column annotation and are not persisted;
 * they are filled only from JSON or by readFromCursor.
 */
@Table(id = "_id", name = "relatives")
public class RelativeEntry extends Model {

    /**
     * Extends the model's provider URI with a users segment; the user_ columns in
     * RELATED_PROJECTION are not columns of this table, and TableNames.JOIN_RELATIVES_USERS is the
     * join that pairs each r_from_id with users.user_user_id.
     */
    public static final Uri CONTENT_RELATED_URI = ContentProvider.createUri(RelativeEntry.class, null).buildUpon().appendPath("users").build();

    public static final String COL_COMMENT_ID = "r_comment_id";
    public static final String COL_PARENT_ID = "r_parent_id";
    public static final String COL_FEED_ID = "r_feed_id";
    public static final String COL_FEED_CONTENT = "r_feed_content";
    public static final String COL_TOP_ORG_ID = "r_top_org_id";
    public static final String COL_FEED_STATE = "r_feed_state";
    public static final String COL_UPDATE_TIME = "r_update_time";
    public static final String COL_FROM_ID = "r_from_id";
    public static final String COL_COMMENT_STATE = "r_comment_state";
    public static final String COL_COMMENT_TYPE = "r_comment_type";
    public static final String COL_FEED_TYPE = "r_feed_type";
    public static final String COL_PIC_URL = "r_pic_url";
    public static final String COL_CONTENT = "r_content";
    public static final String COL_LINK_IMAGE = "r_link_image";
    public static final String COL_LINK_URL = "r_link_url";
    public static final String COL_LINK_DESC = "r_link_desc";
    public static final String COL_LINK_TITLE = "r_link_title";
    public static final String COL_IS_NEW = "r_is_new";

    // 列顺序与 readFromCursor 中的下标一致
    public static String[] RELATED_PROJECTION = new String[]{
            COL_COMMENT_ID,
            COL_PARENT_ID,
            COL_FEED_ID,
            COL_FEED_CONTENT,
            COL_FEED_STATE,
            COL_UPDATE_TIME,
            COL_FROM_ID,
            "user_gender",
            "user_portrait",
            "user_name",
            COL_COMMENT_TYPE,
            COL_FEED_TYPE,
            COL_PIC_URL,
            COL_CONTENT,
            COL_LINK_IMAGE,
            COL_LINK_URL,
            COL_LINK_DESC,
            COL_LINK_TITLE,
            COL_TOP_ORG_ID,
            COL_IS_NEW,
            "user_credit"
    };

    /***
     * 回复的id
     */
    @Column(name = COL_COMMENT_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @SerializedName("id")
    public Integer commentId;

    /**
     * 所属组织的顶级组织的id
     */
    @Column(name = COL_TOP_ORG_ID)
    public int topOrgId;

    /***
     * feed的id
     */
    @Column(name = COL_FEED_ID)
    @SerializedName("publishId")
    public Integer feedId;

    /***
     * 评论发送人
     */
    @Column(name = COL_FROM_ID)
    public Integer fromId;

    /***
     * 评论更新时间
     */
    @Column(name = COL_UPDATE_TIME)
    public Long updatedTime;

    /***
     * 评论状态
     */
    @Column(name = COL_COMMENT_STATE)
    @SerializedName("state")
    public int commentState;

    /***
     * feed的内容
     */
    @Column(name = COL_FEED_CONTENT)
    @SerializedName("publishContent")
    public String feedContent;

    /***
     * feed的状态
     */
    @Column(name = COL_FEED_STATE)
    @SerializedName("publishState")
    public int feedState;

    /***
     * 真实的姓名
     */
    public String realname;

    /**
     * 父评论Id
     */
    @Column(name = COL_PARENT_ID)
    public Integer parentId;

    /**
     * 用户的性别
     */
    @SerializedName("sex")
    public Integer gender;

    /***
     * 用户的头像
     */
    public String portrait;

    /**
     * 用户的积分
     */
    public int credit;

    /**
     * 没有点击阅读过的
     */
    @Column(name = COL_IS_NEW)
    public int isNew;

    /**
     * 回复的内容
     */
    @Column(name = COL_CONTENT)
    public String content;

    /**
     * feed内的照片
     */
    @Column(name = COL_PIC_URL)
    public String picUrl;

    /**
     * feed的类型
     */
    @Column(name = COL_FEED_TYPE)
    @SerializedName("publishType")
    public Integer feedType;

    /**
     * 回复的类型
     */
    @Column(name = COL_COMMENT_TYPE)
    @SerializedName("type")
    public Integer commentType;

    /**
     * The four link fields have no SerializedName, so under Gson's default naming they match the
     * JSON keys linkUrl, linkImage, linkDescription and linkTitle.
     */
    @Column(name = COL_LINK_URL)
    public String linkUrl;

    @Column(name = COL_LINK_IMAGE)
    public String linkImage;

    @Column(name = COL_LINK_DESC)
    public String linkDescription;

    @Column(name = COL_LINK_TITLE)
    public String linkTitle;

    /**
     * Copies the server's columns of a fresh copy into this stored row and saves it. isNew is
     * local state and is kept.
     */
    public void update(RelativeEntry fresh) {
        // Copies every persisted field except isNew; the non-column user fields realname, gender,
        // portrait and credit are left as they were, since the fresh copy's values for them would
        // not be saved anyway.
        commentId = fresh.commentId;
        topOrgId = fresh.topOrgId;
        feedId = fresh.feedId;
        fromId = fresh.fromId;
        updatedTime = fresh.updatedTime;
        commentState = fresh.commentState;
        feedContent = fresh.feedContent;
        feedState = fresh.feedState;
        parentId = fresh.parentId;
        content = fresh.content;
        picUrl = fresh.picUrl;
        feedType = fresh.feedType;
        commentType = fresh.commentType;
        linkUrl = fresh.linkUrl;
        linkImage = fresh.linkImage;
        linkDescription = fresh.linkDescription;
        linkTitle = fresh.linkTitle;
        save();
    }

    /**
     * Expects a cursor positioned on a row with the RELATED_PROJECTION columns in order. Nullable
     * wrapper fields become null for SQL NULL, while feedState and gender fall back to 0; for
     * example, a reply whose sender has no stored gender yields gender 0, not null.
     */
    public void readFromCursor(Cursor cursor) {
        commentId = cursor.isNull(0) ? null : cursor.getInt(0);
        parentId = cursor.isNull(1) ? null : cursor.getInt(1);
        feedId = cursor.isNull(2) ? null : cursor.getInt(2);
        feedContent = cursor.isNull(3) ? null : cursor.getString(3);
        feedState = cursor.isNull(4) ? 0 : cursor.getInt(4);
        updatedTime = cursor.isNull(5) ? null : cursor.getLong(5);
        fromId = cursor.isNull(6) ? null : cursor.getInt(6);
        gender = cursor.isNull(7) ? 0 : cursor.getInt(7);
        portrait = cursor.isNull(8) ? null : cursor.getString(8);
        // Index 9 is user_name from the joined users table, stored into realname.
        realname = cursor.isNull(9) ? null : cursor.getString(9);
        commentType = cursor.isNull(10) ? null : cursor.getInt(10);
        feedType = cursor.isNull(11) ? null : cursor.getInt(11);
        picUrl = cursor.isNull(12) ? null : cursor.getString(12);
        content = cursor.isNull(13) ? null : cursor.getString(13);
        linkImage = cursor.isNull(14) ? null : cursor.getString(14);
        linkUrl = cursor.isNull(15) ? null : cursor.getString(15);
        linkDescription = cursor.isNull(16) ? null : cursor.getString(16);
        linkTitle = cursor.isNull(17) ? null : cursor.getString(17);
        // topOrgId, isNew and credit are read without an isNull check, so a NULL at indexes 18 to
        // 20 gives whatever getInt returns for NULL.
        topOrgId = cursor.getInt(18);
        isNew = cursor.getInt(19);
        credit = cursor.getInt(20);
    }

    @Override
    public String toString() {
        return "RelatedMe{" +
                "commentId=" + commentId +
                ", topOrgId=" + topOrgId +
                ", feedId=" + feedId +
                ", fromId=" + fromId +
                ", updatedTime=" + updatedTime +
                ", commentState=" + commentState +
                ", feedContent='" + feedContent + '\'' +
                ", feedState=" + feedState +
                ", realname='" + realname + '\'' +
                ", parentId=" + parentId +
                ", gender=" + gender +
                ", portrait='" + portrait + '\'' +
                ", credit=" + credit +
                ", content='" + content + '\'' +
                ", picUrl='" + picUrl + '\'' +
                ", feedType=" + feedType +
                ", commentType=" + commentType +
                ", linkUrl='" + linkUrl + '\'' +
                ", linkImage='" + linkImage + '\'' +
                ", linkDescription='" + linkDescription + '\'' +
                ", linkTitle='" + linkTitle + '\'' +
                ", isNew=" + isNew +
                '}';
    }

}
