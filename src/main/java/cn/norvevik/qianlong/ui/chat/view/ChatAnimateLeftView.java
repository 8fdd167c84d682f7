/*
 * Left-hand variant of the animated emoticon view: the shared GIF content is wrapped in
 * adapter_chat_decor_left and reported as view type 8.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatAnimateLeftView extends ChatAnimateView {

    public ChatAnimateLeftView(Context context) {
        super(context);
    }

    public ChatAnimateLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_left;
    }

    @Override
    public int getViewType() {
        // The right-hand variant returns 28, which is 20 higher.
        return 8;
    }
}
