package cn.norvevik.qianlong.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

/**
 * 表情实体
 */
@Table(name = "emoticons", id = "_id")
public class Emoticon extends Model {

    @Column(name = COL_PACKET_ID)
    public Integer packetId;

    @Column(name = COL_EMOTICON_ID, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    @SerializedName("id")
    public Integer emoticonId;

    @Column(name = COL_CODE)
    public String code;

    @Column(name = COL_TITLE)
    public String title;

    @Column(name = COL_PACKET_NAME)
    public String packetName;

    @Column(name = COL_PREVIEW_ICON)
    public String previewIcon;

    @Column(name = COL_EMOTICON_PATH)
    public String emoticonPath;

    @Column(name = COL_CREATED_TIME)
    public Long createdTime;

    @Column(name = COL_UPDATED_TIME)
    public Long updatedTime;

    public static final String COL_PACKET_ID = "emoticon_packet_id";

    public static final String COL_EMOTICON_ID = "emoticon_emoticon_id";

    public static final String COL_CODE = "emoticon_code";

    public static final String COL_TITLE = "emoticon_title";

    public static final String COL_PACKET_NAME = "emoticon_packet_name";

    public static final String COL_PREVIEW_ICON = "emoticon_preview_icon";

    public static final String COL_EMOTICON_PATH = "emoticon_emoticon_path";

    public static final String COL_CREATED_TIME = "emoticon_created_time";

    public static final String COL_UPDATED_TIME = "emoticon_updated_time";


}
