package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.im.command.Response2;

/**
 * 聊天消息发送应答
 * 
 *
 */
public abstract class ChatResponse extends Response2 {
    // 消息id
    public Long mid;
}
