/*
 * Holds the shared constants of the feed screens: intent extra and state keys, request codes,
 * paging and image limits, and the feed type icons. Each string key is the full class path plus a
 * field name, which keeps keys distinct inside one Intent or Bundle. Strings are compared exactly,
 * so sender and receiver have to use the same constant.
 */
package cn.norvevik.qianlong.ui.feed;

import cn.norvevik.qianlong.R;

/**
 * 动态相关的常量
 */
public class FeedConstants {

    public static final int IMAGE_COLUMN_COUNT = 6;

    /**
     * 是否显示软键盘(去发布动态页面)
     */
    public static final String EXTRA_IS_SHOW_INPUT_METHOD =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IS_SHOW_INPUT_MOTHED";

    /**
     * 图片URI前面的前缀
     */
    public static final String FILE_URI_PREFIX = "file://";

    /**
     * PARAM_FEED_TYPE and EXTRA_FEED_TYPE are different strings, so a value put under one is not
     * found under the other.
     */
    public static final String PARAM_FEED_TYPE = "cn.norvevik.qianlong."
            + "ui.feed.FeedConstants.PARAM_FEED_TYPE";

    public static final String PARAM_GROUP_ID = "cn.norvevik.qianlong.ui.feed.FeedConstants.PARAM_GROUP_ID";

    public static final String PARAM_USER_ID = "cn.norvevik.qianlong.ui.feed.FeedConstants.PARAM_USER_ID";

    public static final String EXTRA_IS_POST_SERVICE = "cn.norvevik.qianlong."
            + "ui.feed.FeedConstants.EXTRA_IS_POST_SERVICE";
    /**
     * 每页数据数量
     */
    public static final int FEED_PAGE_SIZE = 20;

    /**
     * 状态键code
     */
    public static final String STATE_FEED_LIST_FIRST_VISIBLE_POSITION = "cn.norvevik.qianlong.ui.feed.FeedConstants."
            + "STATE_FEED_LIST_FIRST_VISIBLE_POSITION";

    /**
     * Plain integer codes whose values repeat their names; constants sharing a value match the
     * same case in any comparison.
     */
    public static final int REQUEST_CODE_7001 = 7001;
    public static final int REQUEST_CODE_7002 = 7002;
    public static final int REQUEST_CODE_7003 = 7003;
    public static final int REQUEST_CODE_7004 = 7004;
    public static final int REQUEST_CODE_7005 = 7005;
    public static final int REQUEST_CODE_7006 = 7006;
    public static final int REQUEST_CODE_7007 = 7007;
    public static final int REQUEST_CODE_7008 = 7008;

    /**
     * Has the same value as REQUEST_CODE_7008, so comparisons treat the two as one code.
     */
    public static final int REQUEST_CODE_7008_ALIAS = 7008;

    public static final int REQUEST_CODE_6001 = 6001;

    public static final int REQUEST_CODE_6002 = 6002;

    public static final int REQUEST_CODE_6003 = 6003;

    public static final int REQUEST_CODE_6004 = 6004;

    public static final int REQUEST_CODE_6005 = 6005;

    public static final int REQUEST_CODE_6006 = 6006;

    public static final int REQUEST_CODE_6007 = 6007;

    public static final int REQUEST_CODE_6008 = 6008;

    public static final int REQUEST_CODE_6009 = 6009;

    public static final int REQUEST_CODE_6010 = 6010;

    public static final int REQUEST_CODE_6011 = 6011;

    public static final int REQUEST_CODE_8001 = 8001;

    public static final int REQUEST_CODE_8002 = 8002;

    public static final int REQUEST_CODE_8003 = 8003;
    public static final int REQUEST_CODE_8004 = 8004;

    public static final int REQUEST_CODE_8005 = 8005;

    public static final int REQUEST_CODE_8006 = 8006;

