/*
 * Builds, sends and locally records outgoing chat messages. Each public send method fills the
 * shared msg (a type code in objtyp plus a payload) and the source and destination uids, then
 * posts the command to HeartbeatScheduler. Images and voice without a server url are uploaded
 * first through FileUploadRequest, and onEvent resumes the post when the matching upload answer
 * arrives. One ChatMsg row is saved when sending starts and updated by onSuccess or onFailure,
 * while handleResponse chooses between them from the server's rcode. Subclasses supply the command
 * code and the chat type used for storage and time markers.
 */
package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.event.ShareEvent;
import cn.norvevik.qianlong.http.upload.FileUploadRequest;
import cn.norvevik.qianlong.im.command.RequestCommand;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.Emoticon;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.GsonUtils;

import com.activeandroid.query.Select;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * 聊天消息发送
 * 
 *
 */
public abstract class ChatSendCommand<T extends ChatResponse> extends RequestCommand<T> {
    /**
     * Gap after which a new time marker row is inserted: 5 × 60 × 1000 = 300000 ms.
     */
    public static final long INTERVAL = 5 * 60 * 1000;// 5min
    /**
     * Local message id: current milliseconds times 1000 plus a random 0 to 999, so at millisecond
     * 5 it lies in 5000..5999. It also forms the upload token, and resendChatMsg replaces it with
     * the stored msgid.
     */
    protected long locmid = System.currentTimeMillis() * 1000 + (int) (Math.random() * 1000);
    /**
     * Stored row for this message. It stays null until saveLocalMsg or resendChatMsg sets it, and
     * onSuccess, onFailure and handleResponse read it, so one of those must have run first.
     */
    private ChatMsg chatMsg;
    /**
     * Set only by the two share methods; it makes onStart, onSuccess and onFailure post ShareEvent
     * 1, 2 and 3.
     */
    private boolean share;

    /**
     * Factory by chat type: 1 gives ChatStatusCommand, 2 gives PartyMsgCommand, and any other
     * value returns null, so callers must check the result.
     */
    public static ChatSendCommand<?> create(int chatType) {
        ChatSendCommand<?> cmd = null;
        switch (chatType) {
            case 1:
                cmd = new ChatStatusCommand();
                break;
            case 2:
                cmd = new PartyMsgCommand();
                break;
            default:
                break;
        }
        return cmd;
    }
    /**
     * 消息对象
     * 
     */
    protected MsgObject msg;

    public ChatSendCommand() {
        super();
        // msg is created once per command, and every send method overwrites its objtyp and data,
        // so one instance carries one message.
        this.msg = new MsgObject();
    }

    /**
     * 发送需求
     * 
     * @param destUid1 目标用户id
     * @param demand 需求消息
     */
    public void sendDemand(long destUid1, MsgObject.Demand demand) {
        // Every send path sets the destination and source uids before posting, because both the
        // request and the locally stored row read them.
        setDestUid(destUid1);
        setSrcUid(AccountStore.getInstance().getUserId());

        // Demand payloads go out as type 6, which resendChatMsg has no case for.
        msg.objtyp = 6;
        msg.data = demand;
        HeartbeatScheduler.getInstance().post(this);
    }

    /**
     * 发送供应
     * 
     * @param destUid 目标用户id
     * @param supply 供应消息
     */
    public void sendSupply(long destUid, MsgObject.Supply supply) {
        setDestUid(destUid);
        setSrcUid(AccountStore.getInstance().getUserId());

        // Supply payloads go out as type 5, which resendChatMsg has no case for.
        msg.objtyp = 5;
        msg.data = supply;
        HeartbeatScheduler.getInstance().post(this);
    }

    /**
     * 重发消息
     * 
     * @param chatMsg
     */
    public void resendChatMsg(ChatMsg chatMsg) {
        // Reusing the stored row and its msgid makes saveLocalMsg update that row instead of
        // creating a new one, and it skips the time-marker lookup.
        this.chatMsg = chatMsg;
        this.locmid = chatMsg.msgid;
        // The stored objtype picks the payload class used to parse the JSON in data. Types outside
        // 1, 2, 4, 8, 10 and 12, such as 5, 6 or 7, match no case and nothing is sent.
        switch (chatMsg.objtype) {
            case 1:
                MsgObject.Text text = GsonUtils.fromJson(chatMsg.data, MsgObject.Text.class);
                sendTextMsg(chatMsg.chatId, text);
                break;
            case 2:
                MsgObject.Image image = GsonUtils.fromJson(chatMsg.data, MsgObject.Image.class);
                // An image whose stored payload already holds a url is posted directly; without
                // one, sendImageMsg uploads the local file again.
                sendImageMsg(chatMsg.chatId, image);
                break;
            case 4:
                MsgObject.Voice voice = GsonUtils.fromJson(chatMsg.data, MsgObject.Voice.class);
                sendVoiceMsg(chatMsg.chatId, voice);
                break;
            case 8:
                MsgObject.Animate animate = GsonUtils.fromJson(chatMsg.data, MsgObject.Animate.class);
                sendAnimateMsg(chatMsg.chatId, animate);
                break;
            case 10:
                MsgObject.Url url = GsonUtils.fromJson(chatMsg.data, MsgObject.Url.class);
                sendUrlMsg(chatMsg.chatId, url);
                break;
            case 12:
                MsgObject.Card card = GsonUtils.fromJson(chatMsg.data, MsgObject.Card.class);
                sendCardMsg(chatMsg.chatId, card);
                break;
        }
    }
    
