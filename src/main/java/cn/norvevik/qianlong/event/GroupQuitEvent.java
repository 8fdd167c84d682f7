/*
 * Carries whether quitting a group succeeded.
 */
package cn.norvevik.qianlong.event;

/**
 * 退群后的事件
 * 
 */
public class GroupQuitEvent {
	public boolean success;
	
	public GroupQuitEvent(boolean success) {
		this.success = success;
	}
}
