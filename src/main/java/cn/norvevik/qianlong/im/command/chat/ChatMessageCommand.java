/*
 * Handles an incoming one-to-one chat message (command 96). execute records a time marker, stores
 * the message as a ChatMsg row, copies the same values into a Chat row and posts the ChatMsg on
 * the default EventBus. createResponse builds a command-97 acknowledgement with rcode 0 and sends
 * it back to the sender.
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

public class ChatMessageCommand extends ExecutableCommand {
    public final static short CMD = 96;
    public SpeakerInfo spkinfo;
    public Long time;
    public Long mid;

    public RawMsgObject msg;

    @Override
    public void execute() {
        // The incoming time is multiplied by 1000 here and on both saved rows, so 12 becomes
        // 12000. A null time throws on unboxing before anything is saved.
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

        // The Chat row takes its values from the ChatMsg just saved, with topOrgId going into
        // orgUserId, so the two rows agree.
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
        ChatMessageAck response = new ChatMessageAck();
        response.rcode = 0;
        // Source and destination are swapped, so the ack goes back to the uid that sent the
        // message.
        response.setDestUid(getSrcUid());
        response.setSrcUid(getDestUid());
        return response;
    }


    @Override
    public short getCommandCode() {
        return CMD;
    }


    public static class ChatMessageAck extends ResponseCommand {
        public static final short CMD = 97;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }


}
