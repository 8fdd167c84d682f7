/*
 * Text bubble inside the right decor layout with view type 21. It also recolours the message text
 * white.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.norvevik.qianlong.R;

public class ChatTextRightView extends ChatTextView {
    public ChatTextRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatTextRightView(Context context) {
        super(context);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_right;
    }

    @Override
    public int getViewType() {
        return 21;
    }

    @Override
    protected void bindContent(FrameLayout rootView) {
        // This call must come first: contentText is only assigned by the parent's bindContent, so
        // setting the colour before it would dereference null.
        super.bindContent(rootView);
        contentText.setTextColor(getResources().getColor(R.color.lb_text_ffffff));
    }
}