    /**
     * 分享卡片给朋友
     * 
     * @param destUid
     * @param title
     * @param txt
     * @param url
     * @param imgurl
     */
    public void shareCard(long destUid, String title, String txt, String url, String imgurl) {
        // Marking the command as a share before sending makes the lifecycle hooks report progress
        // through ShareEvent.
        share = true;
        sendLink(destUid, title, txt, url, imgurl);
    }
    
    /**
     * 分享名片给朋友
     * 
     * @param destUid
     * @param realname
     * @param portrait
     * @param coname
     * @param cotitle
     * @param uid
     */
    public void shareCardToUser(long destUid, String realname, String portrait, String coname, String cotitle, long uid) {
        share = true;
        sendCard(destUid, realname, portrait, coname, cotitle, uid);
    }

    /**
     * 发送名片
     * 
     * @param destUid
     * @param realname
     * @param portrait
     * @param coname
     * @param cotitle
     * @param uid
     */
    public void sendCard(long destUid, String realname, String portrait, String coname, String cotitle, long uid) {
        MsgObject.Card card = new MsgObject.Card();
        card.coname = coname;
        card.cotitle = cotitle;
        // The card's oid is always the current account's org id, never a value from the caller.
        card.oid = AccountStore.getInstance().getOrgId();
        card.portrait = portrait;
        card.realname = realname;
        card.uid = uid;

        sendCardMsg(destUid, card);
    }

    /**
     * 发送名片消息
     * 
     * @param destUid
     * @param card
     */
    public void sendCardMsg(long destUid, MsgObject.Card card) {
        setDestUid(destUid);
        setSrcUid(AccountStore.getInstance().getUserId());

        // Card payloads use type 12.
        this.msg.objtyp = 12;
        this.msg.data = card;
        HeartbeatScheduler.getInstance().post(this);
    }
    
    /**
     * 发送卡片/Url：标题、内容、连接字段
     * 
     * @param destUid
     * @param title
     * @param txt
     * @param url
     * @param imgurl
     */
    public void sendLink(long destUid, String title, String txt, String url, String imgurl) {
        MsgObject.Url urlMsg = new MsgObject.Url();
        urlMsg.title = title;
        urlMsg.txt = txt;
        urlMsg.url = url;
        urlMsg.imgurl = imgurl;

        sendUrlMsg(destUid, urlMsg);
    }

    /**
     * 发送Url消息
     * 
     * @param destUid
     * @param url
     */
    public void sendUrlMsg(long destUid, MsgObject.Url url) {
        setDestUid(destUid);
        setSrcUid(AccountStore.getInstance().getUserId());

        // Url and link payloads use type 10, both for sendLink and for resendChatMsg.
        this.msg.objtyp = 10;
        this.msg.data = url;
        HeartbeatScheduler.getInstance().post(this);
    }

    /**
     * 发送文本
     * 
     * @param destUid
     * @param txt
     */
    public void sendText(long destUid, String txt) {
        MsgObject.Text text = new MsgObject.Text();
        text.txt = txt;
        text.txttyp = 1;

        sendTextMsg(destUid, text);
    }

    private void sendTextMsg(long destUid, MsgObject.Text text) {
        setDestUid(destUid);
        setSrcUid(AccountStore.getInstance().getUserId());

        // Text uses type 1; this private method also serves resendChatMsg with a payload parsed
        // from storage.
        this.msg.objtyp = 1;
        this.msg.data = text;
        HeartbeatScheduler.getInstance().post(this);
    }

    /**
     * 发送表情
     * 
     * @param destUid
     * @param emoticon
     */
    public void sendEmoticon(long destUid, Emoticon emoticon) {
        MsgObject.Animate animate = new MsgObject.Animate();
        // Emoticon fields are copied one to one into the Animate payload, which is sent as type 8.
        animate.title = emoticon.title;
        animate.eid = emoticon.emoticonId;
        animate.path = emoticon.packetName;
        animate.tburl = emoticon.previewIcon;
        animate.emourl = emoticon.emoticonPath;

        sendAnimateMsg(destUid, animate);
    }
    
