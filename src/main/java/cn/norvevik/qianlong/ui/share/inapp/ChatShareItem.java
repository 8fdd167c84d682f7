/*
 * In-app chat target: tapping it opens SelectChatActivity with the message arguments copied into
 * the intent extras.
 */
package cn.norvevik.qianlong.ui.share.inapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.norvevik.qianlong.ui.chat.SelectChatActivity;
import cn.norvevik.qianlong.ui.share.ShareConstants;

public class ChatShareItem extends LinkedBeShareItem {
    public static final String EXTRA_CHAT_TYPE = "share_chat_type";
    public static final String EXTRA_CHAT_ID = "share_chat_id";

    @Override
    public ShareConstants.ShareViewItemType getType() {
        return ShareConstants.ShareViewItemType.LINKEDBE_CHAT;
    }

    @Override
    public void performShare(Context context) {
        // bundleProvider must be set before a tap, since it is dereferenced without a check.
        Bundle arguments = bundleProvider.getArguments();
        Intent intent = new Intent(context, SelectChatActivity.class);
        intent.putExtras(arguments);
        context.startActivity(intent);
    }
}
