/*
 * Turns bracketed emoticon codes inside message text into inline pictures. The two parallel public
 * arrays are merged once, in the static block, into a code-to-drawable map. buildEmoticonText then
 * scans the text with a bracket pattern, looks each match up in that map, and covers the matches
 * it knows with an ImageSpan.
 */
package cn.norvevik.qianlong.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.norvevik.qianlong.R;

/**
 * The built-in emoticons: text codes such as "[微笑]" travel in messages and are drawn as pictures.
 * CODES[i] is shown with RES_IDS[i].
 */
public class EmoticonUtils {

    /**
     * Order matters: position i here pairs with position i in RES_IDS, and messages carry these
     * exact strings.
     */
    public static final String[] CODES = {
            "[微笑]", "[撇嘴]", "[色]", "[发呆]", "[得意]", "[流泪]",
            "[害羞]", "[闭嘴]", "[睡]", "[大哭]", "[尴尬]", "[发怒]",
            "[调皮]", "[呲牙]", "[惊讶]", "[难过]", "[酷]", "[抓狂]",
            "[吐]", "[偷笑]", "[可爱]", "[白眼]", "[困]", "[惊恐]",
            "[流汗]", "[憨笑]", "[奋斗]", "[疑问]", "[嘘]", "[再见]"
    };

    /**
     * Needs at least as many entries as CODES, because the static block reads this array with
     * CODES' indices.
     */
    public static final int[] RES_IDS = {
            R.drawable.emoji_000, R.drawable.emoji_001, R.drawable.emoji_002, R.drawable.emoji_003,
            R.drawable.emoji_004, R.drawable.emoji_005, R.drawable.emoji_006, R.drawable.emoji_007,
            R.drawable.emoji_008, R.drawable.emoji_009, R.drawable.emoji_010, R.drawable.emoji_011,
            R.drawable.emoji_012, R.drawable.emoji_013, R.drawable.emoji_014, R.drawable.emoji_015,
            R.drawable.emoji_016, R.drawable.emoji_017, R.drawable.emoji_018, R.drawable.emoji_019,
            R.drawable.emoji_020, R.drawable.emoji_021, R.drawable.emoji_022, R.drawable.emoji_023,
            R.drawable.emoji_024, R.drawable.emoji_025, R.drawable.emoji_026, R.drawable.emoji_027,
            R.drawable.emoji_028, R.drawable.emoji_029
    };

    /**
     * Matches one bracket pair with at least one non-bracket character inside. In "[[微笑]" the
     * first '[' cannot start a match, so the search moves on and matches "[微笑]".
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");
    private static final Map<String, Integer> CODE_TO_RES = new HashMap<String, Integer>();

    static {
        for (int i = 0; i < CODES.length; i++) {
            // A repeated code would keep the picture listed later.
            CODE_TO_RES.put(CODES[i], RES_IDS[i]);
        }
    }

    /**
     * Replaces every known code in the text with its picture, sized like a line of text. Unknown
     * bracketed text stays as typed; null gives an empty string.
     */
    public static SpannableString buildEmoticonText(Context context, String text) {
        SpannableString result = new SpannableString(text == null ? "" : text);
        // Every picture is a square 20 dp wide: at density 2.0 that is 40 px.
        int size = DensityUtils.dip2px(context, 20);
        // The matcher scans the SpannableString's characters, so match offsets line up with span
        // positions.
        Matcher matcher = CODE_PATTERN.matcher(result);
        while (matcher.find()) {
            Integer resId = CODE_TO_RES.get(matcher.group());
            // Bracketed text that is not a known code stays plain text.
            if (resId != null) {
                Drawable drawable = context.getResources().getDrawable(resId);
                // Bounds must be set explicitly; without them ImageSpan would have no size to draw
                // the picture.
                drawable.setBounds(0, 0, size, size);
                // Exclusive on both ends, so text typed next to the code does not join the picture
                // span.
                result.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
                        matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }
}
