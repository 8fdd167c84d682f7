/*
 * Marks one chat's status-5 messages in the current org as status 4, then cancels notification 8
 * if the org has no status-5 messages left. Last, it notifies observers of the Chat content URI so
 * chat lists can refresh.
 */
package cn.norvevik.qianlong.event;

import android.app.NotificationManager;
import android.content.Context;

import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.session.AccountStore;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

/**
 * 消息已读事件，将消息置为已读，并更新聊天
 * 
 */
public class ChatMsgReadEvent {
	public long chatId;
	public int chatType;
	
	public ChatMsgReadEvent(long chatId, int chatType) {
		this.chatId = chatId;
		this.chatType = chatType;
	}
	
	public void markMessagesRead() {
		final int orgId = AccountStore.getInstance().getOrgId();
		
		new Update(ChatMsg.class).set("msg_status=4").where(
				"msg_chat_id=? and msg_chat_type=? and msg_top_org_id=? and msg_status=?",
				chatId, chatType, orgId, 5).execute();
 		
		long count = new Select().from(ChatMsg.class).where(
				"msg_top_org_id=? and msg_status=?",
				orgId, 5).count();
 		
		if (count == 0) {
		    NotificationManager nm = (NotificationManager)Cache.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		    nm.cancel(8);
		}

		// Sent whether or not any row changed, and on the Chat URI even though only ChatMsg rows
		// were updated.
		Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(Chat.class, null), null);

	}

}