    private void sendAnimateMsg(long destUid, MsgObject.Animate animate) {
        setDestUid(destUid);
        setSrcUid(AccountStore.getInstance().getUserId());

        this.msg.objtyp = 8;
        this.msg.data = animate;
        HeartbeatScheduler.getInstance().post(this);
    }

    /**
     * 发送图片
     * 
     * @param destUid
     * @param filepath 本地路径
     */
    public void sendImage(long destUid, String filepath) {
        MsgObject.Image image = new MsgObject.Image();
        image.filepath = filepath;

        sendImageMsg(destUid, image);
    }

    /**
     * The payload is stored in msg before the url check, so onEvent can later cast msg.data back
     * to Image.
     */
    private void sendImageMsg(long destUid, MsgObject.Image image) {
        setDestUid(destUid);
        setSrcUid(AccountStore.getInstance().getUserId());

        this.msg.objtyp = 2;
        this.msg.data = image;

        // With a url already present, for example on a resend after a finished upload, the message
        // is posted at once. Otherwise the file is uploaded first.
        if (image.url != null) {
            HeartbeatScheduler.getInstance().post(this);
        } else {
            // Saving before the upload makes the message appear locally while the file is still in
            // transit. The token "image-" plus locmid lets onEvent pick this command's answer out
            // of all upload events.
            saveLocalMsg();
            EventBus.getDefault().register(this);// 订阅上传事件
            FileUploadRequest request = new FileUploadRequest("image-" + locmid, new File(image.filepath));
            request.post();
        }
    }

    /**
     * 发送语音
     * 
     * @param destUid
     * @param second 时长
     * @param fp 本地路径
     */
    public void sendVoice(long destUid, int second, String fp) {
        MsgObject.Voice voice = new MsgObject.Voice();
        voice.voilen = second;
        voice.filepath = fp;
        sendVoiceMsg(destUid, voice);
    }

    private void sendVoiceMsg(long destUid, MsgObject.Voice voice) {
        setDestUid(destUid);
        setSrcUid(AccountStore.getInstance().getUserId());

        this.msg.objtyp = 4;
        this.msg.data = voice;

        // Same upload path as images, with the token prefix "voice-".
        if (voice.url != null) {
            HeartbeatScheduler.getInstance().post(this);
        } else {
            saveLocalMsg();
            EventBus.getDefault().register(this);// 订阅上传事件
            FileUploadRequest request = new FileUploadRequest("voice-" + locmid, new File(voice.filepath));
            request.post();
        }
    }

    /**
     * EventBus callback for every upload answer. Only answers whose token carries this command's
     * locmid are handled, and the command unregisters before acting so it gets no further events.
     * On errcode 0 the server url is written into the payload (for images also the thumbnail url,
     * width and height) and the message is posted. Any other errcode ends the command through
     * fail().
     */
    public void onEvent(FileUploadRequest.FileUploadResponse event) {
        if (event.token.equals("image-" + locmid)) {
            EventBus.getDefault().unregister(this);
            if (event.errcode == 0) {
                // image
                MsgObject.Image image = (MsgObject.Image) msg.data;
                image.tburl = event.tburl;
                image.url = event.url;
                image.w = event.w;
                image.h = event.h;

                HeartbeatScheduler.getInstance().post(this);
            } else {
                fail();
            }
        } else if (event.token.equals("voice-" + locmid)) {
            EventBus.getDefault().unregister(this);
            if (event.errcode == 0) {
                // voice
                MsgObject.Voice voice = (MsgObject.Voice) msg.data;
                voice.url = event.url;
                
                HeartbeatScheduler.getInstance().post(this);
            } else {
                fail();
            }
        }
    }

    @Override
    protected void onStart() {
        // Start hook: reports the share start, then saves or updates the local row with status 1.
        if (share) {
            EventBus.getDefault().post(new ShareEvent(1));
        }
        saveLocalMsg();
    }

