/*
 * Builds display values from a User and from small codes. A phone number is shown plain or with
 * its last four characters masked, depending on telShield. Province and city are joined with a
 * full-width comma, or either one is returned alone if the other is empty. Gender code 0 maps to
 * the male text and icon, and any other value maps to the female ones.
 */
package cn.norvevik.qianlong.util;

import android.text.TextUtils;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;

public class PersonInfoFormatter {
    /**
     * Example: "13812345678" keeps its first seven characters and becomes "1381234****". A
     * non-empty input shorter than four characters becomes just "***".
     */
    public static String maskTail(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return "";
        } else if (mobile.length() < 4) {
            return "***";
        } else {
            // 只遮盖末尾四位
            return mobile.substring(0, mobile.length() - 4) + "****";
        }
    }
    
    public static String getDisplayMobile(User user) {
        // Unboxing telShield throws if it is null. Any value other than 0 masks the number.
        if (user.telShield.intValue() == 0) {
            return user.mobile;
        } else {
            return maskTail(user.mobile);
        }
    }
    
    public static String formatAddress(User user) {
        if (TextUtils.isEmpty(user.province)) {
            return user.city;
        } else if (TextUtils.isEmpty(user.city)) {
            return user.province;
        } else {
            return user.province + "，" + user.city;
        }
    }

    public static String getGenderText(int gender) {
        if (gender == 0) {
            return LBApplication.instance.getString(R.string.male);
        } else {
            return LBApplication.instance.getString(R.string.female);
        }
    }

    public static int getGenderIcon(int gender) {
        if (gender == 0) {
            return R.drawable.ico_me_male;
        } else {
            return R.drawable.ico_me_female;
        }
    }

    public static boolean isCurrentUser(int userID) {
        // An ID of 0 never counts as the current user, even if the store also reports 0.
        return userID != 0 && userID == AccountStore.getInstance().getUserId();
    }
}
