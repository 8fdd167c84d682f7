/*
 * Shows a supply post as a link. bindContent sets a fixed icon, finds the title and text views and
 * makes the content clickable. bindData parses the supply from the message's JSON, keeps it and
 * fills the texts. A click opens the feed detail for whichever supply is bound at that moment.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

public abstract class ChatHaveView extends ChatView {
    private TextView titleText;
    private TextView contentText;
    private ImageView imageView;

    /**
     * Set in bindData and read by the click listener, so it always holds the most recently bound
     * supply.
     */
    protected MsgObject.Supply supply;

    public ChatHaveView(Context context) {
        super(context);
    }

    public ChatHaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_chat_content_link;
    }

    @Override
    protected void bindContent(FrameLayout container) {
        imageView = (ImageView) container.findViewById(R.id.image);
        // The icon is the same for every message, so it is set once here and not on each bind.
        imageView.setImageResource(R.drawable.ico_feed_write_have);
        titleText = (TextView) container.findViewById(R.id.title);
        contentText = (TextView) container.findViewById(R.id.text);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedService.openFeedDetail(getContext(), supply.id.intValue(), false);
            }
        });
    }

    @Override
    protected void bindData(ChatMsg chatMsg) {
        MsgObject.Supply s = GsonUtils.fromJson(chatMsg.data, MsgObject.Supply.class);
        this.supply = s;
        titleText.setText(s.txt);
        contentText.setText(s.cont);
    }
}
