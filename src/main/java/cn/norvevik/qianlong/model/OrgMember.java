/*
 * Maps a person's membership in an organization onto orgmembers and copies member data in both
 * directions. fillFromCursor reads a join of member and user columns, update merges a freshly
 * parsed copy into a stored row, and saveToUsers pushes the profile fields into the User table.
 * The fields gender, portrait, realname and credit have no @Column, so they live only in the user
 * table and in memory. The logged-in account from AccountStore supplies the fallback top
 * organization for saveToUsers and the filter for hasAnyMembers.
 */
package cn.norvevik.qianlong.model;

import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import cn.norvevik.qianlong.session.AccountStore;

import java.util.List;

@Table(name = "orgmembers", id = "_id")
public class OrgMember extends Model {
	
	public static final String COL_USER_ID = "om_user_id";
	public static final String COL_ORG_ID = "om_org_id";
	public static final String COL_COMPANY_NAME = "om_company_name"; 
	public static final String COL_COMPANY_TITLE = "om_company_title";
	public static final String COL_TOP_ORG_ID = "om_top_org_id";
	public static final String COL_LEVEL = "om_level";
	public static final String COL_PINYIN = "om_pinyin";
	public static final String COL_STATE = "om_state";
	public static final String COL_CREATED_TIME = "om_created_time";
	public static final String COL_UPDATED_TIME = "om_updated_time";
	public static final String COL_IS_NEW = "om_is_new";
	
	public static final Uri CONTENT_ORG_MEMBERS_URI = 
			ContentProvider.createUri(OrgMember.class, null).buildUpon()
			.appendPath("users").build();
	
	/**
	 * Member columns come first, then user columns, and fillFromCursor depends on this order: for
	 * example, index 6 is user_user_id and index 10 is user_credit.
	 */
	public static final String[] ORG_MEMBERS_PROJECTION = new String[] {
		OrgMember.COL_TOP_ORG_ID,
		OrgMember.COL_COMPANY_NAME,
		OrgMember.COL_COMPANY_TITLE,
		OrgMember.COL_LEVEL,
		OrgMember.COL_PINYIN,
		OrgMember.COL_STATE,

		"user_user_id",
		"user_gender",
		"user_portrait",
		"user_name",
		"user_credit"
	};
	
	public static final int STATUS_UNINVITED = 0;
	public static final int STATUS_INVITED = 1;
	public static final int STATUS_ACTIVATED = 2;
	public static final int STATUS_DISABLED = 3;
	public static final int STATUS_DELETED = 4;

	/**
	 * userId and orgId share unique group org_member with REPLACE, so saving a second row for the
	 * same user and organization replaces the first.
	 */
	@Column(name = COL_USER_ID, uniqueGroups="org_member", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public Integer userId;
	
	@Column(name = COL_ORG_ID, uniqueGroups="org_member", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public Integer orgId;
	
	@Column(name = COL_STATE)
	public Integer state;

	@Column(name = COL_CREATED_TIME)
	public Long createdTime;
	
	@Column(name = COL_UPDATED_TIME)
	public Long updatedTime;
	
	@Column(name = COL_IS_NEW)
	public int isNew;
	
	@Column(name = COL_COMPANY_NAME)
	public String companyName = "";//组织名称
	
	@Column(name = COL_COMPANY_TITLE)
	@SerializedName("companyRole")
	public String companyTitle = "";//职位
	
	/**
	 * Starts at 3, and fillFromCursor also falls back to 3 on a null column, so an unset level
	 * reads the same either way.
	 */
	@Column(name = COL_LEVEL)
	public int level = 3;//权限级别
	
	@Column(name = COL_PINYIN)
	public String pinyin = ""; //拼音
	
	@SerializedName("sex")
	public int gender;
	
	public String portrait;
	
	public String realname = "";
	
	@Column(name = COL_TOP_ORG_ID)
	public Integer topOrgId;
	
	@SerializedName("certificatedCount")
	public int credit;

	public void fillFromCursor(Cursor c) {
		
		topOrgId = c.isNull(0) ? null : c.getInt(0);
		companyName = c.isNull(1) ? null : c.getString(1);
		companyTitle = c.isNull(2) ? null : c.getString(2);
		level = c.isNull(3) ? 3 : c.getInt(3);
		pinyin = c.isNull(4) ? null : c.getString(4);
		state = c.isNull(5) ? null : c.getInt(5);
		
		userId = c.isNull(6) ? null : c.getInt(6);
		gender = c.isNull(7) ? 0 : c.getInt(7);
		portrait = c.isNull(8) ? null : c.getString(8);
		realname = c.isNull(9) ? null : c.getString(9);
		
		credit = c.getInt(10);
	}

	/**
	 * Copies the server's columns of a fresh copy into this stored row and saves it. isNew is
	 * local state and is kept.
	 */
	public void update(OrgMember fresh) {
		userId = fresh.userId;
		orgId = fresh.orgId;
		state = fresh.state;
		createdTime = fresh.createdTime;
		updatedTime = fresh.updatedTime;
		companyName = fresh.companyName;
		companyTitle = fresh.companyTitle;
		level = fresh.level;
		pinyin = fresh.pinyin;
		topOrgId = fresh.topOrgId;
		save();
	}

	/**
	 * 保存OrgMember的相应资料到User表
	 */
	public void saveToUsers(boolean currentUserOnly) {
		// An existing User is looked up only when currentUserOnly is false or the member is the
		// logged-in user; otherwise a fresh User is built. With currentUserOnly true, userId must
		// be non-null, because intValue is called on it. Example: for account user 9, member 7 and
		// currentUserOnly true, the lookup is skipped and a new User with userId 7 is built.
		User user = null;
		if (!currentUserOnly || userId.intValue() == AccountStore.getInstance().getUserId()) {
			user = new Select().from(User.class).where("user_user_id=?", userId)
					.executeSingle();
		}
		if (user == null) {
			user = new User();
			// A null userId is stored as 0.
			user.userId = userId == null ? 0 : userId.intValue();
		}
		
		// A member without a top organization is filed under the logged-in account's organization.
		user.topOrgId = topOrgId == null ? AccountStore.getInstance().getOrgId() : topOrgId.intValue();
		user.state = state;
		user.gender = gender;
		user.portrait = portrait;
		user.realname = realname;
		user.companyName = companyName;
		user.companyTitle = companyTitle;
		user.credit = credit;
		
		user.save();
	}
	
	/**
	 * Loads every member row of the account's organization and reports whether the list is
	 * non-empty; a null result counts as no members.
	 */
	public static boolean hasAnyMembers() {
		List<OrgMember> members = new Select().from(OrgMember.class)
				.where(COL_TOP_ORG_ID + "=" + AccountStore.getInstance().getOrgId()).execute();
		return members != null && members.size() > 0;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("OrgMember{");
		sb.append("userId=").append(userId);
		sb.append(", gender=").append(gender);
		sb.append(", portrait='").append(portrait).append('\'');
		sb.append(", realname='").append(realname).append('\'');
		sb.append(", topOrgId=").append(topOrgId);
		sb.append(", orgId=").append(orgId);
		sb.append(", companyName='").append(companyName).append('\'');
		sb.append(", companyTitle='").append(companyTitle).append('\'');
		sb.append(", level=").append(level);
		sb.append(", pinyin='").append(pinyin).append('\'');
		sb.append(", state=").append(state);
		sb.append(", createdTime=").append(createdTime);
		sb.append(", updatedTime=").append(updatedTime);
		sb.append(", isNew=").append(isNew);
		sb.append('}');
		return sb.toString();
	}

}
