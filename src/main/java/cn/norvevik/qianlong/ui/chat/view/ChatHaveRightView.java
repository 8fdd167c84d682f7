/*
 * Right-hand variant of the supply link view: the shared link content goes inside
 * adapter_chat_decor_link_right and is reported as view type 25.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatHaveRightView extends ChatHaveView {

    public ChatHaveRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatHaveRightView(Context context) {
        super(context);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_right;
    }

    @Override
    public int getViewType() {
        // The left-hand variant returns 5, which is 20 lower.
        return 25;
    }
}
