/*
 * Sends group chat messages. It uses command code 82, expects a PartyMsgResponse with code 83, and
 * reports chat type 2, so stored rows and time markers land under group chats.
 */
package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import cn.norvevik.qianlong.session.AccountStore;

/**
 * 群组消息发送
 * 
 */
public class PartyMsgCommand extends ChatSendCommand<PartyMsgCommand.PartyMsgResponse> {
    public static final short CMD = 82;

    @Override
    public short getCommandCode() {
        return CMD;
    }
    
    @Override
    protected int getChatType() {
        return 2;
    }
    
    public void sendPartyMsg(long destUid, MsgObject.Party party) {
        setDestUid(destUid);
        setSrcUid(AccountStore.getInstance().getUserId());

        // Party payloads use type 7, which resendChatMsg has no case for.
        msg.objtyp = 7;
        msg.data = party;
        HeartbeatScheduler.getInstance().post(this);
    }

    /**
     * 群组消息发送应答
     * 
     */
    public static class PartyMsgResponse extends ChatResponse {
        public static final short CMD = 83;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }

}
