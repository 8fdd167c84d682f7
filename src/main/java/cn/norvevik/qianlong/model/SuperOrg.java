/*
 * Models a top-level organization stored in super_orgs and filled from server JSON by Gson, where
 * SerializedName keys rename fields, such as orgDisabled into orgState and id into orgId. orgId is
 * unique with REPLACE on conflict, so saving an organization whose id is already stored replaces
 * that row. CONTENT_ORG_FEEDS_URI extends the model's provider URI with a feeds segment.
 * TableNames.JOIN_SUPER_ORGS_FEEDS joins each organization to its flagged organization feed on
 * this id.
 */
package cn.norvevik.qianlong.model;

import android.net.Uri;

import cn.norvevik.qianlong.http.login.LoginRequest;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Table(id = "_id", name = "super_orgs")
public class SuperOrg extends Model {
    public static final Uri CONTENT_ORG_FEEDS_URI = ContentProvider.createUri(SuperOrg.class, null).buildUpon().appendPath("feeds").build();

    public static final String COL_ORG_STATE = "super_org_state";
    public static final String COL_MEMBER_COUNT = "super_org_member_count";
    public static final String COL_FEED_COUNT = "super_org_feed_count";
    public static final String COL_ORG_NAME = "super_org_name";
    public static final String COL_ORG_INTRO = "super_org_intro";
    public static final String COL_ORG_LOGO = "super_org_logo";
    public static final String COL_ORG_BANNER = "super_org_banner";
    public static final String COL_ORGANIZER_UID = "super_organizer_uid";
    public static final String COL_MEMBER_STATE = "super_org_member_state";
    public static final String COL_TOP_ORG_ID = "super_top_org_id";
    public static final String COL_ORG_TOP_MEMBERS = "super_org_top_members";
    public static final String COL_ORG_JSON = "super_org_json";
    public static final String COL_FEED_TAB_NAME_USER = "o_feed_tab_name_user";
    public static final String COL_FEED_TAB_NAME_ORG = "o_feed_tab_name_org";

    @Column(name = COL_ORG_STATE)
    @SerializedName("orgDisabled")
    public int orgState;

    @Column(name = COL_MEMBER_COUNT)
    @SerializedName("memberQty")
    public int memberCount;

    @Column(name = COL_FEED_COUNT)
    @SerializedName("feedQty")
    public int feedCount;

    /**
     * orgName, intro and logo have no SerializedName, so Gson reads them from JSON keys of the
     * same name.
     */
    @Column(name = COL_ORG_NAME)
    public String orgName;

    @Column(name = COL_ORG_INTRO)
    public String intro;

    @Column(name = COL_ORG_LOGO)
    public String logo;

    @Column(name = COL_ORG_BANNER)
    @SerializedName("catPic")
    public String banner;

    @Column(name = COL_ORGANIZER_UID)
    public int organizerUserId;

    @Column(name = COL_MEMBER_STATE)
    @SerializedName("isDisabled")
    public int memberState;

    @Column(name = COL_TOP_ORG_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @SerializedName("id")
    public int orgId;

    @Column(name = COL_ORG_TOP_MEMBERS)
    public int[] topMembers;

    @Column(name = COL_ORG_JSON)
    public String json;

    @Column(name = COL_FEED_TAB_NAME_ORG)
    @SerializedName("typeOrgName")
    public String feedTabNameOrg;

    @Column(name = COL_FEED_TAB_NAME_USER)
    @SerializedName("typeMemName")
    public String feedTabNameUser;

    /**
     * welcome and timeline have no Column annotation, so they exist only on objects built from
     * JSON and come back empty after a save and reload.
     */
    public LoginRequest.LoginResponse.Welcome welcome;
    public List<LoginRequest.LoginResponse.Timeline> timeline;

    /**
     * Values of memberState, read from the JSON key isDisabled: 0 for a current member, 1 once the
     * member has been removed.
     */
    public static final int MEMBER_STATE_NORMAL = 0; // 正常的成员
    public static final int MEMBER_STATE_DISABLE = 1; // 被开除/踢掉了

    /**
     * Values of orgState, read from the JSON key orgDisabled: 1 means the organization is
     * disabled.
     */
    public static final int ORG_STATE_NORMAL = 0; // 组织是正常状态
    public static final int ORG_STATE_DISABLE = 1; // 组织被禁用了

    public static final int HAS_NEW_FEED_N = 0;
    public static final int HAS_NEW_FEED_Y = 1;

}
