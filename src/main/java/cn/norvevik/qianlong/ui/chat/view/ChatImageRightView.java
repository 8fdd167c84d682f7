/*
 * Right-hand variant of the image message view: the shared image content goes inside
 * adapter_chat_decor_right and is reported as view type 22.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatImageRightView extends ChatImageView {

    public ChatImageRightView(Context context) {
        super(context);
    }

    public ChatImageRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_right;
    }

    @Override
    public int getViewType() {
        // The left-hand variant returns 2, which is 20 lower.
        return 22;
    }
}
