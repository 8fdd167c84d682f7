/*
 * Voice bubble in the right voice frame. Its view type 24 is the left-hand value 4 plus 20, and
 * all playback behaviour comes from ChatVoiceView.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatVoiceRightView extends ChatVoiceView {
    public ChatVoiceRightView(Context context) {
        super(context);
    }

    public ChatVoiceRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_voice_right;
    }

    @Override
    public int getViewType() {
        return 24;
    }

}
