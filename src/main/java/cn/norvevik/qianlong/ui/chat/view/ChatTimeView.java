/*
 * Shows a time separator row. Its outer layout id is 0, so ChatView inflates the time layout
 * straight into this view and passes the view itself to bindContent. setChatMsg then skips sender
 * info, and only bindData runs to format msg.time.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.util.TimeFormatUtils;

public class ChatTimeView extends ChatView {
    public ChatTimeView(Context context) {
        super(context);
    }

    public ChatTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView timeText;

    @Override
    protected int getOuterLayoutId() {
        return 0;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.adapter_chat_time;
    }

    @Override
    protected void bindContent(FrameLayout rootView) {
        // Searching this view is the same as searching rootView, because the base class passes
        // this as rootView when there is no outer layout.
        timeText = (TextView) findViewById(R.id.text);
    }

    @Override
    protected void bindData(ChatMsg msg) {
        String time = formatTime(msg.time);
        timeText.setText(time);
    }

    @Override
    public int getViewType() {
        // -1 keeps this row apart from the positive view types the bubble classes return.
        return -1;
    }

    /**
     * Hands msg.time to TimeFormatUtils unchanged.
     */
    private static String formatTime(long sec) {
        return TimeFormatUtils.formatDisplayTimeWithDay(sec);
    }
}
