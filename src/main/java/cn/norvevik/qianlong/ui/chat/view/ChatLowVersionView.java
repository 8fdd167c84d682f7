/*
 * Shows the fixed adapter_chat_low_version layout for a message without reading any of its data,
 * with no outer decor layout and view type 0.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;

/**
 * 低版本不支持view
 */
public class ChatLowVersionView extends ChatView {
    public ChatLowVersionView(Context context) {
        super(context);
    }

    public ChatLowVersionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return 0;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.adapter_chat_low_version;
    }

    /**
     * There is nothing to find or fill, because the layout shows the same content for every
     * message.
     */
    @Override
    protected void bindContent(FrameLayout container) {

    }

    @Override
    protected void bindData(ChatMsg chatMsg) {

    }

    @Override
    public int getViewType() {
        return 0;
    }
}
