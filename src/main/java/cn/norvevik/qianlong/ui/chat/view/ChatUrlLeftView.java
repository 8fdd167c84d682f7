/*
 * Link bubble using ChatUrlView's content in the left link frame. It reports view type 10, and the
 * right-hand variant reports 30.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatUrlLeftView extends ChatUrlView {
    public ChatUrlLeftView(Context context) {
        super(context);
    }

    public ChatUrlLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_left;
    }

    @Override
    public int getViewType() {
        return 10;
    }
}