    /* 保存本地消息 */
    private void saveLocalMsg() {
        // Only the first save of a new message creates the row and checks for a time marker. A
        // second call, after an upload, updates the same row without adding another marker.
        if (chatMsg == null) {
            chatMsg = new ChatMsg();
            // 查找创建时间标记
            findTimeMarker(getDestUid(), getChatType(), System.currentTimeMillis());
        }
        chatMsg.chatId = getDestUid();
        chatMsg.chatType = getChatType();
        chatMsg.topOrgId = AccountStore.getInstance().getOrgId();
        chatMsg.data = GsonUtils.toJson(msg.data);
        chatMsg.msgid = locmid;
        chatMsg.objtype = msg.objtyp;
        chatMsg.srcuid = getSrcUid();
        // Status 1 marks a stored message whose send is still running; onSuccess later sets 3 and
        // onFailure sets 2.
        chatMsg.status = 1;
        chatMsg.time = System.currentTimeMillis();
        chatMsg.save();

        // A Chat row mirroring this message is saved too, with the same chat id, type, data, id,
        // status and time.
        Chat chat = new Chat();
        chat.chatId = chatMsg.chatId;
        chat.chatType = getChatType();
        chat.orgUserId = chatMsg.topOrgId;
        chat.data = chatMsg.data;
        chat.msgid = chatMsg.msgid;
        chat.objtype = chatMsg.objtype;
        chat.srcuid = chatMsg.srcuid;
        chat.status = chatMsg.status;
        chat.time = chatMsg.time;
        chat.save();
    }

    /**
     * 查找创建时间标记
     * 
     * @param chatId
     * @param chatType
     * @param time
     * @return 消息id，null--不创建时间标记
     */
    public static Long findTimeMarker(long chatId, int chatType, long time) {
        // Finds the newest marker row (objtype -1) of this chat in the current org.
        ChatMsg chatMsg = new Select().from(ChatMsg.class)
                .where("msg_chat_id=? and msg_chat_type=? and msg_top_org_id=? and msg_objtype=?", chatId, chatType, AccountStore.getInstance().getOrgId(), -1)
                .orderBy("msg_time DESC").executeSingle();

        // Example: a last marker at 1000000 ms and a message at 1200000 give 1300000 >= 1200000,
        // so no marker is made and null is returned. A message at 1400000 is past the window, so a
        // new marker is created and its save result returned. With no marker yet, one is always
        // created.
        if (chatMsg != null && chatMsg.time + INTERVAL >= time) {
            return null;
        } else {
            // 创建时间标记
            return createTimeMarker(chatId, chatType, time);
        }
    }

    /*
     * 创建时间标记
     * 
     * @param chatId
     * 
     * @param chatType
     * 
     * @param time
     * 
     * @return 消息id
     */
    private static Long createTimeMarker(long chatId, int chatType, long time) {
        // Marker rows use objtype -1, srcuid -1 and status 4 and take the given message time. The
        // returned save result is what the history commands later pass to Model.delete.
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.chatId = chatId;
        chatMsg.chatType = chatType;
        chatMsg.topOrgId = AccountStore.getInstance().getOrgId();
        chatMsg.msgid = System.currentTimeMillis() * 1000 + (int) (Math.random() * 1000);
        chatMsg.objtype = -1;
        chatMsg.srcuid = -1;
        chatMsg.status = 4;
        chatMsg.time = time;
        return chatMsg.save();
    }

    @Override
    protected void onSuccess() {
        if (share) {
            EventBus.getDefault().post(new ShareEvent(2));
        }
        // Success writes status 3 over the same row.
        chatMsg.status = 3;
        chatMsg.save();
    }

    @Override
    protected void onFailure() {
        if (share) {
            EventBus.getDefault().post(new ShareEvent(3));
        }
        // Failure writes status 2 over the same row, so the stored message stays visible for
        // resendChatMsg.
        chatMsg.status = 2;
        chatMsg.save();
    }
    
    @Override
    public void handleResponse(T response) {
        if (response.rcode == 0) {
            // On rcode 0 the local id is replaced by the server's mid before the outcome is
            // reported, so a later save of the row stores the server id.
            chatMsg.msgid = response.mid;
            succeed();
        } else {
            // A non-zero rcode fails the command, then inserts a separate row of objtype 9 into
            // the same chat, with srcuid -1 and status 5, whose Advice payload holds the server's
            // other text.
            fail();
            
            ChatMsg chatMsg1 = new ChatMsg();
            chatMsg1.chatId = chatMsg.chatId;
            chatMsg1.chatType = chatMsg.chatType;
            chatMsg1.topOrgId = AccountStore.getInstance().getOrgId();
            chatMsg1.msgid = System.currentTimeMillis() * 1000 + (int) (Math.random() * 1000);
            chatMsg1.objtype = 9;
            chatMsg1.srcuid = -1;
            chatMsg1.status = 5;
            chatMsg1.time = System.currentTimeMillis();
            MsgObject.Advice advice = new MsgObject.Advice();
            advice.txt = response.other;
            advice.txttyp = 1;
            chatMsg1.data = GsonUtils.toJson(advice);
            chatMsg1.save();
        }
    }
    
    /**
     * Chat type used for stored rows and time markers; PartyMsgCommand returns 2.
     */
    protected abstract int getChatType();
}
