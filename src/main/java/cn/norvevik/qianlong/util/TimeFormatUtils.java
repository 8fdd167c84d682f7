/*
 * Turns epoch milliseconds into Chinese display text, judged against the device's current time and
 * default time zone. Each relative formatter builds Calendar boundaries at the start of today,
 * yesterday and the day before. It then picks a wording by which window the time falls in,
 * checking earlier calendar years first. formatFullDate always gives an absolute year-month-day
 * string.
 */
package cn.norvevik.qianlong.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeFormatUtils {
    public static String formatRelativeTime(long milis) {
        Date date = null;
        try {
            date = new Date(milis);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar today = Calendar.getInstance();
        // MILLISECOND is left at the current value, so each boundary is midnight plus up to 999
        // ms. Subtracting from DATE rolls back across month starts because the Calendar is
        // lenient.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);

        Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.DATE, yesterday.get(Calendar.DATE) - 1);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);

        Calendar beforeYesterday = Calendar.getInstance();
        beforeYesterday.set(Calendar.DATE, beforeYesterday.get(Calendar.DATE) - 2);
        beforeYesterday.set(Calendar.HOUR_OF_DAY, 0);
        beforeYesterday.set(Calendar.MINUTE, 0);
        beforeYesterday.set(Calendar.SECOND, 0);

        long diff = System.currentTimeMillis() - milis;

        // Example: a diff of 90,061,000 ms gives days = 1, hours = 1 and minutes = 1. years counts
        // whole 365-day blocks.
        long days = diff / (1 * 24 * 60 * 60 * 1000);
        long years = days / 365;
        long hours = diff % (1 * 24 * 60 * 60 * 1000) / (60 * 60 * 1000);
        long minutes = diff % (1 * 60 * 60 * 1000) / (60 * 1000);
        // A timestamp in the future gets the full date instead of a relative phrase.
        if (diff < 0) {
            // 日期错乱
            return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(milis));
        } else if (c.get(Calendar.YEAR) < today.get(Calendar.YEAR) && years > 0) {
            return years + "年前";
        } else if (c.after(today)) {
            // Today's times read "刚刚" under one minute, "N分钟前" under one hour, and "N小时前"
            // otherwise.
            return hours < 1 ? minutes < 1 ? "刚刚" : minutes + "分钟前" : hours + "小时前";
        } else if (c.before(today) && c.after(yesterday)) {
            return "昨天";
        } else if (c.before(yesterday) && c.after(beforeYesterday)) {
            return "前天";
        } else {
            // Anything older than the day before yesterday lands here as whole elapsed days, so 3
            // days and 5 hours gives "3天前".
            return days + "天前";
        }
    }

    public static String formatDisplayTime(long milis) {
        Date date = null;
        try {
            date = new Date(milis);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);

        Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.DATE, yesterday.get(Calendar.DATE) - 1);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);

        Calendar beforeYesterday = Calendar.getInstance();
        beforeYesterday.set(Calendar.DATE, beforeYesterday.get(Calendar.DATE) - 2);
        beforeYesterday.set(Calendar.HOUR_OF_DAY, 0);
        beforeYesterday.set(Calendar.MINUTE, 0);
        beforeYesterday.set(Calendar.SECOND, 0);

        // Earlier years show a two-digit-year date. Today shows the locale's AM/PM marker and a
        // 0–11 hour ("KK"), so 15:05 prints as the PM marker and 03:05. Older days this year show
        // month and day.
        if (c.get(Calendar.YEAR) < today.get(Calendar.YEAR)) {
            return "" + new SimpleDateFormat("yy年M月d日").format(date);
        } else if (c.after(today)) {
            return "" + new SimpleDateFormat("a KK:mm").format(date);
        } else if (c.before(today) && c.after(yesterday)) {
            return "昨天";
        } else if (c.before(yesterday) && c.after(beforeYesterday)) {
            return "前天";
        } else {
            return "" + new SimpleDateFormat("M月d日").format(date);
        }
    }

    public static String formatDisplayTimeWithDay(long milis) {
        Date date = null;
        try {
            date = new Date(milis);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);

        Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.DATE, yesterday.get(Calendar.DATE) - 1);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);

        Calendar beforeYesterday = Calendar.getInstance();
        beforeYesterday.set(Calendar.DATE, beforeYesterday.get(Calendar.DATE) - 2);
        beforeYesterday.set(Calendar.HOUR_OF_DAY, 0);
        beforeYesterday.set(Calendar.MINUTE, 0);
        beforeYesterday.set(Calendar.SECOND, 0);

        // The windows match formatDisplayTime, but yesterday and the day before keep the clock
        // time after the word. This single formatter serves all three branches that print the
        // time.
        SimpleDateFormat h = new SimpleDateFormat("a KK:mm");

        if (c.get(Calendar.YEAR) < today.get(Calendar.YEAR)) {
            return "" + new SimpleDateFormat("yy年M月d日").format(date);
        } else if (c.after(today)) {
            return "" + h.format(date);
        } else if (c.before(today) && c.after(yesterday)) {
            return "昨天" + h.format(date);
        } else if (c.before(yesterday) && c.after(beforeYesterday)) {
            return "前天" + h.format(date);
        } else {
            return "" + new SimpleDateFormat("M月d日").format(date);
        }
    }

    public static String formatFullDate(long milis) {
        return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(milis));
    }
}
