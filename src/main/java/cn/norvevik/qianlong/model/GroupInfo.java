/*
 * Maps a group record onto the ActiveAndroid table groupinfo, with Gson names for JSON parsing,
 * and reads joined rows back through a content URI. A query with GROUPINFO_PROJECTION yields
 * columns in the fixed order that fillFromCursor reads by index, so the array and the method must
 * change together. The fields without @Column, creatorName and memberCount, are never written by
 * save() and get values only from such a cursor or from direct assignment.
 */
package cn.norvevik.qianlong.model;

import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.google.gson.annotations.SerializedName;

@Table(name = "groupinfo", id = "_id")
public class GroupInfo extends Model {
	
	//groupinfo table columns
	public static final String COL_USER_ID = "g_user_id";
	public static final String COL_ORG_ID = "g_org_id";
	public static final String COL_GROUP_ID = "g_group_id";
	public static final String COL_GROUP_NAME = "g_group_name";
	public static final String COL_GROUP_IMAGE = "g_group_image";
	public static final String COL_CREATED_TIME = "g_created_time";
	public static final String COL_UPDATED_TIME = "g_updated_time";
	public static final String COL_GROUP_STATUS = "g_group_status";
	public static final String COL_MEMBER_COUNT = "g_member_count";
	
	public static final Uri CONTENT_GROUPINFO_URI = 
			ContentProvider.createUri(GroupInfo.class, null).buildUpon().appendPath("users").build();
	/**
	 * The first two entries are user columns, so the positions run: 0 creator id, 1 creator name,
	 * 2 org, 3 group id, 4 group name, 5 image, 6 status, 7 member count.
	 */
	public static final String[] GROUPINFO_PROJECTION = new String[] {
			"user_user_id",
			"user_name",
			GroupInfo.COL_ORG_ID,
			GroupInfo.COL_GROUP_ID,
			GroupInfo.COL_GROUP_NAME,
			GroupInfo.COL_GROUP_IMAGE,
			GroupInfo.COL_GROUP_STATUS,
			GroupInfo.COL_MEMBER_COUNT
	};
	
	public static final int STATUS_UNACTIVATED = 0;
	public static final int STATUS_NORMAL = 1;
	public static final int STATUS_DISMISS = -1;
	
	@Column(name = COL_USER_ID)
	public int userId;
	
	public String creatorName;//未入库
	
	@Column(name = COL_ORG_ID)
	public int orgId;
	
	/**
	 * Unique with REPLACE: saving a second row with the same group id replaces the stored row
	 * instead of failing.
	 */
	@SerializedName("id")
	@Column(name = COL_GROUP_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public long groupId;
	
	@SerializedName("name")
	@Column(name = COL_GROUP_NAME)
	public String groupName;
	
	@Column(name = COL_GROUP_IMAGE)
	public String groupImage;
	
	@Column(name = COL_GROUP_STATUS)
	public Integer groupStatus;
	
	@Column(name = COL_CREATED_TIME)
	public Long createdTime;
	
	@Column(name = COL_UPDATED_TIME)
	public Long updatedTime;
	
	public int memberCount;

	/**
	 * Only the string columns are null-checked and read as null; the numeric columns are read
	 * directly with getInt and getLong.
	 */
	public void fillFromCursor(Cursor c) {
		userId = c.getInt(0);
		creatorName = c.isNull(1) ? null : c.getString(1);
		orgId = c.getInt(2);
		groupId = c.getLong(3);
		groupName = c.isNull(4) ? null : c.getString(4);
		groupImage = c.isNull(5) ? null : c.getString(5);
		groupStatus = c.getInt(6);
		memberCount = c.getInt(7);
	}
	
	
}
