/*
 * Shows a group invitation with accept and reject buttons, using adapter_chat_invitation and no
 * outer decor layout. bindContent finds the views and attaches three click listeners. bindData
 * parses the invitation into a field, fills the group name, text and portrait, and uses the
 * message's mark to choose between the buttons and a status image. The listeners read the
 * invitation field and the chatMsg field when clicked, so bindData must have run first.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.event.GroupJoinConfirmEvent;
import cn.norvevik.qianlong.im.command.chat.GroupJoinCommand;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.ui.chat.InvitationDetailActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.b_2;

import de.greenrobot.event.EventBus;

/**
 * 群邀请
 */
public class ChatInvitationView extends ChatView {


    TextView groupNameText;
    TextView contentText;
    TextView rejectButton;
    TextView acceptButton;
    ImageView portraitView;
    ImageView markView;
    RelativeLayout interactionLayout;

    MsgObject.Invitation invitation;

    /**
     * This is the only constructor; unlike the other views here, none takes an AttributeSet.
     */
    public ChatInvitationView(Context context) {
        super(context);
    }

    @Override
    protected int getOuterLayoutId() {
        return 0;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.adapter_chat_invitation;
    }

    @Override
    protected void bindContent(FrameLayout container) {
        groupNameText = (TextView) findViewById(R.id.group_name);
        contentText = (TextView) findViewById(R.id.text);
        rejectButton = (TextView) findViewById(R.id.reject);
        acceptButton = (TextView) findViewById(R.id.accept);
        portraitView = (ImageView) findViewById(R.id.portrait);
        interactionLayout = (RelativeLayout) findViewById(R.id.interaction);
        markView = (ImageView) findViewById(R.id.mark);
        groupNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the invitation detail screen, passing the group id, chat id and message id
                // as extras under these keys.
                Intent intent = new Intent(getContext(), InvitationDetailActivity.class);
                intent.putExtra("group_id", invitation.gid);
                intent.putExtra("chat_id", chatMsg.chatId);
                intent.putExtra("chat_msg_id", chatMsg.msgid);
                getContext().startActivity(intent);
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_2.b(getContext(), "chat_refuse_invite");
                // Rejecting posts a GroupJoinConfirmEvent and then sends the reject command with
                // the message's srcuid. Accepting only sends the join request and posts no event.
                EventBus.getDefault().post(new GroupJoinConfirmEvent(invitation.gid, false, true));
                GroupJoinCommand command = new GroupJoinCommand();
                command.rejectJoin(invitation.gid, chatMsg.srcuid);

            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_2.b(getContext(), "chat_accept_invite");
                GroupJoinCommand command = new GroupJoinCommand();
                command.requestJoin(invitation.gid, chatMsg.srcuid);
            }
        });



    }

    @Override
    protected void bindData(final ChatMsg chatMsg) {
        MsgObject.Invitation invitation = GsonUtils.fromJson(chatMsg.data, MsgObject.Invitation.class);
        this.invitation = invitation;
        groupNameText.setText(invitation.gname);
        contentText.setText(invitation.txt);

        ImageLoader.getInstance().displayImage(chatMsg.portrait, portraitView, GenderUtils.getPortraitOptions(chatMsg.chatType, chatMsg.gender));
        // Mark 9 shows the pic_chat_through image and mark 10 shows pic_chat_refused, and both
        // hide the buttons. Any other mark shows the buttons.
        if (chatMsg.mark == 9) {
            markView.setVisibility(View.VISIBLE);
            interactionLayout.setVisibility(View.GONE);
            markView.setImageResource(R.drawable.pic_chat_through);
        } else if (chatMsg.mark == 10) {
            markView.setVisibility(View.VISIBLE);
            interactionLayout.setVisibility(View.GONE);
            markView.setImageResource(R.drawable.pic_chat_refused);
        } else {
            // Every branch sets both visibilities, so a view bound earlier with another mark keeps
            // no leftover state.
            interactionLayout.setVisibility(View.VISIBLE);
            markView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getViewType() {
        return 11;
    }
}
