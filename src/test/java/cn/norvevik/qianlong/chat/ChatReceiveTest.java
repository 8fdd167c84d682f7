/*
 * Each test calls online() or signs in, has the backend replacement push chats, group messages or
 * raw notices, and then waits on the ActiveAndroid tables and the shadow notification manager.
 * Messages are read back by chat id and type, with 1 used for personal chats and 2 for groups.
 * Notifications are checked only after the session service's short delay.
 */
package cn.norvevik.qianlong.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.ChatDeleteEvent;
import cn.norvevik.qianlong.im.command.chat.GroupCreateCommand;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.GroupInfo;
import cn.norvevik.qianlong.model.GroupMember;
import cn.norvevik.qianlong.session.NotificationSettings;
import cn.norvevik.qianlong.ui.chat.ChatListFragment;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the IM server pushes to the logged-in user. */
public class ChatReceiveTest extends ChatTestBase {
    private static final long PARTY_GROUP = 9001; // the seeded party's group: Zhang and Li Na

    /**
     * Reads every notification the app has posted through the shadowed manager; cancelAll empties
     * this list, which the feed test relies on.
     */
    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Lets the 150 ms notification delay of SessionService pass once the message is stored. */
    private void afterNotificationDelay() throws Exception {
        // 200 ms is chosen to exceed the 150 ms delay. drain runs before the idle so the message
        // is in place, and again after it for any work the delayed post queued.
        drain();
        idleFor(200);
        drain();
    }

    private static boolean has(long chatId, int chatType, String text) {
        // Rows whose data is null are skipped instead of throwing inside the stream.
        return messages(chatId, chatType).stream().anyMatch(m -> m.data != null && m.data.contains(text));
    }

