/*
 * Bubble built on ChatWantView inside the left link frame. It reports view type 6, and its
 * right-hand counterpart reports 26.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatWantLeftView extends ChatWantView {
    public ChatWantLeftView(Context context) {
        super(context);
    }

    public ChatWantLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_left;
    }

    @Override
    public int getViewType() {
        return 6;
    }
}
