/*
 * Base class for chat rows, built from an optional outer frame (portrait, name, sending spinner,
 * resend button) and a content layout that subclasses supply. The constructor inflates both and
 * calls bindContent once. setChatMsg is then called for each message: it binds sender info only
 * when an outer frame exists, then calls the subclass's bindData. Portrait taps open a member
 * card, and resend taps go to the hosting ConversationActivity.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;

import com.activeandroid.query.Select;

public abstract class ChatView extends FrameLayout {
    public static final int CONTENT_MARGIN = 20;


    private PortraitView portrait;
    private TextView nameText;
    private ProgressBar loadingBar;
    private ImageButton resendButton;

    private FrameLayout contentFrame;

    /**
     * Replaced on every setChatMsg. The portrait and resend listeners read it at click time, so
     * they act on the message currently shown.
     */
    protected ChatMsg chatMsg;
    protected int position;

    public ChatView(Context context) {
        super(context);
        init(context);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Runs inside the constructor, so subclass overrides execute before the subclass's own field
     * initializers. With an outer layout, the content goes into R.id.content, and a content id of
     * 0 skips both inflation and bindContent. Without one, the content is inflated into this view
     * and bindContent receives this.
     */
    private void init(Context context) {
        if (getOuterLayoutId() != 0) {
            LayoutInflater.from(context).inflate(getOuterLayoutId(), this, true);
            initBaseViews();
            if (getContentLayoutId() != 0) {
                LayoutInflater.from(context).inflate(getContentLayoutId(), contentFrame, true);
                bindContent(contentFrame);
            }
        } else {
            LayoutInflater.from(context).inflate(getContentLayoutId(), this, true);
            bindContent(this);
        }
    }


    /**
     * The outer layout must contain content, portrait, name, loading and resend views. Listeners
     * are attached once here.
     */
    protected void initBaseViews() {
        contentFrame = (FrameLayout) findViewById(R.id.content);
        portrait = (PortraitView) findViewById(R.id.portrait);
        portrait.setOnClickListener(createPortraitListener());
        nameText = (TextView) findViewById(R.id.name);

        loadingBar = (ProgressBar) findViewById(R.id.loading);
        resendButton = (ImageButton) findViewById(R.id.resend);
        resendButton.setOnClickListener(createResendListener());
    }


    /**
     * Rows without an outer layout have no portrait or name views, so sender binding is skipped
     * for them.
     */
    public void setChatMsg(ChatMsg msg, int position) {
        chatMsg = msg;
        this.position = position;
        if (getOuterLayoutId() != 0) {
            bindSenderInfo(msg);
        }
        bindData(msg);

    }

    public abstract int getViewType();

    /**
     * nameText is null for rows without an outer layout, hence the check.
     */
    public void setNameVisible(boolean isVisible) {
        if (nameText != null) nameText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only valid with an outer layout; otherwise contentFrame is null.
     */
    protected void clearBackground() {
        contentFrame.setBackgroundDrawable(null);
    }

    protected void bindSenderInfo(ChatMsg msg) {
        // The name is hidden for the current user's own messages. For other senders its visibility
        // is left as it is, so setNameVisible decides it.
        int uid = AccountStore.getInstance().getUserId();
        nameText.setText(msg.realname);
        if (msg.srcuid == uid) {
            nameText.setVisibility(View.GONE);
        }
        portrait.setPortraitAndCredit(msg.portrait,
                GenderUtils.getGenderLevel(msg.srcLevel, msg.gender), msg.credit);
        // status 1: sending, 2: sending failed
        if (msg.status == ChatMsg.STATUS_SENDING) {
            loadingBar.setVisibility(View.VISIBLE);
            resendButton.setVisibility(View.GONE);
        } else if (msg.status == ChatMsg.STATUS_LOST) {
            loadingBar.setVisibility(View.GONE);
            resendButton.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
            resendButton.setVisibility(View.GONE);
        }
    }

    private OnClickListener createResendListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a ConversationActivity context, as with the text view's long press. The
                // dialog receives the message bound at click time.
                ConversationActivity activity = (ConversationActivity) getContext();
                activity.showResendDialog(chatMsg);
            }
        };
    }


    private OnClickListener createPortraitListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Level 2 senders get no card. Level 1 is looked up in the local User table by the
                // current organisation and the sender id, and the card opens only if a row is
                // found. Any other level opens the card directly with srcuid narrowed to int.
                if (chatMsg.srcLevel == 2) return;

                if (chatMsg.srcLevel == 1) {
                    User user = new Select().from(User.class)
                            .where("user_top_org_id=? and user_user_id=?", AccountStore.getInstance().getOrgId(), chatMsg.srcuid)
                            .executeSingle();
                    if (user != null) {
                        com.umeng.analytics.b_2.b(getContext(), "chat_detail_member_portrait");
                        CardActivity.start(getContext(), user.userId);
                    }
                } else {
                    com.umeng.analytics.b_2.b(getContext(), "chat_detail_member_portrait");
                    CardActivity.start(getContext(), (int) chatMsg.srcuid);
                }
            }
        };
    }


    /**
     * Return 0 to inflate the content without the sender frame.
     */
    protected abstract int getOuterLayoutId();

    /**
     * The check for 0 applies only in the outer-layout branch of init.
     */
    protected abstract int getContentLayoutId();

    /**
     * Called once, from the constructor: find views and attach listeners here, not per message.
     */
    protected abstract void bindContent(FrameLayout rootView);

    protected abstract void bindData(ChatMsg msg);


}
