/*
 * Reports share progress. The constructor does not check that status is one of the three
 * constants.
 */
package cn.norvevik.qianlong.event;

public class ShareEvent {

	public static final int STATUS_SENDING = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_LOST = 3;
	
	public int status;

	public ShareEvent(int status) {
		this.status = status;
	}
	
}
