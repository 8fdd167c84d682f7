/*
 * Holds event identifiers as public string constants, grouped mostly by a screen prefix in each
 * name: feed, login, card, chat, me, setting, share, org, liveapp and circle. There are no methods
 * or instance state, and other code reads the fields directly. Every value is lowercase
 * snake_case, and in most cases it is simply the constant name in lower case.
 */
package cn.norvevik.qianlong.entity;

/**
 * Only static final String fields live here, so instances would carry no data.
 */
public class EventNames {
    /**
     * Feed list screen events. Adding a comment here uses a different value from adding one on the
     * detail screen, so the two are counted apart.
     */
    public static final String FEED_LIST_ADD_COMMENT = "feed_list_add_comment";

    public static final String FEED_DETAIL_ADD_COMMENT = "feed_detail_add_comment";

    /**
     * Replying to an existing comment has its own value, separate from adding a new comment.
     */
    public static final String FEED_DETAIL_REPLY_COMMENT = "feed_detail_reply_comment";

    /**
     * The list's detail, hehe, zan and item click events each get a distinct value.
     */
    public static final String FEED_LIST_DETAIL = "feed_list_detail";

    public static final String FEED_LIST_HEHE = "feed_list_hehe";

    public static final String FEED_LIST_ZAN = "feed_list_zan";

    public static final String FEED_LIST_ITEM_CLICK = "feed_list_item_click";

    /**
     * These are compile-time constants, so calling code inlines the string. Changing a value needs
     * those callers rebuilt, not just this class.
     */
    public static final String FEED_DETAIL_COMMENT_SEND = "feed_detail_comment_send";
    public static final String FEED_DETAIL_COMMENT_PORTRAIT = "feed_detail_comment_portrait";
    /**
     * The value ends in icon_send rather than icon_click, so anything matching on the raw string
     * must use the value, not the name.
     */
    public static final String FEED_DETAIL_ICON_CLICK = "feed_detail_icon_send";
    public static final String FEED_DETAIL_HEHE = "feed_detail_hehe";
    public static final String FEED_DETAIL_ZAN = "feed_detail_zan";

    // 点击 + 号次数
    public static final String FEED_ADD_BTN_CLICK = "feed_add_btn_click";
    /**
     * Publish screen events cover the type picked (have, image text), turning location off, and
     * whether an image was picked or a photo taken.
     */
    public static final String FEED_PUBLISH_TYPE_HAVE = "feed_publish_type_have";
    public static final String FEED_PUBLISH_TYPE_IMAGE_TEXT = "feed_publish_type_image_text";
    /**
     * Detail screen events for the icon and for opening the original image.
     */
    public static final String FEED_DETAIL_ICON = "feed_detail_icon";
    public static final String FEED_DETAIL_IMAGE_ORIGINAL = "feed_detail_image_original";
    public static final String FEED_PRIVILEGE_CHAT = "feed_privilege_chat";
    public static final String FEED_PUBLISH_LOCATION_OFF = "feed_publish_location_off";
    public static final String FEED_PUBLISH_PICK_IMAGE = "feed_publish_pick_image";
    public static final String FEED_PUBLISH_TAKE_PHOTO = "feed_publish_take_photo";

    // 点击开始登录次数
    public static final String LOGIN_START_LOGIN = "login_start_login";

    /**
     * A single feed interaction event with no further prefix split.
     */
    public static final String FEED_INTERACTIVE = "feed_interactive";

    /**
     * Card screen events for supply remand, self info edit and greet. Each differs from the
     * similarly named me_ events further down by its prefix.
     */
    public static final String CARD_MY_SUPPLY_REMAND = "card_my_supply_remand";
    public static final String CARD_SELF_INFO_EDIT = "card_self_info_edit";
    public static final String CARD_GREET = "card_greet";

    /** 点击聊天详情页中的表情次数（点击+好友） */
    public static final String CHAT_DETAIL_ICON_CLICK = "chat_detail_icon_click";

    /** 查看秘书次数 */
    public static final String SECRETARY = "secretary";

    /** yiqiapp点击次数 */
    public static final String ME_LIVEAPP = "me_liveapp";
    /**
     * Me screen entries for my feeds and relate me, beside the live-app entry above.
     */
    public static final String ME_MY_FEEDS = "me_my_feeds";
    public static final String ME_RELATE_ME = "me_relate_me";

    /** 个人预览次数 */
    public static final String ME_SELF_INFO_EDIT = "me_self_info_edit";

