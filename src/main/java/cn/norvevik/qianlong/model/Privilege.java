/*
 * Maps a privilege record onto the privileges table, keyed by the privilege id together with the
 * owning organization id. Gson reads id into privilegeId and imagePath into cover; the start, end
 * and update times are nullable Long values.
 */
package cn.norvevik.qianlong.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

@Table(name = "privileges", id = "_id")
public class Privilege extends Model {

	public static final String COL_PRIVILEGE_ID = "privilege_privilege_id";
	public static final String COL_TOP_ORG_ID = "privilege_top_org_id";
	public static final String COL_TITLE = "privilege_title";
	public static final String COL_COVER = "privilege_cover";
	public static final String COL_START_TIME = "privilege_start_time";
	public static final String COL_END_TIME = "privilege_end_time";
	public static final String COL_DESC = "privilege_description";
	
	
	public static final String COL_UPDATED_TIME = "privilege_updated_time";
	
	
	
	/**
	 * privilegeId and orgId share unique group xxx with REPLACE. The same privilege saved again
	 * for the same organization replaces its row, while the same id under another organization
	 * gets a row of its own.
	 */
	@Column(name = COL_PRIVILEGE_ID, uniqueGroups = "xxx", onUniqueConflicts = Column.ConflictAction.REPLACE)
	@SerializedName("id")
	public Integer privilegeId;
	
	@Column(name = COL_TOP_ORG_ID, uniqueGroups = "xxx", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public Integer orgId;
	
	@Column(name = COL_TITLE)
	public String title;
	
	@Column(name = COL_COVER)
	@SerializedName("imagePath")
	public String cover;
	
	@Column(name = COL_START_TIME)
	public Long startTime;
	
	@Column(name = COL_END_TIME)
	public Long endTime;
	
	@Column(name = COL_DESC)
	public String desc;
	
	public int isDelete;
	
	@Column(name = COL_UPDATED_TIME)
	public Long updatedTime;
	
	
}
