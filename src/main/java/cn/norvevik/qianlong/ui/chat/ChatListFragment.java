/*
 * Builds the list and its adapter in onCreateView, which runs before onActivityCreated, so the
 * adapter exists by the time the loader started there delivers its first cursor. Each load
 * replaces the adapter's contents with Chat objects copied from the cursor and sends their unread
 * total to MainActivity. A separate observer on the groupinfo URI restarts the same loader,
 * because group rows change without touching the chats table. Click and long-press handlers index
 * the adapter by list position, and the menu result comes back through a() carrying that position.
 */
package cn.norvevik.qianlong.ui.chat;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.ChatDeleteEvent;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.GroupInfo;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.MainActivity;

import com.activeandroid.content.ContentProvider;

import de.greenrobot.event.EventBus;

/**
 * Chat tab: the conversations of the current org, newest first, with the same rows as
 * SelectChatActivity. The loader stays open, so new messages, reads and deletes reload the list,
 * and every load sets the tab badge to the sum of unread messages. A tap opens the conversation;
 * a long press offers deleting it (ChatDeleteEvent).
 */
public class ChatListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, b.a.a.a.a.f {

    /**
     * One loader id, shared by initLoader and restartLoader, so a restart replaces the running
     * query instead of adding a second one.
     */
    private static final int LOADER_CHATS = 0;

    ListView listView;
    /**
     * Holds copies of the rows of the latest load; positions from clicks and the menu index into
     * it.
     */
    SelectChatActivity.ChatAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        adapter = new SelectChatActivity.ChatAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Chat chat = (Chat) parent.getItemAtPosition(position);
                ConversationActivity.start(getActivity(), chat.chatId, chat.chatType);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the item click listener does not also
                // open the chat.
                showContextMenu(position);
                return true;
            }
        });
        return view;
    }

    /** Group names and images come from the groupinfo table, which the chats loader does not watch. */
    private final ContentObserver groupInfoObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The provider sets each cursor's notification URI to its first path segment (chats),
            // so groupinfo changes never reach the loader; restarting re-runs the query and its
            // group name and image subselects.
            getLoaderManager().restartLoader(LOADER_CHATS, null, ChatListFragment.this);
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_CHATS, null, this);
        // notifyForDescendants is true, so changes notified on paths below the groupinfo URI also
        // trigger the observer.
        getActivity().getContentResolver().registerContentObserver(ContentProvider.createUri(GroupInfo.class, null), true, groupInfoObserver);
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onActivityCreated; without it the resolver would keep
        // calling the observer and restarting the loader after the view is gone.
        getActivity().getContentResolver().unregisterContentObserver(groupInfoObserver);
        super.onDestroyView();
    }

    /**
     * The list position is the menu's request code; a() finds the chat with it.
     */
    void showContextMenu(int position) {
        Chat chat = adapter.getItem(position);
        b.a.a.a.a.d.a(getActivity(), getFragmentManager())
                .b(chat.chatName)
                .d(R.array.chat_list_context_menu)
                .c(true)
                .b(position)
                .a(this, 0)
                .a("chat_list_context_menu")
                .e();
    }

    /** The only entry is "delete". */
    @Override
    public void a(int position, int which) {
        // The list may have reloaded while the menu was open; if it shrank from 5 chats to 3,
        // position 4 is dropped here instead of failing in getItem.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        Chat chat = adapter.getItem(position);
        EventBus.getDefault().post(new ChatDeleteEvent(chat.chatId, chat.chatType));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The org id is read each time the loader is created, including every restart by
        // groupInfoObserver.
        return new CursorLoader(getActivity(),
                Chat.CONTENT_CHATS_URI,
                Chat.CHATS_INFO_PROJECTION,
                "chat_top_org_id=?",
                new String[]{"" + AccountStore.getInstance().getOrgId()},
                "chat_msgtime DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int unread = 0;
        // Turning off per-change notification lets clear and each add run without redrawing; the
        // single notifyDataSetChanged below shows the whole new list at once.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        // Rewinds first, because a loader can deliver a cursor that an earlier call already
        // iterated to the end.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Chat chat = new Chat();
            chat.loadFromCursor(cursor);
            // For chats with 2, 0 and 5 unread messages the badge becomes 7.
            unread += chat.unreadCount;
            adapter.add(chat);
        }
        adapter.notifyDataSetChanged();
        // False when another activity hosts the fragment, or when it is detached and getActivity
        // returns null.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateChatBadge(unread);
        }
    }

    /**
     * Nothing to release: the adapter holds Chat copies, not the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
