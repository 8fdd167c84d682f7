/*
 * Describes one member with ids, names, role, status, type, sex and avatar URL, and defines map
 * key names and the two sex codes.
 */
package cn.norvevik.qianlong.entity;

import com.google.gson.annotations.SerializedName;

public class MemberInfo {
    public static final String USER_ID_KEY = "user_id";
    public static final String ORG_ID_KEY = "org_id";
    public static final String COMPANY_NAME_KEY = "company_name";
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 0;

    public Integer userId;
    /**
     * nickname and companyRole start as empty strings, so they stay non-null when a parse leaves
     * them unset.
     */
    public String nickname = "";
    public String name;
    @SerializedName("companyRole")
    public String companyRole = "";

    public Integer companyId;
    public Integer orgId;
    public Integer status;
    public Integer type;

    /**
     * 性别
     * @see MemberInfo#SEX_MALE
     * @see MemberInfo#SEX_FEMALE
     */
    @SerializedName("sex")
    public int sex;

    /** 头像地址 */
    public String avatarUrl;
}
