package cn.norvevik.qianlong.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.User;

/**
 * Universal Image Loader options with the default picture for each kind of image. Portraits fall
 * back to pic_default_head_female when gender is 1 and to pic_default_head_mal otherwise, as
 * FrescoUtils.getDefaultHeadDrawable does.
 */
public class GenderUtils {

    public static final DisplayImageOptions imageOptions = build(R.drawable.image_default);
    public static final DisplayImageOptions COMPANY_LOGO_OPTIONS = imageOptions;
    public static final DisplayImageOptions DEFAULT_BANNER_OPTIONS = imageOptions;
    public static final DisplayImageOptions DEFAULT_LOGO_OPTIONS = imageOptions;
    public static final DisplayImageOptions FEED_IMAGE_OPTIONS = imageOptions;
    public static final DisplayImageOptions LIVE_IMAGE_OPTIONS = imageOptions;
    public static final DisplayImageOptions ORG_ICON_OPTIONS = imageOptions;
    public static final DisplayImageOptions TITLE_IMAGE_OPTIONS = imageOptions;
    public static final DisplayImageOptions sliderImageOptions = imageOptions;
    public static final DisplayImageOptions PARTY_IMAGE_OPTIONS = build(R.drawable.pic_feed_party_default);
    // Link feeds: type 2 is a live app and type 5 information, as in FrescoUtils.getTypeDrawable.
    public static final DisplayImageOptions linkImageOptions = build(R.drawable.pic_share_default);
    public static final DisplayImageOptions linkImageOptionsType2 = build(R.drawable.ico_liveapp_default);
    public static final DisplayImageOptions linkImageOptionsType5 = build(R.drawable.icon_information_default);

    private static final DisplayImageOptions FEMALE_OPTIONS = build(R.drawable.pic_default_head_female);
    private static final DisplayImageOptions MALE_OPTIONS = build(R.drawable.pic_default_head_mal);

    private static DisplayImageOptions build(int defaultRes) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(defaultRes)
                .showImageOnFail(defaultRes)
                .showImageForEmptyUri(defaultRes)
                .build();
    }

    /**
     * A null gender gets the male default.
     */
    public static DisplayImageOptions getPortraitOptions(Integer gender) {
        return gender != null && gender == 1 ? FEMALE_OPTIONS : MALE_OPTIONS;
    }

    public static DisplayImageOptions getPortraitOptions(int chatType, int gender) {
        return getChatAvatarResId(chatType, User.TYPE_NOMAL, gender);
    }

    /**
     * An org sender (level 1) shows its logo, so it gets the picture default.
     */
    public static DisplayImageOptions getGenderLevel(int level, int gender) {
        return level == User.TYPE_ORG ? imageOptions : getPortraitOptions(gender);
    }

    /**
     * A group chat has no person behind its picture, so it gets the picture default.
     */
    public static DisplayImageOptions getChatAvatarResId(int chatType, int level, int gender) {
        return chatType == Chat.TYPE_GROUP ? imageOptions : getGenderLevel(level, gender);
    }
}
