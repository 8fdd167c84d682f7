/*
 * Maps a feed comment row in the comments table through ActiveAndroid and serves as a Gson target
 * for server JSON through @SerializedName. It also rebuilds a list entry from a cursor. Only
 * annotated fields are saved, and the name, portrait, gender and credit of the commenter and of
 * the target user are filled only by loadFromCursor. That method reads by position in
 * COMMENTS_PROJECTION order, which omits parentCommentId and updatedTime, so those two keep
 * whatever value the object already had.
 */
package cn.norvevik.qianlong.model;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.google.gson.annotations.SerializedName;

/**
 * 动态评论
 */
@Table(name = "comments", id = BaseColumns._ID)
public class Comment extends Model {

	/**
	 * STATE_NOMAL and STATE_DELETE are the values kept in commentState, which Gson reads from the
	 * JSON key "stats".
	 */
	public static final Object STATE_NOMAL = 0;

	public static final int STATE_DELETE = 1;

	/**
	 * Values kept in commentType, which Gson reads from the JSON key "type".
	 */
	public static final int TYPE_NORMAL = 0; // 针对动态进行评论

	public static final int TYPE_FAVOR = 1; // 表明喜欢

	public static final int TYPE_HEHE = 2;

	public static final int TYPE_REPLY = 3; // 针对评论的评论

	public static final int TYPE_FEED_LIVE_IMAGE = 4; // 评论对应的是feed流中的活况图片

	/**
	 * commentId is unique with REPLACE, so saving a comment whose server id is already stored
	 * overwrites that row instead of adding a second one.
	 */
	public static final String COL_COMMENT_ID = "comment_comment_id";

	public static final String COL_COMMENT_CONTENT = "comment_content";

	public static final String COL_CREATED_TIME = "comment_created_time";

	public static final String COL_FROM_USER_ID = "comment_from_user_id";

	public static final String COL_FROM_REALNAME = "comment_from_realname";

	public static final String COL_FROM_PORTRAIT = "comment_from_portrait";

	public static final String COL_FROM_GENDER = "comment_from_gender";

	public static final String COL_TO_USER_ID = "comment_to_user_id";

	public static final String COL_TO_REALNAME = "comment_to_realname";

	public static final String COL_TO_PORTRAIT = "comment_to_portrait";

	public static final String COL_TO_GENDER = "comment_to_gender";

	public static final String COL_UPDATED_TIME = "comment_updated_time";

	public static final String COL_FEED_ID = "comment_feed_id";

	public static final String COL_COMMENT_TYPE = "comment_comment_type";

	public static final String COL_COMMENT_STATS = "comment_comment_state";

	/**
	 * parentCommentId is saved to this column but is not part of COMMENTS_PROJECTION.
	 */
	public static final String COL_PARENT_COMMENT_ID = "comment_parent_comment_id";

	public static final String COL_FROM_CREDIT = "comment_from_credit";

	/**
	 * Comments表的URI
	 */
	public static final Uri CONTENT_COMMENTS_URI = ContentProvider
			.createUri(Comment.class, null).buildUpon().appendPath("users")
			.build();

	/**
	 * comment关联的用户信息
	 */
	public static final String[] COMMENTS_PROJECTION = new String[] {
			COL_COMMENT_ID, COL_COMMENT_CONTENT, COL_CREATED_TIME, COL_FROM_USER_ID,
			COL_FROM_REALNAME, COL_FROM_PORTRAIT, COL_FROM_GENDER,
			COL_TO_USER_ID, COL_TO_REALNAME, COL_TO_PORTRAIT, COL_TO_GENDER,
			COL_FEED_ID, COL_COMMENT_TYPE, COL_COMMENT_STATS, COL_FROM_CREDIT };

