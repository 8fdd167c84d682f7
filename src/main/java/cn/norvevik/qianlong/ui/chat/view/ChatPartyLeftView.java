/*
 * Party bubble drawn with ChatPartyView's content and binding inside the left link frame. It
 * reports view type 7, and its right-hand counterpart reports 27.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatPartyLeftView extends ChatPartyView {
    public ChatPartyLeftView(Context context) {
        super(context);
    }

    public ChatPartyLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_left;
    }

    @Override
    public int getViewType() {
        return 7;
    }
}
