/*
 * Shows a party invitation as a chat bubble. bindContent runs once and finds the image, title and
 * text views. Each bindData call parses the message's JSON payload into a PartyInvitation, fills
 * the views and keeps the parsed object. A tap opens the feed detail for that invitation's fid.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class ChatPartyInvitationView extends ChatView {
    /**
     * Shared by every instance. The party placeholder shows while loading, on failure and when
     * imgurl is empty, and loaded images are cached in memory and on disk.
     */
    static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.pic_feed_party_default)
            .showImageOnFail(R.drawable.pic_feed_party_default)
            .showImageOnLoading(R.drawable.pic_feed_party_default).build();

    /**
     * These are assigned in bindContent, which ChatView calls from its own constructor. They must
     * keep no initializer, because a subclass field initializer runs after the super constructor
     * and would reset them to null.
     */
    private ImageView image;
    private TextView title;
    private TextView text;

    public ChatPartyInvitationView(Context context) {
        super(context);
    }

    public ChatPartyInvitationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null until the first bindData. The click listener dereferences it, so it relies on
     * setChatMsg having run before any tap.
     */
    protected MsgObject.PartyInvitation invitation;

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_chat_party_invite;
    }

    @Override
    protected void bindContent(FrameLayout rootView) {
        this.image = (ImageView) rootView.findViewById(R.id.image);
        this.title = (TextView) rootView.findViewById(R.id.title);
        this.text = (TextView) rootView.findViewById(R.id.text);

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedService.openFeedDetail(getContext(), invitation.fid, false);
            }
        });
    }

    @Override
    protected void bindData(ChatMsg msg) {
        // Parsed again on every bind, so a recycled view opens the feed of the message it now
        // shows.
        MsgObject.PartyInvitation invitation = GsonUtils.fromJson(msg.data, MsgObject.PartyInvitation.class);
        this.invitation = invitation;
        title.setText(invitation.title);
        text.setText(invitation.txt);
        ImageLoader.getInstance().displayImage(invitation.imgurl, image, imageOptions);
    }
}
