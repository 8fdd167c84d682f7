/*
 * Party bubble drawn with ChatPartyView's content and binding inside the right link frame. Its
 * view type 27 is the left-hand value 7 plus 20, as with the other left/right pairs here.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;

public class ChatPartyRightView extends ChatPartyView {
    public ChatPartyRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatPartyRightView(Context context) {
        super(context);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.adapter_chat_decor_link_right;
    }

    @Override
    public int getViewType() {
        return 27;
    }
}
