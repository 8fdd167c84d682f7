/*
 * Right-hand variant of the business card view: the shared card content is wrapped in
 * adapter_chat_decor_link_right and reported as view type 32.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatCardRightView extends ChatCardView {

    public ChatCardRightView(Context context) {
        super(context);
    }

    public ChatCardRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_right;
    }

    @Override
    public int getViewType() {
        // The left-hand card view returns 12, which is 20 lower.
        return 32;
    }
}
