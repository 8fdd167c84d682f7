/*
 * Bubble built on ChatWantView inside the right link frame. Its view type 26 is the left-hand
 * value 6 plus 20, as with the other pairs.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatWantRightView extends ChatWantView {
    public ChatWantRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatWantRightView(Context context) {
        super(context);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_right;
    }

    @Override
    public int getViewType() {
        return 26;
    }

}
