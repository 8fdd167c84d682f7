/*
 * Removes one conversation's stored data for the current org: its messages first, then its chat
 * row. For chat type 2 it also deletes the group info row for this user and the Timestamp2 row
 * whose token is "ChatInfoInterface-" plus the chat id. It then counts the org's messages still in
 * status 5, the status that ChatMsgReadEvent changes to 4, and cancels notification 8 only when
 * none remain.
 */
package cn.norvevik.qianlong.event;

import android.app.NotificationManager;
import android.content.Context;

import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.GroupInfo;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.session.AccountStore;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

/**
 * 删除聊天的事件，清空聊天和聊天消息，删除群
 * 
 */
public class ChatDeleteEvent {
	public long chatId;
	public int chatType;
	
	public ChatDeleteEvent(long chatId, int chatType) {
		this.chatId = chatId;
		this.chatType = chatType;
	}
	
	public void deleteChatData() {
		// Read once so that every delete and the final count use the same org id.
		final int orgId = AccountStore.getInstance().getOrgId();
		
		new Delete().from(ChatMsg.class).where(
				"msg_chat_id=? and msg_chat_type=? and msg_top_org_id=?",
				chatId, chatType, orgId).execute();

		new Delete().from(Chat.class).where(
				"chat_chat_id=? and chat_chat_type=? and chat_top_org_id=?",
				chatId, chatType, orgId).execute();
		
		// 群聊
		if(chatType == 2) {
			// 删除群信息
			int userId = AccountStore.getInstance().getUserId();
			// Filtered by the current user id as well, so group rows stored for other users stay.
			new Delete().from(GroupInfo.class).where(
					"g_group_id=? and g_org_id=? and g_user_id=? ",
					chatId, orgId, userId).execute();
			
			// 删除timestamp
			String token = "ChatInfoInterface-" + chatId;
			new Delete().from(Timestamp2.class).where(
					"token=?", token).execute();
		}
		
		// 未读消息数
		long count = new Select().from(ChatMsg.class).where(
				"msg_top_org_id=? and msg_status=?",
				orgId, 5).count();

		// When any status-5 message remains in the org, the notification is left showing.
		if (count == 0) {
		    NotificationManager nm = (NotificationManager) Cache.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		    nm.cancel(8);
		}
	}
}
