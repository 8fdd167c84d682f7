/*
 * ActiveAndroid mapping of the myemoticons table, with one row per emoticon packet holding its
 * icon, name, local path, status and times; Gson reads the icon from the JSON key "chatIcon".
 */
package cn.norvevik.qianlong.model;

import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

/**
 * packetId is unique with REPLACE, so saving a packet that is already stored overwrites its row,
 * for example when only its status changes.
 */
@Table(name = "myemoticons", id = BaseColumns._ID)
public class EmoticonPacket extends Model {

    /**
     * Values kept in status. STATUS_UNADDED is 0, the default of an unset int, so a packet whose
     * status was never assigned reads as not added.
     */
    public static final int STATUS_UNADDED = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_UNACTIVE = 2;

    public static final String COL_ICON = "em_icon";
    public static final String COL_PACKET_ID = "em_packet_id";
    public static final String COL_PACKET_NAME = "em_packet_name";
    public static final String COL_PACKET_PATH = "em_packet_path";
    public static final String COL_STATUS = "em_status";
    public static final String COL_CREATED_TIME="em_created_time";
    public static final String COL_UPDATED_TIME="em_updated_time";

    /**
     * 图标路径
     */
    @Column(name = COL_ICON)
    @SerializedName("chatIcon")
    public String icon;

    /**
     * 表情包id
     */
    @Column(name = COL_PACKET_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int packetId;

    /**
     * 表情包名字
     */
    @Column(name = COL_PACKET_NAME)
    public String packetName;

    /**
     * 表情包本地存放路径
     */
    @Column(name = COL_PACKET_PATH)
    public String packetPath;

    /**
     * 状态
     */
    @Column(name = COL_STATUS)
    public int status;

    /**
     * 创建时间
     */
    @Column(name = COL_CREATED_TIME)
    public long createdTime;

    /**
     * 更新时间
     */
    @Column(name = COL_UPDATED_TIME)
    public long updatedTime;
}
