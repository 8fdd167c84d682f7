/*
 * Shows a chat message that carries a demand as a card with a fixed icon, a title and a body, and
 * opens that demand's feed detail when the card is tapped. The base view calls bindContent to look
 * up the child views of the link layout and attach the click handler. It then calls bindData,
 * which parses the message's JSON payload into the demand field. The text views and the click
 * handler both read that field, so a tap only works after bindData has run.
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

public abstract class ChatWantView extends ChatView {

    protected MsgObject.Demand demand;

    private ImageView  image;
    private TextView   titleView;
    private TextView   textView;

    public ChatWantView(Context context) {
        super(context);
    }

    public ChatWantView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_chat_content_link;
    }

    @Override
    protected void bindContent(FrameLayout contentView) {
        image = (ImageView)contentView.findViewById(R.id.image);
        image.setImageResource(R.drawable.ico_feed_write_want);
        titleView = (TextView) contentView.findViewById(R.id.title);
        textView = (TextView) contentView.findViewById(R.id.text);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedService.openFeedDetail(getContext(), demand.id, false);
            }
        });

    }

    @Override
    protected void bindData(ChatMsg msg) {
        demand = GsonUtils.fromJson(msg.data, MsgObject.Demand.class);

        titleView.setText(demand.txt);
        textView.setText(demand.cont);
    }

}
