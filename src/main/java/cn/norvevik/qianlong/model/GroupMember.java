/*
 * Maps one user's membership in a group onto groupmembers, storing only the two ids. The profile
 * fields are filled from a join of member and user columns, read with CONTENT_MEMBERS_USERS and
 * PROJECTION_MEMBERS. fillFromCursor walks that projection with a running index, so reordering the
 * array means reordering the reads.
 */
package cn.norvevik.qianlong.model;

import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;

@Table(name = "groupmembers", id = "_id")
public class GroupMember extends Model {
	
	public static final String COL_GROUP_ID = "gm_group_id";
	public static final String COL_USER_ID = "gm_user_id";
	
	public static final Uri CONTENT_MEMBERS_USERS = ContentProvider.createUri(GroupMember.class, null).buildUpon().appendPath("users").build();
	
	public static final String[] PROJECTION_MEMBERS = new String[] { 
			COL_GROUP_ID,
			// User table columns
			"user_user_id",
			"user_name",
			"user_portrait",
			"user_gender",
			"user_company_name",
			"user_company_title",
			"user_state",
			"_id",
			"user_credit"
	};
	
	/**
	 * Both id columns share unique group xxx, which makes the (user, group) pair unique; saving a
	 * pair that is already stored is ignored and the existing row is kept.
	 */
	@Column(name = COL_USER_ID, onUniqueConflicts = {Column.ConflictAction.IGNORE}, uniqueGroups = {"xxx"})
	public int userId;
	
	
	
	@Column(name = COL_GROUP_ID, onUniqueConflicts = {Column.ConflictAction.IGNORE}, uniqueGroups = {"xxx"})
	public long groupId;
	
	
	public String realname;
	
	public String portrait;
	
	
	public int gender;
	
	public String companyName;

	public String companyTitle;
	
	public int credit;
	
	public int state;

	public void fillFromCursor(Cursor c) {
		int index = 0;
		groupId = c.getLong(index++);
		userId = c.getInt(index++);
		realname = c.getString(index++);
		portrait = c.getString(index++);
		gender = c.getInt(index++);
		companyName = c.isNull(index) ? null : c.getString(index);index++;
		companyTitle = c.isNull(index) ? null : c.getString(index);index++;
		state = c.getInt(index++);
		// Takes the _id column at position 8 as this model's own id.
		setId(c.getLong(index++));
		credit = c.getInt(index++);
	}
	
	
}
