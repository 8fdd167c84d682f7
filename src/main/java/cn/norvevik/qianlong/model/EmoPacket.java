package cn.norvevik.qianlong.model;

import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.google.gson.annotations.SerializedName;

/**
 * 表情包对象
 */
@Table(name = "emopackets", id = "_id")
public class EmoPacket extends Model {
    @Column(name = COL_PACKET_ID, onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"user_packet"})
    public int packetId;
    @Column(name = COL_TITLE)
    public String title;
    @Column(name = COL_SUBTITLE)
    public String subtitle;
    @Column(name = COL_PRICE)
    public Double price;
    @Column(name = COL_DESCRIPTION)
    public String description;
    @SerializedName("icon")
    @Column(name = COL_ICON)
    public String icon;
    @SerializedName("chatIcon")
    @Column(name = COL_CHAT_ICON)
    public String chatIcon;
    @Column(name = COL_STATUS)
    public int status;// 状态： 0表示未添加 1:启用 2：非启用
    @Column(name = COL_PACKET_PATH)
    public String packetPath;
    @Column(name = COL_PACKET_NAME)
    public String packetName;
    @Column(name = COL_THUMBNAIL)
    public String thumbnail;
    @Column(name = COL_THUMBNAIL1)
    public String thumbnail1;
    @Column(name = COL_THUMBNAIL2)
    public String thumbnail2;
    @Column(name = COL_CREATED_TIME)
    public long createdTime;
    @Column(name = COL_UPDATED_TIME)
    public long updatedTime;

    @Column(name = COL_ENABLED)
    public int enabled;

    // 以下信息为下载信息
    public int sizeByte;
    public int totalSize;
    public int downloadStatus;

    public static final String COL_PACKET_ID = "ep_packet_id";
    public static final String COL_TITLE = "ep_title";
    public static final String COL_SUBTITLE = "ep_subtitle";
    public static final String COL_PRICE = "ep_price";
    public static final String COL_DESCRIPTION = "ep_description";
    public static final String COL_ICON = "ep_icon";
    public static final String COL_CHAT_ICON = "ep_chat_icon";
    public static final String COL_STATUS = "ep_status";
    public static final String COL_PACKET_PATH = "ep_packet_path";
    public static final String COL_PACKET_NAME = "ep_packet_name";
    public static final String COL_THUMBNAIL = "ep_thumbnail";
    public static final String COL_THUMBNAIL1 = "ep_thumbnail1";
    public static final String COL_THUMBNAIL2 = "ep_thumbnail2";
    public static final String COL_CREATED_TIME = "ep_created_time";
    public static final String COL_UPDATED_TIME = "ep_updated_time";

    public static final String COL_ENABLED = "ep_enabled";

    /**
     * 状态：未添加
     */
    public static final int STATUS_UNADDED = 0;
    /**
     * 状态：启用
     */
    public static final int STATUS_ACTIVE = 1;
    /**
     * 状态：非启用
     */
    public static final int STATUS_UNACTIVE = 2;


    public static final Uri CONTENT_PACKET_DOWNLOAD_URI = ContentProvider.createUri(EmoPacket.class,
            null).buildUpon().appendPath("downloadinfo").build();

    public static final String[] PACKET_DOWNLOAD_PROJECTION = {
            COL_PACKET_ID,
            COL_TITLE,
            COL_SUBTITLE,
            COL_STATUS,
            COL_PACKET_PATH,
            COL_PACKET_NAME,
            COL_ICON,
            DownloadInfo.COL_SIZE_BYTE,
            DownloadInfo.COL_TOTAL_SIZE,
            DownloadInfo.COL_STATUS
    };


    // 按 PACKET_DOWNLOAD_PROJECTION 的列顺序读取
    public void fillFromCursor(Cursor cursor) {
        this.packetId = cursor.getInt(0);
        this.title = cursor.getString(1);
        this.subtitle = cursor.getString(2);
        this.status = cursor.getInt(3);
        this.packetPath = cursor.getString(4);
        this.packetName = cursor.getString(5);
        this.icon = cursor.getString(6);
        this.sizeByte = cursor.getInt(7);
        this.totalSize = cursor.getInt(8);
        this.downloadStatus = cursor.getInt(9);
    }

}