    public static final int REQUEST_CODE_9001 = 9001;
    public static final int REQUEST_CODE_9002 = 9002;
    public static final int REQUEST_CODE_9003 = 9003;
    public static final int REQUEST_CODE_9004 = 9004;
    public static final int REQUEST_CODE_9005 = 9005;
    public static final int REQUEST_CODE_9006 = 9006;
    public static final int REQUEST_CODE_9007 = 9007;
    public static final int REQUEST_CODE_9008 = 9008;

    /**
     * 图片的最大为N, intent字段,int型
     */
    public static final String EXTRA_IMAGE_MAX_NUMBER =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IMAGE_MAX_NUMBER";

    /**
     * 上次选择或拍摄的照片, intent字段
     */
    public static final String EXTRA_IMAGES =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IMAGES";

    /**
     * 此次选择或拍摄的照片, intent字段
     */
    public static final String EXTRA_SELECTED_IMAGES =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_IMAGES";

    /**
     * 选择的俱乐部, intent字段
     */
    public static final String EXTRA_SELECTED_ORGS =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_ORGS";

    /**
     * A separate key from PARAM_USER_ID and EXTRA_FEED_PUBLISHER_ID, so each user id travels under
     * its own extra.
     */
    public static final String EXTRA_FEED_USER_ID = "cn.norvevik.qianlong.ui.feed."
                                                    + "FeedConstants.extra_feed_user_id";
    public static final String EXTRA_FEED_ID =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID";

    public static final String EXTRA_FEED_PUBLISHER_ID =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_PUBLISHER_ID";

    /**
     * EXTRA_FEED_HAS_IMAGE and EXTRA_FEED_HAS_TEXT are separate keys, so a receiver reads each
     * flag on its own.
     */
    public static final String EXTRA_FEED_HAS_IMAGE =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_HAS_IMAGE";

    public static final String EXTRA_FEED_HAS_TEXT =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_HAS_TEXT";

    public static final String EXTRA_FEED_DETAIL_IMAGES =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_DETAIL_IMAGES";

    public static final String EXTRA_FEED_TYPE =
        "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE";
    
    /**
     * The same string as EXTRA_FEED_LINK_TYPE_ALIAS at the end of the class, so both constants
     * name one extra.
     */
    public static final String EXTRA_FEED_LINK_TYPE =
    	"cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_TYPE";
    
    /**
     * 有分享的发布页面,是否出现俱乐部选择的extra
     */
    public static final String EXTRA_IS_ORG_PUBLISH =
    	"cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IS_ORG_PUBLISH";
    
    /**
     * The title, URL, image and description of a shared link each travel under their own key, next
     * to EXTRA_FEED_LINK_TYPE.
     */
    public static final String EXTRA_FEED_LINK_TITLE =
    	"cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_TITLE";
    
    public static final String EXTRA_FEED_LINK_URL =
    	"cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_URL";
    
    public static final String EXTRA_FEED_LINK_IMAGE =
    	"cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_IMAGE";
    
    public static final String EXTRA_FEED_LINK_DESC =
    	"cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_DESC";
    
    // 是否能保存图片
    public static final String EXTRA_IS_CAN_SAVE_PICTURE =
            "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IS_CAN_SAVE_PICTURE";

    /**
     * Five entries read by index; indexes 0 and 1 give the same drawable, and any index outside 0
     * to 4 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] ICON_FEED_TYPES = { R.drawable.ico_feed_party,
            R.drawable.ico_feed_party, R.drawable.ico_feed_pic, R.drawable.ico_feed_have,
            R.drawable.ico_feed_want, };
    
    public static final String EXTRA_FEED_SHARE_LISTENER = 
    	"cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_SHARE_LISTENER";
    
    /**
     * Equal to EXTRA_FEED_LINK_TYPE, so an extra put with either constant is read back with the
     * other.
     */
    public static final String EXTRA_FEED_LINK_TYPE_ALIAS =
    	"cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_TYPE";
}
