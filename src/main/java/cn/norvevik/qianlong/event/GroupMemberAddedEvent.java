/*
 * Carries whether adding members to a group succeeded.
 */
package cn.norvevik.qianlong.event;

/**
 * 群成员添加完成的事件
 * 
 */
public class GroupMemberAddedEvent {
	public boolean success; 
	
	public GroupMemberAddedEvent(boolean success) {
		this.success = success;
	}
}
