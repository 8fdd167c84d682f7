/*
 * Maps a chat row in the chats table through ActiveAndroid and rebuilds a chat list entry from a
 * query cursor. Only fields annotated with @Column are written by save(). The image, name, sender
 * name, gender, unread count, credit and level fields are filled only by loadFromCursor. That
 * method reads columns by position, so any cursor passed to it must carry the columns of
 * CHATS_INFO_PROJECTION in exactly that order.
 */
package cn.norvevik.qianlong.model;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;

/**
 * 聊天基本信息
 */
@Table(name = "chats", id = BaseColumns._ID)
public class Chat extends Model {
    /**
     * Values stored in chatType, which is part of the unique key declared on the fields below.
     */
    public static final int TYPE_PERSONAL = 1; // 单人
    public static final int TYPE_GROUP = 2; // 群组

    /**
     * Every name has the chat_ prefix, and the projection uses these names unqualified, so no
     * other table in the same query may reuse one of them.
     */
    public static final String COL_CHAT_ID = "chat_chat_id";
    public static final String COL_CHAT_TYPE = "chat_chat_type";
    public static final String COL_TOP_ORG_ID = "chat_top_org_id";
    public static final String COL_CHAT_IMAGE = "chat_chat_image";
    public static final String COL_CHAT_NAME = "chat_chat_name";
    public static final String COL_SRCUID = "chat_srcuid";
    public static final String COL_SRCNAME = "chat_srcname";
    public static final String COL_MSGID = "chat_msgid";
    public static final String COL_OBJTYPE = "chat_objtype";
    public static final String COL_DATA = "chat_data";
    public static final String COL_TIME = "chat_msgtime";
    public static final String COL_STATUS = "chat_status";
    public static final String COL_UNREAD_COUNT = "chat_unread_count";
    public static final String COL_USER_CREDIT = "chat_user_credit";
    public static final String COL_SRCGENDER = "chat_gender";
    public static final String COL_SRC_LEVEL = "chat_src_level";
    /**
     * Chat表的URI
     */
    public static final Uri CONTENT_CHATS_URI = ContentProvider
            .createUri(Chat.class, null).buildUpon().appendPath("info").build();
    /**
     * chat列表查询用到的列
     */
    public static String[] CHATS_INFO_PROJECTION = new String[] {
            COL_CHAT_ID, COL_CHAT_TYPE, COL_TOP_ORG_ID, COL_CHAT_IMAGE,
            COL_CHAT_NAME, COL_SRCGENDER, COL_SRCNAME, COL_SRCUID, COL_MSGID, COL_OBJTYPE, COL_DATA,
            COL_TIME, COL_STATUS, COL_UNREAD_COUNT ,COL_USER_CREDIT,COL_SRC_LEVEL};

    /**
     * 聊天ID (单人时：对方的usrid; 群时: 群ID)
     */
    @Column(name = COL_CHAT_ID, onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = "chat")
    public long chatId;

    /**
     * chatId, chatType and orgUserId form the unique group "chat" with REPLACE. Saving a second
     * row with the same three values replaces the old row, so there is one row per peer or group,
     * type and organisation.
     */
    @Column(name = COL_CHAT_TYPE, onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = "chat")
    public int chatType;

    @Column(name = COL_TOP_ORG_ID, onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = "chat")
    public Integer orgUserId;

    public String chatImage;

    public String chatName;

    @Column(name = COL_SRCUID)
    public long srcuid;

    public String srcName;

    @Column(name = COL_MSGID)
    public long msgid;

    @Column(name = COL_OBJTYPE)
    public int objtype;

    @Column(name = COL_DATA)
    public String data;

    @Column(name = COL_TIME)
    public long time;

    @Column(name = COL_STATUS)
    public int status;

	public int srcGender;

    public int unreadCount;

	public int srcCredit;

    public int srcLevel;

	/**
	 * Reads positions 0 to 15 in CHATS_INFO_PROJECTION order; a cursor with any other column order
	 * puts values into the wrong fields. Only image and name are checked for NULL, and every other
	 * column is read directly with getInt, getLong or getString.
	 */
	public void loadFromCursor(Cursor cursor) {
        this.chatId = cursor.getLong(0);
        this.chatType = cursor.getInt(1);
        // orgUserId is an Integer, but it is read with getInt and no isNull check, so this line
        // always assigns a non-null value.
        this.orgUserId = cursor.getInt(2);
        this.chatImage = cursor.isNull(3) ? null : cursor.getString(3);
        this.chatName = cursor.isNull(4) ? null : cursor.getString(4);

        this.srcGender = cursor.getInt(5);
        this.srcName = cursor.getString(6);
        this.srcuid = cursor.getLong(7);
        this.msgid = cursor.getLong(8);
        this.objtype = cursor.getInt(9);
        this.data = cursor.getString(10);
        this.time = cursor.getLong(11);
        this.status = cursor.getInt(12);
        this.unreadCount = cursor.getInt(13);
        this.srcCredit = cursor.getInt(14);
        this.srcLevel = cursor.getInt(15);
	}

    /**
     * Lists only id, type, image and name; the message and sender fields are left out.
     */
    @Override
    public String toString() {
        return "Chat [chatId=" + chatId + ", chatType=" + chatType
                + ", chatImage=" + chatImage + ", chatName=" + chatName + "]";
    }
}