	/**
	 * 评论id
	 */
	@Column(name = COL_COMMENT_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	@SerializedName("id")
	public Integer commentId;

	/**
	 * 评论人id
	 */
	@Column(name = COL_FROM_USER_ID)
	@SerializedName("fromId")
	public Integer fromUserId;

	/**
	 * 被评论人id
	 */
	@Column(name = COL_TO_USER_ID)
	@SerializedName("toId")
	public Integer toUserId;

	/**
	 * 评论内容
	 */
	@Column(name = COL_COMMENT_CONTENT)
	public String content;

	/**
	 * 父评论
	 */
	@Column(name = COL_PARENT_COMMENT_ID)
	public Integer parentCommentId;

	/**
	 * 创建时间
	 */
	@Column(name = COL_CREATED_TIME)
	public Long createdTime;

	/**
	 * 更新时间
	 */
	@Column(name = COL_UPDATED_TIME)
	public Long updatedTime;

	/**
	 * 动态id
	 */
	@Column(name = COL_FEED_ID)
	@SerializedName("publishId")
	public Integer feedId;

	/**
	 * 评论类型
	 */
	@Column(name = COL_COMMENT_TYPE)
	@SerializedName("type")
	public Integer commentType;

	/**
	 * 评论人性别
	 */
	public Integer fromGender;

	/**
	 * 评论人姓名
	 */
	public String fromUsername;

	/**
	 * 评论人头像
	 */
	public String fromPortrait;

	/**
	 * 经验值
	 */
	public int fromCredit;

	/**
	 * 被评论人性别
	 */
	public Integer toGender;

	/**
	 * 被评论人姓名
	 */
	public String toUsername;

	/**
	 * 被评论人头像
	 */
	public String toProtrait;

	/**
	 * 评论状态
	 */
	@Column(name = COL_COMMENT_STATS)
	@SerializedName("stats")
	public Integer commentState;

	/**
	 * Reads positions 0 to 14 in COMMENTS_PROJECTION order. Each boxed field gets null when its
	 * column is NULL, so a missing value stays distinct from 0; for example, a like row with no
	 * content and no target user yields content == null and toUserId == null.
	 */
	public void loadFromCursor(Cursor cursor) {
		this.commentId = cursor.isNull(0) ? null : cursor.getInt(0);
		this.content = cursor.isNull(1) ? null : cursor.getString(1);
		this.createdTime = cursor.isNull(2) ? null : cursor.getLong(2);
		this.fromUserId = cursor.isNull(3) ? null : cursor.getInt(3);
		this.fromUsername = cursor.isNull(4) ? null : cursor.getString(4);
		this.fromPortrait = cursor.isNull(5) ? null : cursor.getString(5);
		this.fromGender = cursor.isNull(6) ? null : cursor.getInt(6);

		this.toUserId = cursor.isNull(7) ? null : cursor.getInt(7);
		this.toUsername = cursor.isNull(8) ? null : cursor.getString(8);
		this.toProtrait = cursor.isNull(9) ? null : cursor.getString(9);
		this.toGender = cursor.isNull(10) ? null : cursor.getInt(10);

		this.feedId = cursor.isNull(11) ? null : cursor.getInt(11);
		this.commentType = cursor.isNull(12) ? null : cursor.getInt(12);
		this.commentState = cursor.isNull(13) ? null : cursor.getInt(13);
		// fromCredit is a primitive int, so it gets no NULL check and the result of getInt is
		// stored directly.
		this.fromCredit = cursor.getInt(14);
	}

	/**
	 * Prints every field, including parentCommentId and updatedTime, which loadFromCursor does not
	 * set.
	 */
	@Override
	public String toString() {
		return "Comment{" + "commentId=" + commentId + ", fromUserId="
				+ fromUserId + ", toUserId=" + toUserId + ", content='"
				+ content + '\'' + ", parentCommentId=" + parentCommentId
				+ ", createdTime=" + createdTime + ", updatedTime="
				+ updatedTime + ", feedId=" + feedId + ", commentType="
				+ commentType + ", fromGender=" + fromGender
				+ ", fromUsername='" + fromUsername + '\'' + ", fromPortrait='"
				+ fromPortrait + '\'' + ", fromCredit=" + fromCredit
				+ ", toGender=" + toGender + ", toUsername='" + toUsername
				+ '\'' + ", toProtrait='" + toProtrait + '\''
				+ ", commentState=" + commentState + '}';
	}
}
