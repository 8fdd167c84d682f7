/*
 * Carries the id and type of the chat that was opened.
 */
package cn.norvevik.qianlong.event;

/**
 * 进入聊天界面事件
 * 
 */
public class EnterConversationEvent {
	public long chatId;
	public int chatType;
	
	public EnterConversationEvent(long chatId, int chatType) {
		this.chatId = chatId;
		this.chatType = chatType;
	}
}
