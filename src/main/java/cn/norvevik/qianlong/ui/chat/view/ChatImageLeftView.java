/*
 * Left-hand variant of the image message view: the shared image content goes inside
 * adapter_chat_decor_left and is reported as view type 2.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatImageLeftView extends ChatImageView {

    public ChatImageLeftView(Context context) {
        super(context);
    }

    public ChatImageLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_left;
    }

    @Override
    public int getViewType() {
        // The right-hand variant returns 22.
        return 2;
    }
}
