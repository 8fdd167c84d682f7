/*
 * Maps a plugin entry onto the plugins table, with Gson reading id into plugId and parentOrgId
 * into topOrgId. The plugin id column is unique with REPLACE, so saving a plugin that is already
 * stored overwrites its row instead of adding a new one. show starts at 0 on a new instance.
 */
package cn.norvevik.qianlong.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

@Table(name = "plugins", id="_id")
public class Plugin extends Model {
	
	public static final String COL_PLUGIN_ID = "plugin_plugin_id";
	public static final String COL_NAME = "plugin_name";
	public static final String COL_IMG = "plugin_img";
	public static final String COL_TYPE = "plugin_type";
	public static final String COL_TPLURL = "plugin_tplurl";
	public static final String COL_CREATED_TIME = "plugin_created_time";
	public static final String COL_UPDATED_TIME = "plugin_updated_time";
	public static final String COL_TOP_ORG_ID = "plugin_top_org_id";
	public static final String COL_SHOW = "plugin_show";
	
	public static final int TYPE_LOCAL = 1;
	public static final int TYPE_NATIVE = 2;
	public static final int TYPE_HTML5 = 3;
	
	@Column(name = COL_PLUGIN_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	@SerializedName("id")
	public int plugId;
	
	@Column(name = COL_NAME)
	public String name;

	@Column(name = COL_IMG)
	public String img;
	
	@Column(name = COL_TYPE)
	public int type;
	
	@Column(name = COL_TPLURL)
	public String tplUrl;

	@Column(name = COL_CREATED_TIME)
	public Long createdTime;

	@Column(name = COL_UPDATED_TIME)
	public Long updatedTime;
	
	@Column(name = COL_TOP_ORG_ID)
	@SerializedName("parentOrgId")
	public int topOrgId;
	
	@Column(name = COL_SHOW)
	public int show = 0;
}