    /**
     * Settings screen events. The three switch toggles are documented next to their own constants.
     */
    public static final String SETTING_ADVICE = "setting_advice";
    /** 点击消息提示开关次数 */
    public static final String SETTING_CHAT_OFF = "setting_chat_off";
    public static final String SETTING_EXIT = "setting_exit";
    /** 点击活动留言提示开关次数 */
    public static final String SETTING_FEED_REPLY_OFF = "setting_feed_reply_off";
    /** 点击活动状态提示开关次数 */
    public static final String SETTING_FEED_UPGRADE_OFF = "setting_feed_upgrade_off";
    /**
     * Grade, new version and start settings events.
     */
    public static final String SETTING_GRADE = "setting_grade";
    public static final String SETTING_NEW_VERSION = "setting_new_version";
    public static final String SETTING_START = "setting_start";
    /**
     * The value does not equal the lowercased name, so always refer to the constant rather than
     * retyping the string.
     */
    public static final String SETTING_ABOUT = "settting_about";

    /** 查看yiqiapp次数 */
    public static final String CARD_USER_LIVEAPP = "card_user_liveapp";
    /**
     * Accepting and refusing a chat invite are two separate values.
     */
    public static final String CHAT_ACCEPT_INVITE = "chat_accept_invite";
    public static final String CHAT_REFUSE_INVITE = "chat_refuse_invite";

    /** 分享yi起 app 到 yi起聊天 次数 */
    public static final String SHARE_LIVEAPP_TO_YQ_CHAT = "share_liveapp_to_yq_chat";
    /**
     * Sharing a live app into the in-app feed. This is paired with the in-app chat share above.
     */
    public static final String SHARE_LIVEAPP_TO_YQ_FEED = "share_liveapp_to_yq_feed";

    /** 分享微信好友 */
    public static final String SHARE_LIVEAPP_TO_WX = "share_liveapp_to_wx";
    /**
     * The circle variant of the wx share, kept separate from sharing to a single friend.
     */
    public static final String SHARE_LIVEAPP_TO_WX_CIRCLE = "share_liveapp_to_wx_circle";

    /**
     * Feed sharing targets: sina weibo, wx and wx circle, one value each.
     */
    public static final String SHARE_FEED_TO_SINA_WEIBO = "share_feed_to_sina_weibo";
    public static final String SHARE_FEED_TO_WX = "share_feed_to_wx";
    public static final String SHARE_FEED_TO_WX_CIRCLE = "share_feed_to_wx_circle";

    /** 分享名片到 yi起聊天次数 */
    public static final String SHARE_CARD_TO_YQ_CHAT = "share_card_to_yq_chat";
    /**
     * Card sharing to wx and wx circle. The in-app chat share is documented above.
     */
    public static final String SHARE_CARD_TO_WX = "share_card_to_wx";
    public static final String SHARE_CARD_TO_WX_CIRCLE = "share_card_to_wx_circle";

    /** 公会 点击添加活动次数 */
    public static final String FEED_MAIN_ORG_FEED = "feed_main_org_feed";

    /** 聚会 次数 */
    public static final String FEED_MAIN_PARTY = "feed_main_party";

    /** 发布图文 次数 */
    public static final String FEED_MAIN_IMAGE_TEXT = "feed_main_image_text";

    /** 供点击次数 */
    public static final String FEED_MAIN_SUPPLY = "feed_main_supply";

    /** 求点击次数 */
    public static final String FEED_MAIN_DEMAND = "feed_main_demand";

    /** 公会 点击活动次数 */
    public static final String ORG_FEED_TAB_ACTIVITY = "org_feed_tab_activity";

    /** 公会 点击加 news tab */
    public static final String ORG_FEED_TAB_NEWS = "org_feed_tab_news";

    /** 公会 点击加 others tab */
    public static final String ORG_FEED_TAB_OTHERS = "org_feed_tab_others";

    /** 聚会邀请 */
    public static final String FEED_PUBLISH_INVITE_MEMBERS = "feed_publish_invite_members";

    /** 聚会不限范围 */
    public static final String FEED_PUBLISH_SET_LOCALE = "feed_publish_set_locale";

    /** 发活动点击聚会 */
    public static final String FEED_PUBLISH_TYPE_PARTY = "feed_publish_type_party";

    /** 发活动点击求 */
    public static final String FEED_PUBLISH_TYPE_WANT = "feed_publish_type_want";

    /** 供求点击名字角落列表标识按钮 */
    public static final String FEED_QUERY_BY_TYPE = "feed_query_by_type";

    /** 点击活动图像 */
    public static final String FEED_USER_PORTRAIT = "feed_user_portrait";

    /** 活动操作 */
    public static final String FEED_OPERATE_JOIN_PARTY = "feed_operate_join_party";
    /**
     * Want and have reply operations, listed beside joining a party.
     */
    public static final String FEED_OPERATE_WANT_REPLY = "feed_operate_want_reply";
    public static final String FEED_OPERATE_HAVE_REPLY = "feed_operate_have_reply";

    /**
     * 应用案例点击向左按钮总次数
     */
    public static final String LIVEAPP_CASE_LEFT = "liveapp_case_left";

