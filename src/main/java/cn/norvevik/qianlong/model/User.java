/*
 * Maps a user row in the users table through ActiveAndroid and also serves as a Gson target for
 * server JSON. The keys sex, companyRole, isClicked and certificatedCount are renamed onto gender,
 * companyTitle, greetStatus and credit. upsert merges a parsed User into the stored row with the
 * same userId, creating the row under the current account's organisation when none exists, and
 * findByUserId reads a row back. ChatMsg's joined projection also reads the gender, portrait,
 * name, level and credit columns, so renaming them changes that query.
 */
package cn.norvevik.qianlong.model;

import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import cn.norvevik.qianlong.session.AccountStore;

/**
 * 该类对应用户表中的数据
 */
@Table(name = "users", id = BaseColumns._ID)
public class User extends Model {

    /**
     * GENDER_ values are stored in gender.
     */
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;
    /**
     * TYPE_ values are stored in level, not in a type column; ChatMsg reads that column into
     * srcLevel.
     */
    public static final int TYPE_ORG = 1;           // 公司
    public static final int TYPE_SECRETARY = 2;     // 秘书
    public static final int TYPE_NOMAL = 3;         // 普通
    /**
     * SHIELD_ values are stored in telShield and birthdayShield.
     */
    public static final int SHIELD_OPEN = 0;        // 公开
    public static final int SHIELD_SECRECY = 1;     // 保密
    /**
     * GREET_ values are stored in greetStatus.
     */
    public static final int GREET_NORMAL = 0;
    public static final int GREET_ONE_WAY = 1;
    public static final int GREET_BOTH = 2;
    /**
     * All names carry the user_ prefix, which keeps them distinct from the msg_ columns when
     * ChatMsg selects both in one query.
     */
    public static final String COL_PORTRAIT = "user_portrait";
    public static final String COL_USER_ID = "user_user_id";
    public static final String COL_NAME = "user_name";
    public static final String COL_GENDER = "user_gender";
    public static final String COL_COMPANY_NAME = "user_company_name";
    public static final String COL_COMPANY_TITLE = "user_company_title";
    public static final String COL_MOBILE = "user_mobile";
    public static final String COL_EMAIL = "user_email";
    public static final String COL_INTERESTS = "user_interests";
    public static final String COL_SIGNATURE = "user_signature";
    public static final String COL_INDUSTRY = "user_industry";
    public static final String COL_HOMETOWN = "user_hometown";
    public static final String COL_SCHOOL = "user_school";
    public static final String COL_STATE = "user_state";
    public static final String COL_BIRTHDAY = "user_birthday";
    public static final String COL_PROVINCE = "user_province";
    public static final String COL_CITY = "user_city";
    public static final String COL_TEL_PRIVATE = "user_tel_private";
    public static final String COL_BIRTHDAY_PRIVATE = "user_birthday_private";
    public static final String COL_INFO_COMPLETENESS = "user_info_completeness";
    public static final String COL_GREET_STATUS = "user_greet_status";
    public static final String COL_CREDIT = "user_credit";
    public static final String COL_CERTIFICATED = "user_certificated";
    public static final String COL_TOP_ORG_ID = "user_top_org_id";
    public static final String COL_LEVEL = "user_level";

