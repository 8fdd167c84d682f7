/*
 * Stores a batch of undelivered group messages and acknowledges the highest message id seen.
 * execute writes every message inside one ActiveAndroid transaction, using the same marker, store,
 * Chat row and event steps as a single group push, and records the largest mid in maxmid.
 * createResponse builds the acknowledgement from that value, so it must run after execute.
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

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 群里历史未接收消息推送
 * 
 */
public class GroupChatMsgRecvHistoryCommand extends ExecutableCommand {
    public static final short CMD = 85;
    /**
     * -1 means no message has been seen, which holds for a null or empty list; createResponse then
     * sends no acknowledgement.
     */
    private long maxmid = -1;
    
    public ArrayList<Message> msglst;
    
    @Override
    public void execute() {

        if (msglst != null) {
            // One transaction for the whole batch. If any step throws, setTransactionSuccessful is
            // skipped and endTransaction in the finally block rolls every row back.
            ActiveAndroid.beginTransaction();
            try {
                for (Message message : msglst) {
                    // Keeps the marker id, when one was created, so it can be removed if the
                    // message itself is not stored.
                    Long tmkrid = ChatSendCommand.findTimeMarker(getSrcUid(), 2, message.time * 1000);
                    
                    ChatMsg chatMsg = new ChatMsg();
                    chatMsg.chatId = getSrcUid();
                    chatMsg.chatType = 2;
                    chatMsg.topOrgId = AccountStore.getInstance().getOrgId();
                    chatMsg.data = GsonUtils.toJson(message.msg.data);
                    chatMsg.msgid = message.mid;
                    chatMsg.objtype = message.msg.objtyp;
                    chatMsg.srcuid = message.spkinfo.uid;
                    if (9 != message.msg.objtyp)
                        chatMsg.status = 5;
                    else
                        chatMsg.status = 4;
                    chatMsg.time = message.time * 1000;

                    Long msgid = chatMsg.save();
                    // A message that save did not store would otherwise leave a fresh marker with
                    // no message after it, so that marker is deleted.
                    if (msgid == null && tmkrid != null) {
                        Model.delete(ChatMsg.class, tmkrid);
                    } else if (msgid != null) {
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

                        if (9 != message.msg.objtyp)
                            EventBus.getDefault().post(chatMsg);
                    }

                    // maxmid is raised even for messages that were not stored, so they are
                    // acknowledged too. Example: mids 7, 12 and 9 give 12.
                    if (message.mid > maxmid) {
                        maxmid = message.mid;
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    @Override
    public ResponseCommand createResponse() {
        GroupChatMsgRecvHistoryAck ack = null;
        if (maxmid != -1) {
            ack = new GroupChatMsgRecvHistoryAck();
            ack.recvmid = maxmid;
            ack.oid = AccountStore.getInstance().getOrgId();
            // The acknowledgement goes back to the group id (the push's source uid) as code 92,
            // carrying the highest mid and the current org id.
            ack.setDestUid(getSrcUid());
            ack.setSrcUid(AccountStore.getInstance().getUserId());
        }
        return ack;
    }

    @Override
    public short getCommandCode() {
        return CMD;
    }
    
    public static class GroupChatMsgRecvHistoryAck extends ResponseCommand {
        public static final short CMD = 92;
        // 接收最大消息id
        public long recvmid;
        // 组织infoid
        public long oid;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }
    
    public static class Message {
        public long mid;
        public long time;
        public RawMsgObject msg;
        public SpeakerInfo spkinfo;
    }

}
