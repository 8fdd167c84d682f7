/*
 * Renders a message's advice text in the adapter_chat_advice layout with no outer decor layout:
 * bindContent finds the TextView once, and bindData fills it from the message's JSON data.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.im.model.MsgObject;

public class ChatAdviceView extends ChatView {

    private TextView adviceText;

    public ChatAdviceView(Context context) {
        super(context);
    }

    public ChatAdviceView(Context context, AttributeSet attrs) {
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
        adviceText = (TextView) findViewById(R.id.text);
    }

    @Override
    protected void bindData(ChatMsg chatMsg) {
        MsgObject.Advice advice = GsonUtils.fromJson(chatMsg.data, MsgObject.Advice.class);
        if (!TextUtils.isEmpty(advice.txt)) {
            // Each "、" becomes a comma and two spaces, so "A、B" shows as "A,  B".
            adviceText.setText((advice.txt.replaceAll("、", ",  ")));
        } else {
            // Empty or missing text clears the field, so text from an earlier binding never stays
            // visible.
            adviceText.setText("");
        }
    }

    @Override
    public int getViewType() {
        // No other view here returns 9.
        return 9;
    }
}
