/*
 * Handles a pushed group message. It adds a time marker when needed, stores the message under the
 * group id taken from the command's source uid, mirrors it into a Chat row and notifies listeners
 * through EventBus. No reply is sent back.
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

/**
 * 群组消息推送
 * 
 */
public class GroupChatMsgCommand extends ExecutableCommand {
    public static final short CMD = 84;

    // 消息id
    public long mid;
    // 创建时间
    public long time;
    // 消息
    public RawMsgObject msg;
    // 发言人信息
    public SpeakerInfo spkinfo;

    @Override
    public void execute() {
        // 查找创建时间标记
        ChatSendCommand.findTimeMarker(getSrcUid(), 2, time * 1000);

        // The push time is multiplied by 1000 both for the marker check and for storage, putting
        // it on the millisecond scale that locally sent messages get from
        // System.currentTimeMillis().
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.chatId = getSrcUid();
        chatMsg.chatType = 2;
        chatMsg.topOrgId = AccountStore.getInstance().getOrgId();
        chatMsg.data = GsonUtils.toJson(msg.data);
        chatMsg.msgid = mid;
        chatMsg.objtype = msg.objtyp;
        chatMsg.srcuid = spkinfo.uid;
        // Type 9 rows get status 4 and are not posted to listeners; every other type gets status 5
        // and is posted.
        if (9 != msg.objtyp)
            chatMsg.status = 5;
        else
            chatMsg.status = 4;
        chatMsg.time = time * 1000;

        Long msgid = chatMsg.save();
        // A null save result means the row was not stored, and then neither the Chat row nor the
        // event is produced.
        if (msgid != null) {
            Chat chat = new Chat();
            chat.chatId = chatMsg.chatId;
            chat.chatType = 2;
            chat.orgUserId = chatMsg.topOrgId;
            chat.data = chatMsg.data;
            chat.msgid = chatMsg.msgid;
            chat.objtype = chatMsg.objtype;
            chat.srcuid = chatMsg.srcuid;
            chat.status = chatMsg.status;
            chat.time = chatMsg.time;
            chat.save();

            if (9 != msg.objtyp)
                EventBus.getDefault().post(chatMsg);
        }
    }

    @Override
    public ResponseCommand createResponse() {
        // Returning null means this push gets no acknowledgement.
        return null;
    }

    @Override
    public short getCommandCode() {
        return CMD;
    }

}
