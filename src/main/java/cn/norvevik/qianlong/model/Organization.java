/*
 * Maps an organization node (id, parent, position, name, logo) onto the organizations table and
 * exposes two counter URIs for reading member totals per organization. The two projections differ
 * only in their fourth column, total versus activated count. fillFromCursor reads that position
 * into memberCount, so one method serves both. subOrgs, disabled and memberCount are not columns
 * and are never saved. hasSelfOrSubOrgs checks the stored tree for the logged-in account's
 * organization.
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

@Table(name = "organizations", id = "_id")
public class Organization extends Model {
	
	// Organization table
	public static final String COL_PARENT_ID = "o_parent_id";
	public static final String COL_ORG_ID = "o_org_id";
	public static final String COL_NAME = "o_org_name";
	public static final String COL_LOGO = "o_logo";
	public static final String COL_PINYIN = "o_pinyin";
	public static final String COL_CREATED_TIME = "o_created_time";
	public static final String COL_UPDATED_TIME = "o_updated_time";
	public static final String COL_POSITION = "o_position";
	public static final String COL_MEMBER_COUNT = "o_member_count";
	public static final String COL_MEMBER_COUNT_ACTIVATED = "o_member_count_activated";
	
	public static final Uri CONTENT_ORGANIZATIONS_COUNTER_URI = 
			ContentProvider.createUri(Organization.class, null).buildUpon().appendPath("counter").build();
	public static final Uri CONTENT_ORGANIZATIONS_COUNTER_ACTIVATED_URI = CONTENT_ORGANIZATIONS_COUNTER_URI.buildUpon().appendPath("activated").build();

	public static final String[] ORGANIZATIONS_COUNTER_PROJECTION = new String[] {
		COL_ORG_ID,
		COL_PARENT_ID,
		COL_NAME,
		COL_MEMBER_COUNT,
		COL_POSITION
	};
	
	public static final String[] ORGANIZATIONS_COUNTER_ACTIVATED_PROJECTION = new String[] {
		COL_ORG_ID,
		COL_PARENT_ID,
		COL_NAME,
		COL_MEMBER_COUNT_ACTIVATED,
		COL_POSITION
	};
	
	/**
	 * Unique with REPLACE on the org id, so saving an organization again replaces its stored row.
	 */
	@Column(name = COL_ORG_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	@SerializedName("id")
	public Integer orgId;
	
	@Column(name = COL_PARENT_ID)
	public Integer parentId;
	
	@Column(name = COL_POSITION)
	public Integer position;

	@Column(name = COL_NAME)
	public String name;
	
	@Column(name = COL_LOGO)
	@SerializedName("catPic")
	public String logo;
	
	@Column(name = COL_PINYIN)
	public String pinyin;
	
	@Column(name = COL_CREATED_TIME)
	public Long createdTime;
	
	@Column(name = COL_UPDATED_TIME)
	public Long updatedTime;
	
	//0: 启用， 1：禁用
	public int disabled;
	
	public List<Organization> subOrgs;
	
	public int memberCount = 0;
	
	/**
	 * Positions: 0 org id, 1 parent id, 2 name, 3 member count (either kind), 4 position.
	 */
	public void fillFromCursor(Cursor c) {
		orgId = c.getInt(0);
		parentId = c.getInt(1);
		name = c.getString(2);
		memberCount = c.getInt(3);
		position = c.getInt(4);
	}
	
	
	public static final int DISABLED_YES = 1;
	
	/**
	 * True when the account's own organization row exists, or any row whose parent is that
	 * organization. Only direct children are matched, so a grandchild stored without its parent
	 * does not count.
	 */
	public static boolean hasSelfOrSubOrgs() {
		int topOrgId = AccountStore.getInstance().getOrgId();
		List<Organization> orgs = new Select().from(Organization.class)
				.where(COL_ORG_ID + "=" + topOrgId + " or " + COL_PARENT_ID + "=" + topOrgId).execute();
		return orgs != null && orgs.size() > 0;
	}
}
