/*
 * Maps a pole user record onto the poleusers table: id, name, company, portrait and the lightapp
 * value. Gson reads id into poleId and lightapp into liveapp. poleId is unique with REPLACE, so
 * saving a record again overwrites the stored one.
 */
package cn.norvevik.qianlong.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

@Table(name="poleusers", id = "_id")
public class PoleUser extends Model {
	
	public static final String COL_POLE_ID = "pole_pole_id";
	public static final String COL_NAME = "pole_name";
	public static final String COL_COMPANY_NAME = "pole_company_name";
	public static final String COL_PORTRAIT = "pole_portrait";
	public static final String COL_LIVEAPP = "pole_liveapp_url";
	
	@Column(name = COL_POLE_ID, unique = true, onUniqueConflict=Column.ConflictAction.REPLACE)
	@SerializedName("id")
	public Integer poleId;
	
	@Column(name = COL_COMPANY_NAME)
	public String companyName;
	
	@Column(name = COL_NAME)
	public String realname;
	
	@Column(name = COL_PORTRAIT)
	public String portrait;
	
	@Column(name = COL_LIVEAPP)
	@SerializedName("lightapp")
	public String liveapp;

}
