/*
 * Link bubble using ChatUrlView's content in the right link frame. Its view type 30 is the
 * left-hand value 10 plus 20.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatUrlRightView extends ChatUrlView {
    public ChatUrlRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatUrlRightView(Context context) {
        super(context);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_right;
    }

    @Override
    public int getViewType() {
        return 30;
    }
}
