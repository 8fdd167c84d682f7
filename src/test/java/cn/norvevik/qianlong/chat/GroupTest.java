/*
 * Drives the group-chat screens end to end under Robolectric against the in-process BackendServer,
 * using helpers such as online, launch, follow, await and messages from ChatTestBase. Each test
 * that talks to the server first calls online(), then acts through the activities. It checks the
 * outcome three ways: the intent an activity starts, the rows ActiveAndroid stored locally, and
 * what BackendServer accepts afterwards. assertOpened consumes the next started intent, so each
 * screen transition is checked once and in order, and tapMenu reaches the action bar by walking
 * the view tree. Group ids come from the seeded data or are read back from the intents the app
 * starts.
 */
package cn.norvevik.qianlong.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import backend.BackendServer;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.org.OrgRequest;
import cn.norvevik.qianlong.im.command.chat.GroupCreateCommand;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.GroupInfo;
import cn.norvevik.qianlong.model.GroupMember;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.chat.ChatMemberSearchActivity;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import cn.norvevik.qianlong.ui.chat.GroupInfoActivity;
import cn.norvevik.qianlong.ui.chat.GroupMemberAddActivity;
import cn.norvevik.qianlong.ui.chat.GroupMemberListActivity;
import cn.norvevik.qianlong.ui.chat.GroupNameEditActivity;
import cn.norvevik.qianlong.ui.chat.InvitationDetailActivity;
import cn.norvevik.qianlong.ui.chat.NewConversationActivity;
import cn.norvevik.qianlong.ui.chat.SelectOrgActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting chats and groups, managing a group, answering an invitation. */
public class GroupTest extends ChatTestBase {
    /**
     * Used both as a chat id with chat type 2 and as the group and chat id in local queries.
     */
    private static final long PARTY_GROUP = 9001; // created by Zhang's seeded party, Li Na joined it

    /**
     * Casts without checking, so a wrong id fails the test with a ClassCastException or
     * NullPointerException rather than returning a default.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the first item the action bar shows. */
    private static boolean tapMenu(View view) {
        // Compares the simple class name instead of using instanceof, so a class of that name
        // matches whatever its package. The result is performClick's, which is false when the item
        // has no click listener, and the search then goes on to later views.
        if (view.getClass().getSimpleName().equals("ActionMenuItemView")) return view.performClick();
        // Depth-first, children in index order, stopping at the first subtree in which a menu item
        // handled the click.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapMenu(((ViewGroup) view).getChildAt(i))) return true;
        // False for a leaf that is no menu item, and so for a group none of whose descendants
        // handled a click; the callers assert true.
        return false;
    }

