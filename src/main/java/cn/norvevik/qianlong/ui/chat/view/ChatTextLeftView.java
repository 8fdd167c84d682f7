/*
 * Text bubble using ChatTextView's content and binding inside the left decor layout. It reports
 * view type 1, and its right-hand counterpart reports 21.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatTextLeftView extends ChatTextView {
    public ChatTextLeftView(Context context) {
        super(context);
    }

    public ChatTextLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_left;
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
