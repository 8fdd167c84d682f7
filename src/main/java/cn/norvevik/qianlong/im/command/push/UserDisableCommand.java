/*
 * Turns a user-disabled push into a UserDisableEvent carrying the server's text and posts it on
 * the default EventBus. mid and time are kept on the command but not used here, and createResponse
 * returns null, so no reply is sent.
 */
package cn.norvevik.qianlong.im.command.push;

import cn.norvevik.qianlong.event.UserDisableEvent;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;

import de.greenrobot.event.EventBus;

/**
 * 用户被禁用下线消息推送
 * 
 */
public class UserDisableCommand extends ExecutableCommand {
    public static final short CMD = 13;
    
    public long mid;
    public String msg;
    public long time;

    @Override
    public short getCommandCode() {
        return CMD;
    }

    @Override
    public void execute() {
        UserDisableEvent event = new UserDisableEvent();
        event.msg = msg;
        EventBus.getDefault().post(event);
    }

    @Override
    public ResponseCommand createResponse() {
        return null;
    }

}
