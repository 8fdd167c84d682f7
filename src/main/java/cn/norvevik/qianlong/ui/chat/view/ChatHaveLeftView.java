/*
 * Left-hand variant of the supply link view: the shared link content goes inside
 * adapter_chat_decor_link_left and is reported as view type 5.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatHaveLeftView extends ChatHaveView {

    public ChatHaveLeftView(Context context) {
        super(context);
    }

    public ChatHaveLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_left;
    }

    @Override
    public int getViewType() {
        // The right-hand variant returns 25.
        return 5;
    }
}
