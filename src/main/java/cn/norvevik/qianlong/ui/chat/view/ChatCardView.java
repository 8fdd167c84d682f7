/*
 * Shows a shared business card. bindContent finds the portrait, name, title and company views and
 * makes the whole content clickable. bindData parses the card from the message's JSON to fill
 * those views. A click parses the bound message again and opens CardActivity for the card's user.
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
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.ui.me.CardActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 名片View
 */
public abstract class ChatCardView extends ChatView {

    ImageView portraitView;
    TextView nameText;
    TextView companyText;
    TextView titleText;

    public ChatCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatCardView(Context context) {
        super(context);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_chat_content_card;
    }

    @Override
    protected void bindContent(FrameLayout container) {
        portraitView = (ImageView) container.findViewById(R.id.image);
        nameText = (TextView) container.findViewById(R.id.card_name);
        titleText = (TextView) container.findViewById(R.id.card_title);
        companyText = (TextView) container.findViewById(R.id.card_company);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the chatMsg field at click time, so the card opened is the one currently
                // bound, not the one bound when the listener was set.
                MsgObject.Card card = GsonUtils.fromJson(chatMsg.data, MsgObject.Card.class);
                // The uid is boxed as a Long and narrowed to an int for CardActivity.
                CardActivity.start(getContext(), Long.valueOf(card.uid).intValue());
            }
        });
    }

    @Override
    protected void bindData(ChatMsg chatMsg) {
        MsgObject.Card card = GsonUtils.fromJson(chatMsg.data, MsgObject.Card.class);
        // The locally stored user for the card's uid is looked up only for its gender, which picks
        // the portrait display options.
        User user = User.findByUserId(card.uid);

        ImageLoader.getInstance().displayImage(card.portrait, portraitView, GenderUtils.getPortraitOptions(user.gender));
        nameText.setText(card.realname);
        titleText.setText(card.cotitle);
        companyText.setText(card.coname);
    }
}