    /** The conversation the activity started, as chat id and type. */
    private static void assertOpened(Activity from, long chatId, int chatType) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second check of
        // the same start would get null. Callers that must wait use peekNextStartedActivity first,
        // which leaves the intent for this call.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        // The -1 defaults make a missing extra fail the comparison instead of matching a real id.
        assertEquals(chatId, next.getLongExtra(ConversationActivity.EXTRA_CHAT_ID, -1));
        assertEquals(chatType, next.getIntExtra(ConversationActivity.EXTRA_CHAT_TYPE, -1));
    }

    @Test
    public void newConversationOpensAChatOrCreatesAGroup() throws Exception {
        online();
        // Loads ORG's sub-organizations into the local database; the await for two of them is what
        // the org tree step below relies on, since it expects exactly two rows.
        new OrgRequest(ORG).post();
        await(() -> new Select().from(Organization.class).where("o_parent_id=?", ORG).count() == 2);
        NewConversationActivity pick = launch(NewConversationActivity.class, null);
        ListView members = (ListView) pick.findViewById(R.id.listView);
        await(() -> members.getCount() == 5); // sorted by pinyin: 李娜 秘书小千 千龙商会 王强 张伟
        // Position 0 is the first member in the pinyin order above; confirming with that single
        // member opens the chat with LINA as type 1 instead of creating a group.
        members.performItemClick(null, 0, 0);
        pick.findViewById(R.id.confirm).performClick();
        assertOpened(pick, LINA, 1);

        // the search screen hands back the members chosen there
        ChatMemberSearchActivity search = launch(ChatMemberSearchActivity.class, new Intent()
                .putIntegerArrayListExtra("exist_uids", new ArrayList<>(Arrays.asList(ZHANG))));
        ((EditText) search.getWindow().getDecorView().findViewById(R.id.et_search)).setText("王");
        // ZHANG goes in as exist_uids; searching for "王" leaves one row, and tapping it and the
        // button returns exactly [WANG] in selected_uids, read from the result intent Robolectric
        // records.
        ListView found = (ListView) search.findViewById(R.id.listView);
        await(() -> found.getCount() == 1);
        found.performItemClick(null, 0, 0);
        search.getWindow().getDecorView().findViewById(R.id.button).performClick();
        assertEquals(Arrays.asList(WANG), shadowOf(search).getResultIntent().getIntegerArrayListExtra("selected_uids"));

        // a whole sub-org becomes a group
        SelectOrgActivity orgs = launch(SelectOrgActivity.class, null);
        ExpandableListView tree = (ExpandableListView) orgs.findViewById(R.id.listView);
        await(() -> tree.getCount() == 2);
        // With both groups collapsed, flat position 1 is the second sub-organization row; passing
        // its view and getItemIdAtPosition gives the listener the same arguments a real tap would.
        tree.performItemClick(tree.getChildAt(1), 1, tree.getItemIdAtPosition(1)); // 会员部: Li Na and Wang Qiang
        orgs.getWindow().getDecorView().findViewById(R.id.button).performClick();
        // Creating the group needs a server round trip, so the start is awaited with peek, which
        // keeps the intent queued; the new group id is unknown beforehand and is read from that
        // intent before assertOpened consumes it.
        await(() -> shadowOf(orgs).peekNextStartedActivity() != null);
        Intent next = shadowOf(orgs).peekNextStartedActivity();
        long gid = next.getLongExtra(ConversationActivity.EXTRA_CHAT_ID, -1);
        assertOpened(orgs, gid, 2);
        assertTrue(BackendServer.sendGroupChat(WANG, gid, "进群了") > 0); // the server made Wang a member
    }

    @Test
    public void groupInfoRenameMembersAddAndLeave() throws Exception {
        online();
        // A message from LINA gives the seeded group a local chat before its conversation is
        // opened.
        BackendServer.sendGroupChat(LINA, PARTY_GROUP, "我也去");
        await(() -> !messages(PARTY_GROUP, 2).isEmpty());
        ConversationActivity conv = launch(ConversationActivity.class, new Intent()
                .putExtra(ConversationActivity.EXTRA_CHAT_ID, PARTY_GROUP).putExtra(ConversationActivity.EXTRA_CHAT_TYPE, 2));
        // The first action-bar item of the group conversation leads to GroupInfoActivity, which
        // follow then returns.
        assertTrue(tapMenu(conv.getWindow().getDecorView()));
        GroupInfoActivity info = follow(conv, GroupInfoActivity.class);
        await(() -> text(info, R.id.group_name).equals("周末高尔夫聚会"));
        assertEquals("张伟", text(info, R.id.group_creator));
        // Two members at this point, the creator ZHANG and LINA; WANG is only added further down.
        assertEquals("群成员(2/100)", text(info, R.id.count));
        await(() -> new Select().from(GroupInfo.class).where("g_group_id=?", PARTY_GROUP).<GroupInfo>executeSingle()
                .groupImage.startsWith("file://")); // drawn from the members' portraits

        info.onGroupNameClick(null);
        GroupNameEditActivity rename = follow(info, GroupNameEditActivity.class);
        ((EditText) rename.findViewById(R.id.name)).setText("高尔夫球友");
        rename.getWindow().getDecorView().findViewById(R.id.button).performClick();
        // The edit screen finishing and the new name showing are awaited separately, because the
        // name only changes on the info screen after the server's push.
        await(rename::isFinishing);
        await(() -> text(info, R.id.group_name).equals("高尔夫球友")); // the server's push brought it back

        info.onGroupMembersClick(null);
        GroupMemberListActivity list = follow(info, GroupMemberListActivity.class);
        // The member list shows the same two members counted on the info screen.
        await(() -> ((ListView) list.findViewById(R.id.list)).getCount() == 2);

        info.onAddMemberClick(null);
        GroupMemberAddActivity add = follow(info, GroupMemberAddActivity.class);
        ListView candidates = (ListView) add.findViewById(R.id.listView);
        // Five candidates in the same pinyin order as in the first test, which fixes which row
        // position 3 is.
        await(() -> candidates.getCount() == 5);
        candidates.performItemClick(null, 3, 0); // 王强
        add.findViewById(R.id.confirm).performClick();
        // Adding a member also goes through the server; afterwards the app opens the group's own
        // conversation, PARTY_GROUP with type 2.
        await(() -> shadowOf(add).peekNextStartedActivity() != null);
        assertOpened(add, PARTY_GROUP, 2);
        // Same check as in the first test: the server now takes a group message from WANG.
        assertTrue(BackendServer.sendGroupChat(WANG, PARTY_GROUP, "谢谢邀请") > 0);

        info.d(35); // "exit and delete" confirmed
        // After the confirmed exit the app returns to MainActivity, and the group's local messages
        // and its Chat row are both gone.
        await(() -> shadowOf(info).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        await(() -> messages(PARTY_GROUP, 2).isEmpty());
        assertEquals(0, new Select().from(Chat.class).where("chat_chat_id=?", PARTY_GROUP).count());
    }

    @Test
    public void anInvitationIsAcceptedOrRejected() throws Exception {
        online();
        Peer lina = peer(LINA), wang = peer(WANG);
        // One command object serves both creations and only gname changes between them, so both
        // groups get WANG in their member list.
        GroupCreateCommand create = new GroupCreateCommand();
        create.uidlst = new ArrayList<>(Arrays.asList(WANG));
        create.gname = "设计群";
        // Returns the id the server assigned, which the member and GroupInfo queries below use.
        long gid = lina.gid(create, 0);
        create.gname = "第二个群";
        long gid2 = lina.gid(create, 0);
        for (long g : new long[] {gid, gid2}) { // Wang is no creator: Zhang gets invitations
            // A fresh command per group naming only ZHANG, sent by WANG for group g.
            GroupCreateCommand invite = new GroupCreateCommand();
            invite.uidlst = new ArrayList<>(Arrays.asList(ZHANG));
            invite.gname = "";
            wang.send(invite, g);
        }
        await(() -> messages(WANG, 1).stream().filter(m -> m.objtype == 11).count() == 2);
        ConversationActivity conv = launch(ConversationActivity.class, new Intent()
                .putExtra(ConversationActivity.EXTRA_CHAT_ID, (long) WANG).putExtra(ConversationActivity.EXTRA_CHAT_TYPE, 1));
        ListView rows = (ListView) conv.findViewById(R.id.listView);
        // getChildAt counts the views laid out, not adapter items: three rows are expected, with
        // the two invitations as children 1 and 2 in the order they were sent.
        await(() -> rows.getChildCount() == 3);
        // Tapping the group name in the first invitation row opens that invitation's detail
        // screen.
        rows.getChildAt(1).findViewById(R.id.group_name).performClick();
        InvitationDetailActivity detail = follow(conv, InvitationDetailActivity.class);
        await(() -> text(detail, R.id.group_name).equals("设计群"));
        // The accept/reject area shows while the invitation is unanswered and disappears once it
        // is accepted.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.interaction).getVisibility());
        detail.onAcceptClick(null);
        await(() -> detail.findViewById(R.id.interaction).getVisibility() == View.GONE);
        // Message index 1 lines up with row 1 here, so the accepted invitation's stored message
        // now carries MARK_ACCEPT.
        assertEquals(ChatMsg.MARK_ACCEPT, messages(WANG, 1).get(1).mark);
        // Three members after accepting: LINA who created it, WANG from uidlst, and ZHANG.
        await(() -> new Select().from(GroupMember.class).where("gm_group_id=?", gid).count() == 3);

        // The second invitation is rejected straight from its row, without opening the detail
        // screen.
        rows.getChildAt(2).findViewById(R.id.reject).performClick();
        await(() -> messages(WANG, 1).get(2).mark == ChatMsg.MARK_REJECT);
        // WANG is told of the rejection, and no GroupInfo for the second group is kept locally.
        assertTrue(wang.next(9).getBodyString().contains("拒绝了你的群聊邀请"));
        assertEquals(0, new Select().from(GroupInfo.class).where("g_group_id=?", gid2).count());
    }

    @Test
    public void aGroupNameWithAnEmojiIsRefused() {
        GroupNameEditActivity rename = launch(GroupNameEditActivity.class, new Intent()
                .putExtra(GroupNameEditActivity.EXTRA_GROUP_ID, PARTY_GROUP).putExtra(GroupNameEditActivity.EXTRA_GROUP_NAME, "周末高尔夫聚会"));
        EditText name = (EditText) rename.findViewById(R.id.name);
        // The emoji input is refused as a whole: the field ends up empty and a toast gives the
        // reason. No online() is needed because nothing reaches the server.
        name.setText("球友😀");
        assertEquals("", name.getText().toString());
        assertEquals(rename.getString(R.string.name_disallow_emoji), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInvitationWhoseMessageIsNotStoredStillOpens() throws Exception {
        online();
        // Message id 999 is one that is not stored; the screen loads the group by id and must stay
        // open when the message lookup finds nothing.
        InvitationDetailActivity detail = launch(InvitationDetailActivity.class, new Intent()
                .putExtra(InvitationDetailActivity.EXTRA_GROUP_ID, PARTY_GROUP).putExtra(InvitationDetailActivity.EXTRA_CHAT_ID, (long) WANG)
                .putExtra(InvitationDetailActivity.EXTRA_CHAT_MSG_ID, 999L));
        // Waits until no loader is running any more, then checks the activity did not finish
        // itself.
        await(() -> !detail.getSupportLoaderManager().hasRunningLoaders());
        assertFalse(detail.isFinishing());
    }
}
