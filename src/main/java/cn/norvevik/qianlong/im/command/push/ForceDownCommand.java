/*
 * Turns a forced-offline push into a ForceDownEvent carrying the server's text and posts it on the
 * default EventBus. mid and time are read from the push but not used, and no reply is returned.
 */
package cn.norvevik.qianlong.im.command.push;

import cn.norvevik.qianlong.event.ForceDownEvent;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;

import de.greenrobot.event.EventBus;

/**
 * 强制下线消息推送
 * 
 */
public class ForceDownCommand extends ExecutableCommand {
    public static final short CMD = 12;
    
    public long mid;
    public String msg;
    public long time;

    @Override
    public short getCommandCode() {
        return CMD;
    }

    @Override
    public void execute() {
        ForceDownEvent event = new ForceDownEvent();
        event.msg = msg;
        EventBus.getDefault().post(event);
    }

    @Override
    public ResponseCommand createResponse() {
        return null;
    }

}
