/*
 * Shows one member's status as a centred text button: for state null or 2 a chat button that opens
 * a conversation with that member (hidden on the current user's own entry), for state 0 or 1 a
 * grey label that posts an invite when tapped, and hidden for any other state. setStatus stores
 * the member that both listeners read at click time, so it must run before the view can be tapped.
 */
package cn.norvevik.qianlong.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.login.InviteRequest;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;

public class MemberStatusView extends TextView {

	private OrgMember member;
	
	/**
	 * Both listeners are created once per view and read the member field at click time, so calling
	 * setStatus again on a reused view needs no new listener.
	 */
	private ChatClickListener chatClickListener = new ChatClickListener();
	private InviteClickListener inviteClickListener = new InviteClickListener();
	
	public MemberStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setStatus(OrgMember member){
		this.member = member;
		
		setGravity(Gravity.CENTER);
		
		// The null check comes first so intValue is never called on null, and a null state is
		// handled the same as state 2.
		if(member.state == null || member.state.intValue() == 2){
			// The signed-in user's own entry gets no chat button.
			if(member.userId == AccountStore.getInstance().getUserId()){
				setVisibility(View.GONE);
			}else{
				setVisibility(View.VISIBLE);
				setText(R.string.chat);
				setTextColor(getResources().getColor(R.color.lb_text_theme));
				setBackgroundResource(R.drawable.lb_btn_user_status);
				setOnClickListener(chatClickListener);
			}
		}
		// states 0 and 1: the member has not been activated yet
		else if(member.state.intValue() == 0 || member.state.intValue() == 1){
			setVisibility(View.VISIBLE);
			setText(R.string.unactivate);
			setTextColor(getResources().getColor(R.color.lb_text_cccccc));
			setBackgroundColor(Color.TRANSPARENT);
			// A tap invites the member (again); this also replaces a chat listener of an earlier call.
			setOnClickListener(inviteClickListener);
		}
		else{
			// The listener from an earlier call stays attached, but a GONE view receives no taps.
			setVisibility(View.GONE);
		}
	}	

	class ChatClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The cast needs the view to sit in an Activity context, or it throws
			// ClassCastException.
			ConversationActivity.start((Activity)getContext(), member.userId, 1);
		}
	}
	
	class InviteClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// A new request is built on every tap, so repeated taps post repeated invites.
			InviteRequest request = new InviteRequest(member.userId);
			request.post();
		}
	}
	
}