    /**
     * 应用案例点击向右按钮总次数
     */
    public static final String LIVEAPP_CASE_RIGHT = "liveapp_case_right";
    /**
     * More card screen events for chat and user portrait, plus the me screen's supply remand.
     */
    public static final String CARD_CHAT = "card_chat";
    public static final String CARD_USER_PORTRAIT = "card_user_portrait";
    public static final String ME_MY_SUPPLY_REMAND = "me_my_supply_remand";

    /**
     * 登录
     */
    public static final String LOGIN_LOGIN = "login_login";

    /**
     * 发活动点击"选择发布的公会"次数
     */
    public static final String FEED_PUBLISH_SET_VISIBLE_ORGS = "feed_publish_set_visible_orgs";

    /**
     * 点击查看更多活动现场图片次数
     */
    public static final String FEED_DETAIL_MORE_LIVE_IMAGES = "feed_detail_more_live_images";

    /**
     * Taking and uploading live images. These sit beside the detail screen's more live images
     * event.
     */
    public static final String FEED_TAKE_LIVE_IMAGES = "feed_take_live_images";

    /**
     * When adding any constant, pick a value not already used here, or two events would share one
     * string.
     */
    public static final String FEED_UPLOAD_LIVE_IMAGES = "feed_upload_live_images";

    /**
     * 点击忘记密码次数
     */
    public static final String LOGIN_FORGET_PASSWARD = "login_forget_passward";

    /**
     * Member search in the circle list. The page views under circle follow below.
     */
    public static final String CIRCLE_LIST_MEMBER_SEARCH = "circle_list_member_search";

    /**
     * 浏览页面次数与人数
     * 圈子-人脉
     */
    public static final String CIRCLE_MEMBER_LIST = "circle_member_list";
    /**
     * 圈子-应用
     */
    public static final String CIRCLE_PLUGINS = "circle_plugins";
    /**
     * 圈子-应用-活动现场
     */
    public static final String CIRCLE_PLUGINS_LIVEAPP = "circle_plugins_liveapp";
    /**
     * 圈子-应用-特权中心
     */
    public static final String CIRCLE_PLUGINS_PRIVILEGES = "circle_plugins_privileges";
    /**
     * 圈子-应用-扫一扫
     */
    public static final String CIRCLE_PLUGINS_SCAN = "circle_plugins_scan";
    /**
     * 圈子-应用-秘书
     */
    public static final String CIRCLE_PLUGINS_SECRETARY = "circle_plugins_secretary";
    /**
     * 聊天详情-选择图片
     */
    public static final String CHAT_DETAIL_PICK_IMAGE = "chat_detail_pick_image";

    /**
     * 聊天详情-拍照
     */
    public static final String CHAT_DETAIL_TAKE_PHOTO = "chat_detail_take_photo";

    /**
     * 群聊
     */
    public static final String CHAT_GROUP = "chat_group";

    /**
     * 公会聊天
     */
    public static final String CHAT_ORG = "chat_org";
    /**
     * New chat flow events: entry, common, create, create org, org and search, plus starting a
     * recording.
     */
    public static final String CHAT_NEW_CHAT = "chat_new_chat";
    public static final String CHAT_COMMON = "chat_common";
    public static final String CHAT_NEW_CHAT_CREATE = "chat_new_chat_create";
    public static final String CHAT_NEW_CHAT_CREATE_ORG = "chat_new_chat_create_org";
    public static final String CHAT_NEW_CHAT_ORG = "chat_new_chat_org";
    public static final String CHAT_NEW_CHAT_SEARCH = "chat_new_chat_search";
    public static final String CHAT_START_RECORDING = "chat_start_recording";

    /**
     * Chat detail actions for adding a member, an emoticon click and sending a recording.
     */
    public static final String CHAT_DETAIL_ADD_MEMBER = "chat_detail_add_member";
    public static final String CHAT_DETAIL_EMOTICON_CLICK = "chat_detail_emoticon_click";
    public static final String CHAT_DETAIL_SEND_RECORDING = "chat_detail_send_recording";

    /**
     * 点击表情图标 显示表情库, 用于统计所有表情库
     */
    public static final String CHAT_DETAIL_EMOTICON_LIB = "chat_detail_emoticon_lib";
    /**
     * 进入表情明细页面次数
     */
    public static final String CHAT_DETAIL_EMOTICON_DETAIL = "chat_detail_emoticon_detail";
    /**
     * 下载表情包次数
     */
    public static final String CHAT_DETAIL_EMOTICON_DOWNLOAD = "chat_detail_emoticon_download";

    /**
     * 点击进入单聊详情页面
     */
    public static final String CHAT_DETAIL_INFO = "chat_detail_info";

    /**
     * 点击单聊详情页面成员头像
     */
    public static final String CHAT_DETAIL_MEMBER_PORTRAIT="chat_detail_member_portrait";
}
