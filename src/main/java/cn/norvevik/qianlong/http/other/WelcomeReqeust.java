/*
 * Fetches welcome messages for the current user and organization since the last stored timestamp
 * and turns them into local users and chat messages. prepareAndExecuteRequest builds a per-org,
 * per-user token and sends its stored timestamp. Inside one transaction, onSuccess handles only
 * the welcomes whose level has no local user yet, then stores the new timestamp under that token.
 * The token field links the two methods, so prepareAndExecuteRequest must run first on the same
 * instance. Messages from the stored secretary uid go through a fixed message id; all others get a
 * time-based id.
 */
package cn.norvevik.qianlong.http.other;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.SecretaryStore;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.im.command.chat.ChatMessageNotifyCommand;
import cn.norvevik.qianlong.im.model.RawMsgObject;
import cn.norvevik.qianlong.im.model.SpeakerInfo;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * Description:  拉取欢迎消息, 本地没有对应用户时创建用户并写入聊天消息
 */
public class WelcomeReqeust extends HttpRequest<WelcomeReqeust.WelcomeResponse> {

    private String token;

    @Override
    protected WelcomeResponse prepareAndExecuteRequest() {
        int userId = AccountStore.getInstance().getUserId();
        int orgId = AccountStore.getInstance().getOrgId();
        // The token puts the org before the user, unlike PrivilegesRequest; for example, org 9 and
        // user 5 give ChatWelcomeInterface-9-5.
        token = ChatWelcomeInterface.class.getSimpleName() + "-" + orgId + "-" + userId;
        Long ts = Timestamp2.findTs(token);
        Map<String, Object> map = new HashMap<>();
        if (ts != null) {
            map.put("ts", ts);
        }

        return getRestAdapter().create(ChatWelcomeInterface.class).getResponse(userId, orgId, map);
    }

    @Override
    protected void onSuccess(WelcomeResponse response) {
        List<WelcomeResponse.Welcome> welcomes = response.welcomes;
        if (welcomes == null) {
            welcomes = Collections.emptyList();
        }
        ActiveAndroid.beginTransaction();
        try {
            int orgId = AccountStore.getInstance().getOrgId();
            for (WelcomeResponse.Welcome welcome : welcomes) {
                // A welcome is matched to an existing user by top org and by a level equal to its
                // type. When such a user exists, the whole welcome is skipped, including its
                // message.
                User user = new Select().from(User.class).where("user_top_org_id=" + orgId + " and user_level=" + welcome.type).executeSingle();
                if (user == null) {
                    // A missing speaker or uid 0 skips creating the user, but the message branch
                    // below still runs if speakerinfo is present.
                    if (welcome.speakerinfo != null && welcome.speakerinfo.uid != 0) {
                        user = new User();
                        user.userId = welcome.speakerinfo.uid;
                        user.portrait = welcome.speakerinfo.portrait;
                        user.realname = welcome.speakerinfo.realname;
                        user.level = welcome.type;
                        // Gender follows from level: level 1 gives 0, and any other level gives 1.
                        user.gender = user.level == 1 ? 0 : 1;
                        user.topOrgId = AccountStore.getInstance().getOrgId();
                        user.state = 2;
                        user.telShield = 1;
                        user.birthdayShield = 1;
                        user.save();
                    }
                    //处理chat消息
                    if (welcome.msg != null && welcome.msg.size() > 0 && welcome.speakerinfo != null) {
                        // A speaker whose uid equals the stored secretary uid takes the fixed-id
                        // path; every other speaker takes the time-based path below.
                        if (welcome.speakerinfo.uid == SecretaryStore.getInstance().getSecretaryUid()) {
                            // This lookup uses the same id 110 that the command receives as mid.
                            // Once a message with that id is stored, this branch only makes sure a
                            // matching Chat row exists.
                            ChatMsg msg = new Select().from(ChatMsg.class).where("msg_msgid=?", 110).executeSingle();
                            if (msg == null) {
                                ChatMessageNotifyCommand chatMessageNotifyCommand = new ChatMessageNotifyCommand();
                                chatMessageNotifyCommand.mid = 110L;
                                chatMessageNotifyCommand.msg = welcome.msg.get(0);
                                chatMessageNotifyCommand.spkinfo = welcome.speakerinfo;
                                chatMessageNotifyCommand.time = System.currentTimeMillis() / 1000L;
                                chatMessageNotifyCommand.setSrcUid(welcome.speakerinfo.uid);
                                chatMessageNotifyCommand.execute();
                            } else {
                                // The chat is looked up by the speaker uid and the current org; an
                                // existing chat is left unchanged.
                                Chat chat = new Select().from(Chat.class).where("chat_chat_id=? and chat_top_org_id=?",
                                        welcome.speakerinfo.uid, AccountStore.getInstance().getOrgId()
                                ).executeSingle();
                                if (chat == null) {
                                    chat = new Chat();
                                    chat.srcLevel = 2;
                                    chat.chatId = welcome.speakerinfo.uid;
                                    chat.chatType = 1;
                                    chat.orgUserId = AccountStore.getInstance().getOrgId();
                                    // The new chat copies its data, id, object type, sender,
                                    // status and time from the stored message 110.
                                    chat.data = msg.data;
                                    chat.msgid = msg.msgid;
                                    chat.objtype = msg.objtype;
                                    chat.srcuid = msg.srcuid;
                                    chat.status = msg.status;
                                    chat.time = msg.time;
                                    chat.save();
                                }
                            }
                        } else {
                            ChatMessageNotifyCommand chatMessageNotifyCommand = new ChatMessageNotifyCommand();
                            // The id is the device clock in milliseconds, while time is the same
                            // clock in seconds; for example, 1,000,000,000,123 ms gives a time of
                            // 1,000,000,000.
                            chatMessageNotifyCommand.mid = System.currentTimeMillis();
                            chatMessageNotifyCommand.msg = welcome.msg.get(0);
                            chatMessageNotifyCommand.spkinfo = welcome.speakerinfo;
                            chatMessageNotifyCommand.time = System.currentTimeMillis() / 1000L;
                            chatMessageNotifyCommand.setSrcUid(welcome.speakerinfo.uid);
                            chatMessageNotifyCommand.execute();
                        }
                    }
                }
            }
            // The timestamp is saved inside the transaction, so if any step throws before
            // setTransactionSuccessful, it is rolled back with the rest and the old timestamp is
            // sent next time.
            Timestamp2.saveTimestamp(response.ts, token);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public interface ChatWelcomeInterface {
        @GET("/system/welcome")
        public WelcomeResponse getResponse(@Query("userId") int userId, @Query("orgId") int orgId,
                                               @QueryMap Map<String, Object> options);
    }

    public static class WelcomeResponse extends HttpResponse {
        public Long ts;
        public List<Welcome> welcomes;

        public static class Welcome {
            public int type;
            public SpeakerInfo speakerinfo;
            public List<RawMsgObject> msg;
        }
    }
}
