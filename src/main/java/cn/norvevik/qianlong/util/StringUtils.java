package cn.norvevik.qianlong.util;

import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Makes text safe inside a quoted SQL literal by doubling single quotes.
     */
    public static String escapeSql(String text) {
        return text == null ? "" : text.replace("'", "''");
    }

    /**
     * Makes every character of the text match literally in a regular expression.
     */
    public static String escapeRegex(String text) {
        return Pattern.quote(text == null ? "" : text);
    }
}
