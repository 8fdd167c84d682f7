/*
 * Stores a batch of undelivered one-to-one messages and acknowledges the highest message id among
 * them. Each message is filed under its speaker's uid as chat type 1, using the same marker,
 * store, Chat row and event steps as group history, all inside one transaction. createResponse
 * reads the maxmid that execute leaves behind, so the two must run in that order.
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
 * 个人历史未接收消息推送
 * 
 */
public class PersonalChatMsgRecvHistoryCommand extends ExecutableCommand {
    public static final short CMD = 10;
    /**
     * Stays -1 until a message with a payload is processed. It remains -1 for a null or empty
     * list, or one where every msg is null, and then no acknowledgement is sent.
     */
    private long maxmid = -1;
    
    public ArrayList<Message> msglst;

    @Override
    public short getCommandCode() {
        return CMD;
    }

    @Override
    public void execute() {
        if (msglst != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (Message message : msglst) {
                    // Entries without a msg are skipped entirely: nothing is stored for them and
                    // their mid does not count toward the acknowledgement.
                    if (message.msg != null) {
                        // The speaker's uid serves as the chat id, both for the marker lookup and
                        // for the stored row.
                        Long tmkrid = ChatSendCommand.findTimeMarker(message.spkinfo.uid, 1, message.time * 1000);

                        ChatMsg chatMsg = new ChatMsg();
                        chatMsg.chatId = message.spkinfo.uid;
                        chatMsg.chatType = 1;
                        chatMsg.topOrgId = AccountStore.getInstance().getOrgId();
                        chatMsg.data = GsonUtils.toJson(message.msg.data);
                        chatMsg.msgid = message.mid;
                        chatMsg.objtype = message.msg.objtyp;
                        chatMsg.srcuid = message.spkinfo.uid;
                        // Unlike group history, every stored personal message gets status 5 and is
                        // posted to listeners, whatever its objtyp.
                        chatMsg.status = 5;
                        chatMsg.time = message.time * 1000;

                        Long msgid = chatMsg.save();
                        // If save returns null, the marker created just before it is deleted so it
                        // does not stand alone.
                        if (msgid == null && tmkrid != null) {
                            Model.delete(ChatMsg.class, tmkrid);
                        } else if (msgid != null) {
                            Chat chat = new Chat();
                            chat.chatId = chatMsg.chatId;
                            chat.chatType = 1;
                            chat.orgUserId = chatMsg.topOrgId;
                            chat.data = chatMsg.data;
                            chat.msgid = chatMsg.msgid;
                            chat.objtype = chatMsg.objtype;
                            chat.srcuid = chatMsg.srcuid;
                            chat.status = chatMsg.status;
                            chat.time = chatMsg.time;
                            chat.save();

                            EventBus.getDefault().post(chatMsg);
                        }

                        // Example: mids 3, 8 and 5 leave maxmid at 8, which becomes recvmid.
                        if (message.mid > maxmid) {
                            maxmid = message.mid;
                        }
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
        PersonalChatMsgRecvHistoryAck ack = null;
        if (maxmid != -1) {
            ack = new PersonalChatMsgRecvHistoryAck();
            ack.recvmid = maxmid;
            ack.oid = AccountStore.getInstance().getOrgId();
            // The acknowledgement uses destination uid 0, as SessionSyncCommand does, instead of a
            // chat id.
            ack.setDestUid(0);
            ack.setSrcUid(AccountStore.getInstance().getUserId());
        }
        return ack;
    }
    
    public static class PersonalChatMsgRecvHistoryAck extends ResponseCommand {
        public static final short CMD = 11;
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
