/*
 * ActiveAndroid mapping of the companies table that links a user to a company within an
 * organisation. It holds the company's name, logo, liveapp fields, times, scan count and pv.
 * Through @SerializedName, Gson fills it from server JSON, where the company id arrives as "id"
 * and the scan count as "scanSum". There is no cursor loader, so rows are read and written through
 * the inherited Model methods.
 */
package cn.norvevik.qianlong.model;

import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

/**
 * userId, orgId and companyId form unique group user_com with REPLACE, so saving the same user,
 * organisation and company again replaces the earlier row instead of adding a duplicate.
 */
@Table(name = "companies", id = BaseColumns._ID)
public class Company extends Model {

    public static final String COL_SCAN_COUNT = "company_scan_count";

    public static final String COL_LIVEAPP_URL = "company_liveapp_url";

    public static final String COL_USER_ID = "company_user_id";

    public static final String COL_ORG_ID = "company_org_id";

    public static final String COL_COMPANY_ID = "company_company_id";

    public static final String COL_COMPANY_NAME = "company_company_name";

    public static final String COL_LOGO_URL = "company_logo_url";

    public static final String COL_CREATED_TIME = "company_created_time";

    public static final String COL_UPDATED_TIME = "company_updated_time";

    /**
     * The liveapp list is kept as a single String column; any structure inside it is left to the
     * code that reads it.
     */
    public static final String COL_LIVEAPP_LIST = "company_liveapp_list";

    /**
     * pv is a primitive int, so when Gson finds no value it stays 0, while the Integer fields stay
     * null.
     */
    public static final String COL_PV = "company_pv";


    /**
     * 用户的id
     */
    @Column(name = COL_USER_ID, onUniqueConflicts = Column.ConflictAction.REPLACE,
            uniqueGroups = "user_com")
    public Integer userId;

    /**
     * 公司组织id
     */
    @Column(name = COL_ORG_ID, onUniqueConflicts = Column.ConflictAction.REPLACE,
            uniqueGroups = "user_com")
    public Integer orgId;

    /**
     * 公司id
     */
    @Column(name = COL_COMPANY_ID, onUniqueConflicts = Column.ConflictAction.REPLACE,
            uniqueGroups = "user_com")
    @SerializedName("id")
    public Integer companyId;

    /**
     * 公司名
     */
    @Column(name = COL_COMPANY_NAME)
    public String companyName;

    /**
     * logo地址
     */
    @Column(name = COL_LOGO_URL)
    public String logoUrl;

    /**
     * 公司按钮
     */
    @Column(name = COL_LIVEAPP_LIST)
    public String liveappList;

    /**
     * 公司活况
     */
    @Column(name = COL_LIVEAPP_URL)
    public String liveappUrl;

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
     * 扫描总数
     */
    @Column(name = COL_SCAN_COUNT)
    @SerializedName("scanSum")
    public Integer scanCount;

    /**
     * 人气
     */
    @Column(name = COL_PV)
    public int pv;
}
