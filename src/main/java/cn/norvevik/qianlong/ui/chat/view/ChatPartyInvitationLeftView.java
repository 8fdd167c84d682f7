/*
 * Left-hand variant of the party invitation view: the content from ChatPartyInvitationView is
 * wrapped in adapter_chat_decor_link_left and reported as view type 14.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatPartyInvitationLeftView extends ChatPartyInvitationView {

    public ChatPartyInvitationLeftView(Context context) {
        super(context);
    }

    public ChatPartyInvitationLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_left;
    }

    @Override
    public int getViewType() {
        // The right-hand variant returns 34.
        return 14;
    }
}
