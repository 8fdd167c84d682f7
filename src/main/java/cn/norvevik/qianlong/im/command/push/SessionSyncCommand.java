/*
 * Requests a session sync. send addresses the request to uid 0 from the current user and posts it
 * through HeartbeatScheduler, and the answer arrives as a SessionSyncAck with code 4. The start,
 * success and failure hooks are empty, so no local state changes on any outcome.
 */
package cn.norvevik.qianlong.im.command.push;

import cn.norvevik.qianlong.im.command.RequestCommand;
import cn.norvevik.qianlong.im.command.Response2;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import cn.norvevik.qianlong.session.AccountStore;

/**
 * 会话同步
 *
 */
public class SessionSyncCommand extends RequestCommand<SessionSyncCommand.SessionSyncAck> {
    public static final short CMD = 3;
    
    public void send() {
        setDestUid(0);
        setSrcUid(AccountStore.getInstance().getUserId());
        HeartbeatScheduler.getInstance().post(this);
    }
    
    @Override
    public short getCommandCode() {
        return CMD;
    }

    @Override
    protected void onStart() {
        
    }
    
    @Override
    protected void onSuccess() {
        
    }
    
    @Override
    protected void onFailure() {
        
    }



    /**
     * 会话同步应答
     *
     */
    public static class SessionSyncAck extends Response2 {
        public static final short CMD = 4;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }

}
