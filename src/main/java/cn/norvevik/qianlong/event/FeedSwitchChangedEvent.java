/*
 * Immutable carrier of the new on/off state of the feed switch.
 */
package cn.norvevik.qianlong.event;

/**
 * 动态开关变化事件
 * 
 */
public class FeedSwitchChangedEvent {

	private final boolean checked;

	public boolean getChecked() {
		return checked;
	}
	public FeedSwitchChangedEvent(boolean checked) {
		this.checked = checked;
	}
}
