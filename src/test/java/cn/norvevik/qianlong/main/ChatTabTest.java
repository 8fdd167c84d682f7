/*
 * Robolectric tests of the chat tab of the main screen. The backend server sends chats to the
 * signed-in ZHANG account, and each test waits until the chat list and the tab badge show them.
 * One test checks the row order and opens a row with a tap. The other deletes a conversation
 * through its long-press menu.
 */
package cn.norvevik.qianlong.main;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import backend.BackendServer;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.chat.ChatListFragment;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;

import static org.junit.Assert.assertEquals;

public class ChatTabTest extends MainTestBase {

    /**
     * User ids of the two chat senders. WANG's id is also the chat id that the conversation intent
     * must carry.
     */
    static final int LINA = 10004, WANG = 10005;

    @Test
    public void conversationsShowNewestFirstWithUnreadBadgeAndOpenOnTap() throws Exception {
        openMain(null);
        online();
        BackendServer.sendChat(LINA, ZHANG, "你好张总");
        // Message times are in seconds: the second one is sent in a later second.
        long second = System.currentTimeMillis() / 1000;
        // Without this wait both chats could fall in the same second, and their order in the list
        // would not be fixed.
        await(() -> System.currentTimeMillis() / 1000 > second);
        BackendServer.sendChat(WANG, ZHANG, "明天见");
        ListView list = chatList();
        // The badge shows 2, one unread chat from each sender. The rows are read only after the
        // count and the badge both hold.
        await(() -> list.getCount() == 2 && texts(main.findViewById(R.id.chat_badge)).contains("2"));
        // subList(1, 4) skips the row's first text and keeps sender name, last message and unread
        // count. WANG's chat, sent later, sits at position 0.
        assertEquals("[王强, 明天见, 1]", texts(row(list, 0)).subList(1, 4).toString());
        assertEquals("[李娜, 你好张总, 1]", texts(row(list, 1)).subList(1, 4).toString());
        list.performItemClick(row(list, 0), 0, 0);
        // The tap starts ConversationActivity with the sender as chat id and chat type 1.
        Intent open = nextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(WANG, open.getLongExtra(ConversationActivity.EXTRA_CHAT_ID, 0));
        assertEquals(1, open.getIntExtra(ConversationActivity.EXTRA_CHAT_TYPE, 0));
    }

    @Test
    public void deleteFromTheContextMenuDropsTheConversationAndItsUnreadCount() throws Exception {
        openMain(null);
        online();
        BackendServer.sendChat(LINA, ZHANG, "你好张总");
        BackendServer.sendChat(WANG, ZHANG, "明天见");
        ListView list = chatList();
        await(() -> list.getCount() == 2);
        // Both chats can land in the same second here, so their order is not fixed. The LINA row's
        // position is found by its text instead.
        int lina = texts(row(list, 0)).contains("李娜") ? 0 : 1;
        // Calls the long-click listener directly, which shows the context-menu dialog under the
        // tag looked up below. idleFor gives that fragment transaction time to run.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, lina), lina, 0);
        idleFor(100);
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("chat_list_context_menu");
        ListView items = findList(menu.getDialog().getWindow().getDecorView());
        // Item 0 of the menu list deletes the conversation. Afterwards one row remains, and the
        // badge counts only WANG's unread chat.
        items.performItemClick(null, 0, 0);
        await(() -> list.getCount() == 1 && texts(main.findViewById(R.id.chat_badge)).contains("1"));
        assertEquals("王强", texts(row(list, 0)).get(1));
    }

    ListView chatList() {
        // Found through the base class's search of nested fragment managers.
        ChatListFragment chats = fragment(ChatListFragment.class);
        return (ListView) chats.getView().findViewById(R.id.list);
    }

    static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter rather than reading a laid-out child. This
        // works whether or not the list has been measured.
        return list.getAdapter().getView(position, null, list);
    }

    static ListView findList(View view) {
        // Depth-first search for the first ListView under a view, used to reach the list inside
        // the menu dialog's window. Returns null when there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
