/*
 * Handles a chat message notification (command 9) the same way as the direct message command. It
 * records a time marker, saves a ChatMsg row and a matching Chat row, and posts the ChatMsg on
 * EventBus. Only the reply differs: it is command 70, addressed to uid 0, and carries the received
 * message id and the org id.
 */
package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import cn.norvevik.qianlong.im.model.RawMsgObject;
import cn.norvevik.qianlong.im.model.SpeakerInfo;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.GsonUtils;
import de.greenrobot.event.EventBus;

public class ChatMessageNotifyCommand extends ExecutableCommand {
    public final static short CMD = 9;
    public SpeakerInfo spkinfo;
    public Long time;
    public Long mid;
    public RawMsgObject msg;

    @Override
    public void execute() {
        // The time is multiplied by 1000 before use, so a time of 12 is marked and saved as 12000
        // on both rows.
        ChatSendCommand.findTimeMarker(getSrcUid(), 1, time*1000);
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.chatId = getSrcUid();
        chatMsg.chatType = 1;
        chatMsg.topOrgId = AccountStore.getInstance().getOrgId();
        chatMsg.data = GsonUtils.toJson(msg.data);
        chatMsg.msgid = mid;
        chatMsg.objtype = msg.objtyp;
        chatMsg.srcuid = spkinfo.uid;
        chatMsg.status = 5;
        chatMsg.time = time * 1000;
        chatMsg.save();

        Chat chat = new Chat();
        chat.chatId = chatMsg.chatId;
        chat.chatType = 1;
        chat.orgUserId = chatMsg.topOrgId;
        chat.data = chatMsg.data;
        chat.msgid = chatMsg.msgid;
        chat.objtype = chatMsg.objtype;
        chat.srcuid = chatMsg.srcuid;
        chat.status = chatMsg.status;
        chat.time = chatMsg.time ;
        chat.save();

        EventBus.getDefault().post(chatMsg);
    }

    @Override
    public ResponseCommand createResponse() {
        ChatMessageNotifyResponse response = new ChatMessageNotifyResponse();
        // recvmid echoes this message's mid. Unlike the ack for command 96, destUid is 0 instead
        // of the sender's uid.
        response.recvmid = mid;
        response.setDestUid(0);
        response.setSrcUid(getDestUid());
        return response;
    }

    @Override
    public short getCommandCode() {
        return CMD;
    }

    public static class ChatMessageNotifyResponse extends ResponseCommand {
        public final static short CMD = 70;
        /**
         * oid is read from AccountStore each time a response object is constructed, so it holds
         * the org id current at reply time.
         */
        public long recvmid, oid = AccountStore.getInstance().getOrgId();

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }
}
