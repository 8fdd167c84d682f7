package cn.norvevik.qianlong.model;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.norvevik.qianlong.session.AccountStore;

/**
 * The app's provider (authority: the package name). Besides the plain table URIs it serves the
 * joined paths that the models build with createUri(..).buildUpon().appendPath(..). A projection
 * column that no joined table holds is computed from the other tables; the optional query
 * parameter "limit" ("9" or "0,9") limits the rows.
 */
public class LinkedBeContentProvider extends ContentProvider {

    private static final Map<String, String> JOINS = new HashMap<String, String>();
    private static final Map<String, String> COLUMNS = new HashMap<String, String>();

    private static final String CHAT_PEER = " FROM " + TableNames.USERS + " WHERE user_user_id = chats.chat_chat_id)";
    private static final String CHAT_GROUP = " FROM " + TableNames.GROUP_INFO + " WHERE g_group_id = chats.chat_chat_id)";
    private static final String ORG_MEMBERS = "(SELECT COUNT(*) FROM " + TableNames.ORG_MEMBERS + " WHERE om_org_id = organizations.o_org_id";

    static {
        JOINS.put("feeds/users", TableNames.JOIN_FEEDS_USERS);
        JOINS.put("chatmsgs/users", TableNames.JOIN_CHAT_MSGS_USERS);
        JOINS.put("comments/users", TableNames.JOIN_COMMENTS_USERS);
        JOINS.put("relatives/users", TableNames.JOIN_RELATIVES_USERS);
        JOINS.put("groupinfo/users", TableNames.JOIN_GROUP_INFO_USERS);
        JOINS.put("groupmembers/users", TableNames.JOIN_GROUP_MEMBERS_USERS);
        JOINS.put("orgmembers/users", TableNames.ORG_MEMBERS_JOIN_USERS);
        JOINS.put("emopackets/downloadinfo", TableNames.JOIN_EMOPACKETS_DOWNLOAD_INFO);
        JOINS.put("super_orgs/feeds", TableNames.JOIN_SUPER_ORGS_FEEDS);
        JOINS.put("organizations/counter", TableNames.ORGANIZATIONS);
        JOINS.put("organizations/counter/activated", TableNames.ORGANIZATIONS);
        JOINS.put("chats/info", TableNames.CHATS);

        // comments/users: the users table is joined as from_user and as to_user
        COLUMNS.put(Comment.COL_FROM_REALNAME, "from_user.user_name");
        COLUMNS.put(Comment.COL_FROM_PORTRAIT, "from_user.user_portrait");
        COLUMNS.put(Comment.COL_FROM_GENDER, "from_user.user_gender");
        COLUMNS.put(Comment.COL_FROM_CREDIT, "from_user.user_credit");
        COLUMNS.put(Comment.COL_TO_REALNAME, "to_user.user_name");
        COLUMNS.put(Comment.COL_TO_PORTRAIT, "to_user.user_portrait");
        COLUMNS.put(Comment.COL_TO_GENDER, "to_user.user_gender");
        // groupinfo/users
        COLUMNS.put(GroupInfo.COL_MEMBER_COUNT, "(SELECT COUNT(*) FROM " + TableNames.GROUP_MEMBERS
                + " WHERE gm_group_id = groupinfo.g_group_id)");
        // organizations/counter[/activated]: the members of the org itself
        COLUMNS.put(Organization.COL_MEMBER_COUNT, ORG_MEMBERS + ")");
        COLUMNS.put(Organization.COL_MEMBER_COUNT_ACTIVATED, ORG_MEMBERS + " AND om_state = " + OrgMember.STATUS_ACTIVATED + ")");
        // chats/info: a personal chat shows its peer (chat id = user id), a group chat its group;
        // the source name is the last message's sender
        COLUMNS.put(Chat.COL_CHAT_IMAGE, "CASE chat_chat_type WHEN " + Chat.TYPE_PERSONAL + " THEN (SELECT user_portrait"
                + CHAT_PEER + " ELSE (SELECT g_group_image" + CHAT_GROUP + " END");
        COLUMNS.put(Chat.COL_CHAT_NAME, "CASE chat_chat_type WHEN " + Chat.TYPE_PERSONAL + " THEN (SELECT user_name"
                + CHAT_PEER + " ELSE (SELECT g_group_name" + CHAT_GROUP + " END");
        COLUMNS.put(Chat.COL_SRCGENDER, "(SELECT user_gender" + CHAT_PEER);
        COLUMNS.put(Chat.COL_USER_CREDIT, "(SELECT user_credit" + CHAT_PEER);
        COLUMNS.put(Chat.COL_SRC_LEVEL, "(SELECT user_level" + CHAT_PEER);
        COLUMNS.put(Chat.COL_SRCNAME, "(SELECT user_name FROM " + TableNames.USERS + " WHERE user_user_id = chats.chat_srcuid)");
        COLUMNS.put(Chat.COL_UNREAD_COUNT, "(SELECT COUNT(*) FROM " + TableNames.CHAT_MSGS
                + " WHERE msg_chat_id = chats.chat_chat_id AND msg_chat_type = chats.chat_chat_type"
                + " AND msg_top_org_id = chats.chat_top_org_id AND msg_status = " + ChatMsg.STATUS_UNREAD + ")");
    }

    /**
     * The database of the logged-in user, named by the userId as LoginRequest names it, so that a
     * start with a stored user opens it; the library's default while nobody is logged in.
     */
    @Override
    protected Configuration getConfiguration() {
        int userId = AccountStore.getInstance().getUserId();
        return userId == -1 ? super.getConfiguration()
                : new Configuration.Builder(getContext()).setDatabaseName("" + userId).create();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String tables = JOINS.get(TextUtils.join("/", segments));
        if (tables == null) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        String[] columns = projection == null ? null : new String[projection.length];
        for (int i = 0; columns != null && i < columns.length; i++) {
            String column = "_id".equals(projection[i]) ? segments.get(0) + "._id" : COLUMNS.get(projection[i]);
            columns[i] = column == null ? projection[i] : column + " AS " + projection[i];
        }
        Cursor cursor = Cache.openDatabase().query(tables, columns, selection, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter("limit"));
        // on the first table's URI, so that its changes and those notified on this path both reach it
        cursor.setNotificationUri(getContext().getContentResolver(), uri.buildUpon().path(segments.get(0)).clearQuery().build());
        return cursor;
    }
}
