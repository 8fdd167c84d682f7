/*
 * Maps a chat message row in the chatmsgs table through ActiveAndroid and rebuilds it from a
 * cursor that also carries the sender's user columns. CHAT_MSGS_PROJECTION lists the message
 * columns, then the users gender, portrait, name and level columns, then the message row's own
 * _id, then the users credit column. loadFromCursor reads them by position in that order and sets
 * the model id from the _id column. The sender fields are plain Java fields, so save() stores only
 * the message columns.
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
 * 聊天消息
 */
@Table(name = "chatmsgs", id = BaseColumns._ID)
public class ChatMsg extends Model {
    /**
     * Delivery states kept in status.
     */
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_LOST = 2;
    public static final int STATUS_DELIVERY = 3;
    public static final int STATUS_READ = 4;
    public static final int STATUS_UNREAD = 5;
    /**
     * These values go in the separate mark column, so a message can hold, for example, STATUS_READ
     * in status and MARK_PLAYED in mark at the same time.
     */
    public static final int MARK_NORMAL = 0;    // 普通消息
    public static final int MARK_PLAYING = 7;   // 当前播放的语音消息
    public static final int MARK_PLAYED = 8;    // 已经播放的语音消息
    public static final int MARK_ACCEPT = 9;    // 被接受的名片
    public static final int MARK_REJECT = 10;   // 被拒绝的名片

    /**
     * All names start with msg_, which keeps them apart from the user_ columns that the joined
     * projection selects alongside them.
     */
    public static final String COL_CHAT_ID = "msg_chat_id";
    public static final String COL_CHAT_TYPE = "msg_chat_type";
    public static final String COL_TOP_ORG_ID = "msg_top_org_id";
    public static final String COL_SRCUID = "msg_srcuid";
    public static final String COL_MSGID = "msg_msgid";
    public static final String COL_OBJTYPE = "msg_objtype";
    public static final String COL_DATA = "msg_data";
    public static final String COL_TIME = "msg_time";
    public static final String COL_STATUS = "msg_status";
    public static final String COL_MARK = "msg_mark";
    /**
     * ChatMsg表的URI
     */
    public static final Uri CONTENT_CHAT_MSGS_URI = ContentProvider
            .createUri(ChatMsg.class, null).buildUpon().appendPath("users")
            .build();

    /**
     * chat消息关联的列表:用户头像，用户姓名
     */
    public static final String[] CHAT_MSGS_PROJECTION = new String[] {
            COL_CHAT_ID, COL_CHAT_TYPE, COL_TOP_ORG_ID, COL_OBJTYPE, COL_DATA, COL_MSGID,
            COL_STATUS, COL_MARK, COL_TIME, COL_SRCUID, User.COL_GENDER, User.COL_PORTRAIT,
            User.COL_NAME, User.COL_LEVEL, "chatmsgs." + BaseColumns._ID, User.COL_CREDIT};

    /**
     * 聊天ID (单人时：对方的usrid; 群时: 群ID)
     */
    @Column(name = COL_CHAT_ID, onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = "xxx")
    public long chatId;

    /**
     * chatId, chatType, topOrgId and msgid form unique group "xxx" with IGNORE. Saving a message
     * whose four values match a stored row keeps that row and drops the new values, so a message
     * received twice is stored once.
     */
    @Column(name = COL_CHAT_TYPE, onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = "xxx")
    public int chatType;

    @Column(name = COL_TOP_ORG_ID, onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = "xxx")
    public int topOrgId;

    /**
     * Written as a literal, but it equals COL_SRCUID, and the two must stay equal for the
     * projection to find this column.
     */
    @Column(name = "msg_srcuid")
    public long srcuid;

    @Column(name = COL_MSGID, onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = "xxx")
    public long msgid;

    @Column(name = COL_OBJTYPE)
    public int objtype;

    @Column(name = COL_DATA)
    public String data;

    @Column(name = COL_TIME)
    public long time;

    @Column(name = COL_STATUS)
    public int status;

    /**
     * Holds one of the MARK_ values.
     */
    @Column(name = COL_MARK)
    public int mark;

    /**
     * Sender gender, portrait, name, level and credit are not columns of this table; they are
     * filled only from the users columns read by loadFromCursor.
     */
    public int gender;
    public String portrait;
    public String realname;
    public int srcLevel;

    public int credit;

    /**
     * Positions follow CHAT_MSGS_PROJECTION: 0 to 9 are message columns, 10 to 13 and 15 come from
     * users, and 14 is the message row's _id. For example, position 13 is User.COL_LEVEL, so
     * srcLevel receives the sender's User.level value.
     */
    public void loadFromCursor(Cursor cursor) {
        this.chatId = cursor.getLong(0);
        this.chatType = cursor.getInt(1);
        this.topOrgId = cursor.getInt(2);
        this.objtype = cursor.getInt(3);
        this.data = cursor.isNull(4) ? null : cursor.getString(4);
        this.msgid = cursor.getLong(5);
        this.status = cursor.getInt(6);
        this.mark = cursor.getInt(7);
        this.time = cursor.getLong(8);
        this.srcuid = cursor.getLong(9);
        this.gender = cursor.getInt(10);
        this.portrait = cursor.isNull(11) ? null : cursor.getString(11);
        this.realname = cursor.isNull(12) ? null : cursor.getString(12);
        this.srcLevel = cursor.getInt(13);
        // The projection writes this column as chatmsgs._id because both tables use
        // BaseColumns._ID, and an unqualified _id would be ambiguous in the join.
        this.setId(cursor.getLong(14));
        this.credit = cursor.getInt(15);
    }

    /**
     * Prints every field except credit.
     */
    @Override
    public String toString() {
        return "ChatMsg [chatId=" + chatId + ", chatType=" + chatType + ", topOrgId=" + topOrgId + ", srcuid=" + srcuid +
                ", msgid=" + msgid + ", objtype=" + objtype + ", data=" + data + ", time=" + time + ", status=" + status + ", mark=" + mark +
                ", gender=" + gender + ", portrait=" + portrait + ", realname=" + realname + ", srcLevel=" + srcLevel + "]";
    }
}
