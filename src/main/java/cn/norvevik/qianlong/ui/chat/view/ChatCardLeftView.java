/*
 * Left-hand variant of the business card view: the shared card content is wrapped in
 * adapter_chat_decor_link_left and reported as view type 12.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

/**
 * 名片view，左
 */
public class ChatCardLeftView extends ChatCardView {

    public ChatCardLeftView(Context context) {
        super(context);
    }

    public ChatCardLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_left;
    }

    @Override
    public int getViewType() {
        // The right-hand card view returns 32.
        return 12;
    }
}
