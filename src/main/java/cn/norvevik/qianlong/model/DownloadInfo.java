package cn.norvevik.qianlong.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 下载信息
 */
@Table(name = "downloadinfo", id = "_id")
public class DownloadInfo extends Model {
    @Column(name = COL_PACKET_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int packetId;
    @Column(name = COL_STATUS)
    public int status; // 状态（1待下载2下载中3下载暂停4下载完成）
    @Column(name = COL_PACKET_PATH)
    public String packetPath; // 远程下载地址
    @Column(name = COL_PACKET_NAME)
    public String packetName; // 包名
    @Column(name = COL_LOCAL_PATH)
    public String localPath;    // 本地保存目录
    @Column(name = COL_SIZE_BYTE)
    public int sizeByte;   //  已下载大小
    @Column(name = COL_TOTAL_SIZE)
    public int totalSize; // 文件总大小

    public static final String COL_PACKET_ID = "ed_packet_id";
    public static final String COL_STATUS = "ed_download_status";
    public static final String COL_PACKET_PATH = "ed_packet_path";
    public static final String COL_PACKET_NAME = "ed_packet_name";
    public static final String COL_LOCAL_PATH = "ed_local_path";
    public static final String COL_SIZE_BYTE = "ed_size_byte";
    public static final String COL_TOTAL_SIZE = "ed_total_size";

    public static final int STATUS_PENDDING = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_INTERRUPT = 3;
    public static final int STATUS_COMPLETE = 4;
}