    @Test
    public void personalMessageIsStoredAndNotified() throws Exception {
        online();
        // Waits until setting 1 reads 1, the state that the notification assertion later depends
        // on.
        await(() -> NotificationSettings.getInstance().getSetting(1) == 1);
        BackendServer.sendChat(LINA, ZHANG, "晚上一起吃饭");
        // the chat row is written just after the message
        await(() -> messages(LINA, 1).size() == 2 && new Select().from(Chat.class).where("chat_chat_id=?", LINA).count() > 0);
        List<ChatMsg> rows = messages(LINA, 1);
        assertEquals(-1, rows.get(0).objtype); // the time marker before it
        assertEquals(ChatMsg.STATUS_UNREAD, rows.get(1).status);
        assertEquals(LINA, rows.get(1).srcuid);
        Chat chat = new Select().from(Chat.class).where("chat_chat_id=?", LINA).executeSingle();
        // The chat row must reference the message just stored, not an earlier one.
        assertEquals(rows.get(1).msgid, chat.msgid);
        afterNotificationDelay();
        assertEquals(1, notifications().size());
        // The notification text joins the sender's display name and the message with a colon.
        assertEquals("李娜:晚上一起吃饭", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aGroupInTheConversationListShowsItsFetchedName() throws Exception {
        online();
        BackendServer.sendGroupChat(LINA, PARTY_GROUP, "周六几点");
        await(() -> has(PARTY_GROUP, 2, "周六几点"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The list fragment is hosted in a bare FragmentActivity and committed at once, so its
        // ListView exists before the waits below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatListFragment()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        ListView chats = (ListView) host.findViewById(R.id.list);
        await(() -> chats.getChildCount() == 1); // named "群聊" until the group's info is fetched
        // This wait gives the group info request time to return and the row time to rebind with
        // the fetched name.
        await(() -> ((TextView) chats.getChildAt(0).findViewById(R.id.title)).getText().toString().equals("周末高尔夫聚会"));
        // The preview puts the sender's name before the text, in the same form as the
        // notification.
        assertEquals("李娜:周六几点", ((TextView) chats.getChildAt(0).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void noNotificationForTheOpenChatNorWhenAlertsAreOff() throws Exception {
        online();
        await(() -> NotificationSettings.getInstance().getSetting(1) == 1);
        // With this conversation open, its incoming message must not notify.
        launch(ConversationActivity.class, new Intent().putExtra(ConversationActivity.EXTRA_CHAT_ID, (long) LINA)
                .putExtra(ConversationActivity.EXTRA_CHAT_TYPE, 1));
        drain();
        BackendServer.sendChat(LINA, ZHANG, "看到了吗");
        await(() -> has(LINA, 1, "看到了吗"));
        afterNotificationDelay();
        assertTrue(notifications().isEmpty());
        // Setting 1 is then turned off, so a sender whose chat is not open must also stay silent.
        NotificationSettings.getInstance().saveSetting(1, 0);
        BackendServer.sendChat(WANG, ZHANG, "你好");
        await(() -> has(WANG, 1, "你好"));
        afterNotificationDelay();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aClearedFeedNoticeIsNotPostedAgainByALaterMessage() throws Exception {
        online();
        await(() -> NotificationSettings.getInstance().getSetting(2) == 1);
        // Pushes a raw notice whose JSON describes a feed publication; the test relies only on it
        // raising one notification.
        BackendServer.push(ZHANG, 15, "{\"msg\":\"千龙商会发布了新动态\",\"fid\":1,\"mid\":901,\"time\":1,"
                + "\"ext\":{\"ftyp\":5,\"isOrgPublish\":1,\"isSecretaryPublish\":0}}");
        // The delay helper runs inside the wait because the notice may need several rounds before
        // it is stored and posted.
        await(() -> {
            afterNotificationDelay();
            return notifications().size() == 1;
        });
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        launch(ConversationActivity.class, new Intent().putExtra(ConversationActivity.EXTRA_CHAT_ID, (long) LINA)
                .putExtra(ConversationActivity.EXTRA_CHAT_TYPE, 1));
        drain();
        // A message to the open chat posts nothing by itself, so any notification here would be
        // the cleared feed notice posted again.
        BackendServer.sendChat(LINA, ZHANG, "收到通知了吗");
        await(() -> has(LINA, 1, "收到通知了吗"));
        afterNotificationDelay();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void offlineHistoryArrivesAtLoginAndIsAcknowledged() throws Exception {
        // Signing in before online() lets the two messages wait on the backend as offline history.
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        BackendServer.sendChat(LINA, ZHANG, "第一条");
        BackendServer.sendChat(LINA, ZHANG, "第二条");
        online();
        await(() -> has(LINA, 1, "第一条") && has(LINA, 1, "第二条"));
        // The chat is deleted locally before reconnecting, so if the history were re-sent with the
        // new login it would reappear here.
        EventBus.getDefault().post(new ChatDeleteEvent(LINA, 1));
        await(() -> messages(LINA, 1).isEmpty());
        // Turning the network off and on forces a new IM login, confirmed by the two online
        // checks.
        network(false);
        await(() -> !BackendServer.isOnline(ZHANG));
        network(true);
        await(() -> BackendServer.isOnline(ZHANG));
        BackendServer.sendChat(WANG, ZHANG, "之后");
        await(() -> has(WANG, 1, "之后")); // pushed after any backlog of the new login
        // WANG's message arrives after any backlog, so an empty LINA chat at this point shows the
        // history was not delivered again.
        assertTrue(messages(LINA, 1).isEmpty());
    }

    @Test
    public void groupMessagesLiveAndFromHistory() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // One message is sent before the session starts and one after it, covering both history
        // and live delivery for a group.
        BackendServer.sendGroupChat(LINA, PARTY_GROUP, "大家好");
        online();
        await(() -> has(PARTY_GROUP, 2, "大家好"));
        BackendServer.sendGroupChat(LINA, PARTY_GROUP, "周末见");
        await(() -> has(PARTY_GROUP, 2, "周末见"));
        for (ChatMsg m : messages(PARTY_GROUP, 2)) {
            // Every stored row is either a time marker or an unread message from LINA.
            assertTrue(m.objtype == -1 || (m.srcuid == LINA && m.status == ChatMsg.STATUS_UNREAD));
        }
        // The group's chat row keeps the latest message text.
        Chat chat = new Select().from(Chat.class).where("chat_chat_id=? and chat_chat_type=2", PARTY_GROUP).executeSingle();
        assertTrue(chat.data.contains("周末见"));
    }

    @Test
    public void groupChangesPushedByTheServerAreFetched() throws Exception {
        online();
        // The LINA peer creates a group with ZHANG and WANG, and gid yields the new group's id.
        GroupCreateCommand create = new GroupCreateCommand();
        create.uidlst = new ArrayList<>(Arrays.asList(ZHANG, WANG));
        create.gname = "设计交流";
        Peer lina = peer(LINA);
        long gid = lina.gid(create, 0);
        await(() -> new Select().from(GroupMember.class).where("gm_group_id=?", gid).count() == 3); // 87: fetch
        // The fetched info must carry the command's group name and LINA as its userId.
        GroupInfo info = new Select().from(GroupInfo.class).where("g_group_id=?", gid).executeSingle();
        assertEquals("设计交流", info.groupName);
        assertEquals(LINA, info.userId);
        GroupCreateCommand add = new GroupCreateCommand();
        // Sending the command again with one new uid and the existing gid should raise the stored
        // member count from three to four.
        add.uidlst = new ArrayList<>(Arrays.asList(10002));
        add.gname = "设计交流";
        lina.send(add, gid);
        await(() -> new Select().from(GroupMember.class).where("gm_group_id=?", gid).count() == 4); // 86: sync
    }
}
