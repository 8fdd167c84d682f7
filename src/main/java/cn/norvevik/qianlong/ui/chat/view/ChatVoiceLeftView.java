/*
 * Voice bubble using ChatVoiceView's behaviour in the left voice frame, which supplies the voice,
 * time and content views. It reports view type 4, and the right-hand variant reports 24.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatVoiceLeftView extends ChatVoiceView {
    public ChatVoiceLeftView(Context context) {
        super(context);
    }

    public ChatVoiceLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_voice_left;
    }

    @Override
    public int getViewType() {
        return 4;
    }
}
