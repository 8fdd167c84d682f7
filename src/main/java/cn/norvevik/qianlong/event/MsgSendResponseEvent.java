/*
 * Carries a message send response: object type, result code and an extra string.
 */
package cn.norvevik.qianlong.event;

/**
 * 消息发送回应的事件
 * 
 */
public class MsgSendResponseEvent {

	public int objtyp;
	
	public int rcode;
	
	public String other;
}
