/*
 * Right-hand variant of the animated emoticon view: the shared GIF content is wrapped in
 * adapter_chat_decor_right and reported as view type 28.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatAnimateRightView extends ChatAnimateView {

    public ChatAnimateRightView(Context context) {
        super(context);
    }

    public ChatAnimateRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_right;
    }

    @Override
    public int getViewType() {
        // Each right-hand variant here returns its left counterpart's type plus 20.
        return 28;
    }
}
