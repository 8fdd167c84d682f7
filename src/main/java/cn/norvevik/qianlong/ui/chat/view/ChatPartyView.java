/*
 * Shows a party message as a link-style bubble. bindContent runs once from ChatView's constructor:
 * it finds the views, sets a fixed party icon and installs a click handler. bindData parses each
 * message's JSON into a Party and shows its txt and cont. A tap opens the feed detail for the
 * stored party's id.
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

public abstract class ChatPartyView extends ChatView {

    private ImageView image;
    private TextView title;
    private TextView text;

    public ChatPartyView(Context context) {
        super(context);
    }

    public ChatPartyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected MsgObject.Party party;

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_chat_content_link;
    }

    @Override
    protected void bindContent(FrameLayout rootView) {
        this.image = (ImageView) rootView.findViewById(R.id.image);
        // bindData never touches the image, so this icon stays the same across every rebind.
        image.setImageResource(R.drawable.ico_feed_write_party);
        this.title = (TextView) rootView.findViewById(R.id.title);
        this.text = (TextView) rootView.findViewById(R.id.text);

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedService.openFeedDetail(getContext(), party.id, false);
            }
        });
    }

    @Override
    protected void bindData(ChatMsg msg) {
        // Stored so that the click listener, created before any message exists, opens the most
        // recently bound party.
        MsgObject.Party party = GsonUtils.fromJson(msg.data, MsgObject.Party.class);
        this.party = party;
        title.setText(party.txt);
        text.setText(party.cont);
    }
}
