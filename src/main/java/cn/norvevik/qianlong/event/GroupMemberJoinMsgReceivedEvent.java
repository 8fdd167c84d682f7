/*
 * Signals a received group join message and whether joining succeeded.
 */
package cn.norvevik.qianlong.event;

/**
 * 接收到入群消息的事件
 * 
 */
public class GroupMemberJoinMsgReceivedEvent {
	
	public boolean joinSuccess;
}
