/*
 * Shows a plain text message. bindContent finds the text view and adds a long-press handler.
 * bindData parses the JSON payload's txt field and renders it with emoticons substituted.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.util.EmoticonUtils;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;

public abstract class ChatTextView extends ChatView {
    public ChatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatTextView(Context context) {
        super(context);
    }

    /**
     * Assigned in bindContent during ChatView's constructor and left without an initializer so it
     * is not cleared afterwards. Subclasses restyle it only after calling super.bindContent.
     */
    protected TextView contentText;

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_chat_content_text;
    }

    @Override
    protected void bindContent(final FrameLayout rootView) {
        contentText = (TextView) rootView.findViewById(R.id.text);
        rootView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Assumes the hosting context is a ConversationActivity; any other context makes
                // this cast throw. Returning true consumes the press, so no click follows.
                ConversationActivity activity = (ConversationActivity) getContext();
                activity.showContextMenu(ChatTextView.this);
                return true;
            }
        });

    }

    @Override
    protected void bindData(ChatMsg msg) {
        // Null or empty data keeps the default, so a recycled view shows no leftover text.
        String content = "";
        if (!TextUtils.isEmpty(msg.data)) {
            MsgObject.Text text = GsonUtils.fromJson(msg.data, MsgObject.Text.class);
            content = text.txt;
        }

        contentText.setText(EmoticonUtils.buildEmoticonText(getContext(), content));
    }
}
