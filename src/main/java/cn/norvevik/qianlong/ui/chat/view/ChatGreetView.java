/*
 * Shows a greeting message's text with the same adapter_chat_advice layout as the advice view,
 * with no outer decor layout and view type 13.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.im.model.MsgObject;

/**
 * 问候语
 */
public class ChatGreetView extends ChatView {

    private TextView greetText;

    public ChatGreetView(Context context) {
        super(context);
    }

    public ChatGreetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return 0;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.adapter_chat_advice;
    }

    @Override
    protected void bindContent(FrameLayout container) {
        // Looks the view up from this view, not from the container argument.
        greetText = (TextView) findViewById(R.id.text);
    }

    @Override
    protected void bindData(ChatMsg chatMsg) {
        MsgObject.Greet greet = GsonUtils.fromJson(chatMsg.data, MsgObject.Greet.class);
        // Unlike the advice view, the text is set exactly as parsed, with no comma replacement and
        // no empty check.
        greetText.setText(greet.txt);
    }

    @Override
    public int getViewType() {
        return 13;
    }
}