    /**
     * 用户id
     */
    @Column(name = COL_USER_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int userId;

    /**
     * upsert sets topOrgId from AccountStore only when it creates a new row, and later upserts
     * keep the stored value.
     */
    @Column(name = COL_TOP_ORG_ID)
    public int topOrgId;

    /**
     * 头像
     */
    @Column(name = COL_PORTRAIT)
    public String portrait = "";

    /**
     * 真实姓名
     */
    @Column(name = COL_NAME)
    public String realname = "";

    /**
     * 性别 0:男， 1:女
     */
    @Column(name = COL_GENDER)
    @SerializedName("sex")
    public int gender;

    /**
     * 公司名
     */
    @Column(name = COL_COMPANY_NAME)
    public String companyName;

    /**
     * 公司头衔
     */
    @Column(name = COL_COMPANY_TITLE)
    @SerializedName("companyRole")
    public String companyTitle;


    /**
     * 类型
     */
    @Column(name = COL_LEVEL)
    public int level = TYPE_NOMAL;
    /**
     * 手机号码
     */
    @Column(name = COL_MOBILE)
    public String mobile;
    /**
     * 邮箱
     */
    @Column(name = COL_EMAIL)
    public String email;

    /**
     * 兴趣爱好
     */
    @Column(name = COL_INTERESTS)
    public String interests;

    /**
     * 个性签名
     */
    @Column(name = COL_SIGNATURE)
    public String signature;

    /**
     * 行业
     */
    @Column(name = COL_INDUSTRY)
    public String industry;


    /**
     * 家乡
     */
    @Column(name = COL_HOMETOWN)
    public String hometown;


    /**
     * 学校
     */
    @Column(name = COL_SCHOOL)
    public String school;


    /**
     * 出生日期
     */
    @Column(name = COL_BIRTHDAY)
    public String birthday;


    /**
     * 状态
     */
    @Column(name = COL_STATE)
    public Integer state;


    /**
     * 省份
     */
    @Column(name = COL_PROVINCE)
    public String province;


    /**
     * 城市
     */
    @Column(name = COL_CITY)
    public String city;

    /**
     * 手机号码私密标识
     */
    @Column(name = COL_TEL_PRIVATE)
    public Integer telShield = SHIELD_SECRECY;

    /**
     * 生日私密标识
     */
    @Column(name = COL_BIRTHDAY_PRIVATE)
    public Integer birthdayShield = SHIELD_SECRECY;

    /**
     * 资料完整度(百分比)
     */
    @Column(name = COL_INFO_COMPLETENESS)
    public int infoPercent;

    /**
     * 打招呼状态
     */
    @Column(name = COL_GREET_STATUS)
    @SerializedName("isClicked")
    public int greetStatus;

    /**
     * 经验值
     */
    @Column(name = COL_CREDIT)
    @SerializedName("certificatedCount")
    public int credit;

    /**
     * 是否已认证
     */
    @Column(name = COL_CERTIFICATED)
    public boolean certificated;

    /**
     * Looks up the stored row by userId; if none exists, it builds a new User with that userId and
     * the current account's organisation id. It then copies the profile, privacy, certification
     * and credit fields and saves. level, state and greetStatus are not copied, so an existing row
     * keeps its stored values and a new row gets the field defaults, such as level = TYPE_NOMAL
     * and greetStatus 0.
     */
    public void upsert() {
        User localUser = new Select().from(User.class).where(COL_USER_ID + "=?", userId).executeSingle();
        if (localUser == null) {
            localUser = new User();
            localUser.topOrgId = AccountStore.getInstance().getOrgId();
            localUser.userId = userId;
        }

        // Values are copied as they are, including nulls, so a parsed User with email == null
        // clears a stored email.
        localUser.gender = gender;
        localUser.portrait = portrait;
        localUser.realname = realname;
        localUser.companyName = companyName;
        localUser.companyTitle = companyTitle;

        localUser.birthday = birthday;
        localUser.birthdayShield = birthdayShield;
        localUser.city = city;
        localUser.email = email;
        localUser.hometown = hometown;
        localUser.industry = industry;
        localUser.infoPercent = infoPercent;
        localUser.interests = interests;
        localUser.mobile = mobile;
        localUser.province = province;
        localUser.school = school;
        localUser.signature = signature;
        localUser.telShield = telShield;

        localUser.certificated = certificated;
        localUser.credit = credit;
        // Updates the loaded row, or inserts the new User; because userId is unique with REPLACE,
        // there is still only one row per userId.
        localUser.save();
    }

    /**
     * 根据用户id获取user对象。 如果没查到则返回null。
     */
    public static User findByUserId(long userId) {
        // Matches user_user_id against the given long; executeSingle returns the first matching
        // row.
        return new Select().from(User.class)
                .where(User.COL_USER_ID + " = ? ", userId)
                .executeSingle();
    }

    @Override
    public String toString() {
        // Prints each of the class's own fields but not the inherited Model id.
        return "User{" +
                "userId=" + userId +
                ", topOrgId=" + topOrgId +
                ", portrait='" + portrait + '\'' +
                ", realname='" + realname + '\'' +
                ", gender=" + gender +
                ", companyName='" + companyName + '\'' +
                ", companyTitle='" + companyTitle + '\'' +
                ", level=" + level +
                ", mobile='" + mobile + '\'' +
                ", email='" + email + '\'' +
                ", interests='" + interests + '\'' +
                ", signature='" + signature + '\'' +
                ", industry='" + industry + '\'' +
                ", hometown='" + hometown + '\'' +
                ", school='" + school + '\'' +
                ", birthday='" + birthday + '\'' +
                ", state=" + state +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", telShield=" + telShield +
                ", birthdayShield=" + birthdayShield +
                ", infoPercent=" + infoPercent +
                ", greetStatus=" + greetStatus +
                ", credit=" + credit +
                ", certificated=" + certificated +
                '}';
    }
}
