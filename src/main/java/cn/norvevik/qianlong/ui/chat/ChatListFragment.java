package cn.norvevik.qianlong.ui.chat;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.ChatDeleteEvent;
import cn.norvevik.qianlong.http.chat.GroupInfoRequest;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.im.session.ChatNotificationHelper;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.GroupInfo;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.util.EmoticonUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.util.TimeFormatUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.activeandroid.content.ContentProvider;

import de.greenrobot.event.EventBus;

/**
 * Chat tab: the conversations of the current org, newest first, with the same rows as
 * SelectChatActivity. The loader stays open, so new messages, reads and deletes reload the list,
 * and every load sets the tab badge to the sum of unread messages. A tap opens the conversation;
 * a long press offers deleting it (ChatDeleteEvent).
 */
public class ChatListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, b.a.a.a.a.f {

    private static final int LOADER_CHATS = 0;

    ListView listView;
    ChatAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        adapter = new ChatAdapter(getActivity());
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
            getLoaderManager().restartLoader(LOADER_CHATS, null, ChatListFragment.this);
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_CHATS, null, this);
        getActivity().getContentResolver().registerContentObserver(ContentProvider.createUri(GroupInfo.class, null), true, groupInfoObserver);
    }

    @Override
    public void onDestroyView() {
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
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        Chat chat = adapter.getItem(position);
        EventBus.getDefault().post(new ChatDeleteEvent(chat.chatId, chat.chatType));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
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
        adapter.setNotifyOnChange(false);
        adapter.clear();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Chat chat = new Chat();
            chat.loadFromCursor(cursor);
            unread += chat.unreadCount;
            adapter.add(chat);
        }
        adapter.notifyDataSetChanged();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateChatBadge(unread);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    class ChatAdapter extends BaseListAdapter<Chat> {

        public ChatAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_wechat_item, parent, false);
                holder = new ChatViewHolder();
                holder.portrait = convertView.findViewById(R.id.portrait);
                holder.title = convertView.findViewById(R.id.title);
                holder.time = convertView.findViewById(R.id.time);
                holder.message = convertView.findViewById(R.id.message);
                holder.badge = convertView.findViewById(R.id.badge);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }
            Chat chat = getItem(position);
            holder.portrait.setPortrait(chat.chatImage, GenderUtils.getChatAvatarResId(chat.chatType, chat.srcLevel, chat.srcGender));
            holder.portrait.setCredit(chat.srcCredit);
            // A nameless group fetches its info (the reload then brings the name) and shows the
            // default name meanwhile.
            if (TextUtils.isEmpty(chat.chatName) && chat.chatType == Chat.TYPE_GROUP) {
                new GroupInfoRequest(chat.chatId).post();
                chat.chatName = getContext().getString(R.string.group_chat_default_name);
            }
            holder.title.setText(chat.chatName);
            holder.time.setText(TimeFormatUtils.formatDisplayTimeWithDay(chat.time));
            if (chat.unreadCount > 0) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText(chat.unreadCount + "");
            } else {
                holder.badge.setVisibility(View.GONE);
            }
            bindMessage(holder.message, chat);
            return convertView;
        }

        /** As SelectChatActivity: text with emoticons, advice in brackets, else a type label. */
        private void bindMessage(TextView tv, Chat chat) {
            switch (chat.objtype) {
                case 1:
                    String txt = GsonUtils.fromJson(chat.data, MsgObject.Text.class).txt;
                    if (chat.chatType == Chat.TYPE_GROUP) {
                        txt = chat.srcName + ":" + txt;
                    }
                    tv.setText(EmoticonUtils.buildEmoticonText(getContext(), txt));
                    break;
                case 9:
                    MsgObject.Advice advice = GsonUtils.fromJson(chat.data, MsgObject.Advice.class);
                    tv.setText(getContext().getString(R.string.symbol_bracket, advice.txt));
                    break;
                default:
                    String type = ChatNotificationHelper.getMessageTypeLabel(getContext(), chat.objtype);
                    if (chat.chatType == Chat.TYPE_GROUP) {
                        type = chat.srcName + ":" + type;
                    }
                    tv.setText(type);
                    break;
            }
        }
    }

    static class ChatViewHolder {
        PortraitView portrait;
        TextView title;
        TextView time;
        TextView message;
        TextView badge;
    }
}
