/*
 * Right-hand variant of the party invitation view: the content from ChatPartyInvitationView is
 * wrapped in adapter_chat_decor_link_right and reported as view type 34.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatPartyInvitationRightView extends ChatPartyInvitationView{

    public ChatPartyInvitationRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatPartyInvitationRightView(Context context) {
        super(context);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_right;
    }

    @Override
    public int getViewType() {
        // The left-hand variant returns 14, which is 20 lower.
        return 34;
    }
}
