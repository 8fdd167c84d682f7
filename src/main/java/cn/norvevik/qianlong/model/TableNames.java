/*
 * Collects SQL table names and ready-made FROM clauses that join a table to users or to another
 * table on their id columns. The names match the models' Table annotations, for example RELATIVES
 * with RelativeEntry, SUPER_ORGS with SuperOrg, SETTINGS with Setting and TIMESTAMPS with
 * Timestamp2. Renaming either side breaks the queries built from these strings.
 */
package cn.norvevik.qianlong.model;

public class TableNames {
    public static final String USERS = "users";
    public static final String ORG_MEMBERS = "orgmembers";
    public static final String GROUP_INFO = "groupinfo";
    public static final String GROUP_MEMBERS = "groupmembers";
    public static final String ORGANIZATIONS = "organizations";
    public static final String PLUGINS = "plugins";
    public static final String MESSAGES = "messages";
    public static final String CHATS = "chats";
    public static final String CHAT_MSGS = "chatmsgs";
    public static final String TIMESTAMPS = "timestamps";
    public static final String SUPER_ORGS = "super_orgs";
    public static final String FEEDS = "feeds";
    public static final String COMMENTS = "comments";
    public static final String RELATIVES = "relatives";
    public static final String COMPANIES = "companies";
    public static final String POLE_USERS = "poleusers";
    public static final String EMOPACKETS = "emopackets";
    public static final String EMO_SLIDES = "emoslides";
    public static final String EMOTICONS = "emoticons";
    public static final String MY_EMOTICONS = "myemoticons";
    public static final String DOWNLOAD_INFO = "downloadinfo";
    public static final String CITIES = "cities";
    public static final String PRIVILEGES = "privileges";
    public static final String SETTINGS = "settings";
    public static final String FEED_ADVICES = "feed_advices";

    /**
     * INNER JOIN keeps only members with a matching users row; the same holds for the feeds,
     * relatives, group info and group member joins below.
     */
    public static final String ORG_MEMBERS_JOIN_USERS = ORG_MEMBERS + " INNER JOIN " + USERS + " ON " +
            ORG_MEMBERS + ".om_user_id = " + USERS + ".user_user_id";

    public static final String JOIN_FEEDS_USERS = FEEDS + " INNER join " + USERS + " on " + FEEDS +
            ".feed_user_id = " + USERS + ".user_user_id";

    /**
     * The feed filters sit in the ON clause rather than a WHERE, so the LEFT OUTER join keeps
     * every organization: one with no feed meeting all three flag tests still yields one row whose
     * feed columns are NULL.
     */
    public static final String JOIN_SUPER_ORGS_FEEDS = SUPER_ORGS + " LEFT OUTER join " + FEEDS +
            " on " + FEEDS + ".feed_top_org_id = " + SUPER_ORGS + "." + SuperOrg.COL_TOP_ORG_ID +
            " and feed_is_org_publish=1 and feed_is_secretary_publish=0 and feed_is_last_feed=1";

    public static final String JOIN_RELATIVES_USERS = RELATIVES + " INNER JOIN " + USERS + " ON " + RELATIVES + "." +
            RelativeEntry.COL_FROM_ID + " = " + USERS + ".user_user_id";

    public static final String JOIN_GROUP_INFO_USERS = GROUP_INFO + " INNER JOIN " + USERS + " ON " + GROUP_INFO +
            ".g_user_id = " + USERS + ".user_user_id";

    public static final String JOIN_GROUP_MEMBERS_USERS = GROUP_MEMBERS + " INNER JOIN " + USERS + " ON " + GROUP_MEMBERS +
            ".gm_user_id = " + USERS + ".user_user_id ";

    /**
     * users is joined twice under the aliases from_user and to_user, so a comment resolves both
     * its sender and its recipient; selected user columns must be qualified by alias, and either
     * side is NULL when that user is not stored.
     */
    public static final String JOIN_COMMENTS_USERS = COMMENTS + " LEFT JOIN " + USERS + " AS from_user ON " +
            COMMENTS + ".comment_from_user_id = from_user.user_user_id LEFT JOIN " + USERS +
            " AS to_user ON " + COMMENTS + ".comment_to_user_id = to_user.user_user_id";

    public static final String JOIN_CHAT_MSGS_USERS = CHAT_MSGS + " LEFT OUTER JOIN " + USERS + " ON " +
            CHAT_MSGS + ".msg_srcuid = " + USERS + ".user_user_id";

    public static final String JOIN_EMOPACKETS_DOWNLOAD_INFO = EMOPACKETS + " LEFT OUTER JOIN " + DOWNLOAD_INFO +
            " ON " + EMOPACKETS + ".ep_packet_id = " + DOWNLOAD_INFO + ".ed_packet_id";

}
