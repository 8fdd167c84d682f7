package cn.norvevik.qianlong.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 表情包轮播图
 */
@Table(name = "emoslides", id = "_id")
public class EmoSlide extends Model {
    @Column(name = COL_IMAGE)
    public String image;

    public static final String COL_IMAGE = "emoslides_image";
}
