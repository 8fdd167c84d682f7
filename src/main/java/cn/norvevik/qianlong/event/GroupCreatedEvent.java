/*
 * Result of creating a group: the new group id and a success flag.
 */
package cn.norvevik.qianlong.event;

/**
 * 创建群完成事件
 * 
 */
public class GroupCreatedEvent {

	public long gid;
	
	public boolean success;
	
}
