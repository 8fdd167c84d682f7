/*
 * Lists the current organization's conversations so the user can pick one as a share target. A
 * CursorLoader queries the chats for the account's org id, newest message first. bindChats turns
 * the rows into Chat objects, drops those whose srcLevel is 2, fills a fresh ChatAdapter and then
 * destroys the loader, so the list is a one-time snapshot. Tapping a row opens the activity named
 * in the launching intent's target extra, carrying all of that intent's extras plus the chat id
 * and type. onNewChatClick forwards the same extras to SelectMemberActivity. ChatAdapter draws
 * each row and may post a GroupInfoRequest for group chats that have no name.
 */
package cn.norvevik.qianlong.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import cn.norvevik.qianlong.http.chat.GroupInfoRequest;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.im.session.ChatNotificationHelper;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.util.EmoticonUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.util.TimeFormatUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择会话页面
 */
public class SelectChatActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks {

    ListView listView;

    private final static int chatLoaderId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_chat);

        listView = (ListView) findViewById(R.id.list);
        View header = LayoutInflater.from(this).inflate(R.layout.header_select_chat, listView, false);
        // The header takes list position 0 and carries no data, so getItemAtPosition returns null
        // for it; the null check in the click handler skips header taps.
        listView.addHeaderView(header);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Chat chat = (Chat) parent.getItemAtPosition(position);
                if (chat != null) {
                    // The class to open comes from the intent that started this screen, so the
                    // picker returns to whichever activity requested the share.
                    String targetActivity = getIntent().getStringExtra("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TARGET_ACTIVITY");
                    Intent intent = new Intent();
                    intent.setClassName(getPackageName(), targetActivity);
                    // With CLEAR_TOP, if the target activity is already in the task, the
                    // activities above it (this picker included) are finished instead of stacking
                    // a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Every extra of the launching intent is copied so the share payload travels
                    // along, and the chosen chat id and type are added to it.
                    intent.putExtras(getIntent().getExtras());
                    intent.putExtra("share_chat_id", chat.chatId);
                    intent.putExtra("share_chat_type", chat.chatType);
                    startActivity(intent);
                }
            }
        });
        getSupportLoaderManager().restartLoader(chatLoaderId, null, this);
    }

    public void onNewChatClick(View view) {
        Intent intent = new Intent(this, SelectMemberActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The org id is concatenated into the selection as a plain integer, and rows are sorted by
        // last message time, newest first.
        int orgId = AccountStore.getInstance().getOrgId();
        return new CursorLoader(this,
                Chat.CONTENT_CHATS_URI,
                Chat.CHATS_INFO_PROJECTION,
                "chat_top_org_id=" + orgId,
                null,
                "chat_msgtime DESC");
    }

    public void bindChats(Loader<Cursor> loader, Cursor cursor) {
        List<Chat> list = new ArrayList<>();
        // Each row is copied into a Chat object before the loader is destroyed, so the adapter
        // keeps no reference to the cursor.
        while (cursor.moveToNext()) {
            Chat chat = new Chat();
            chat.loadFromCursor(cursor);
            // Chats whose srcLevel is 2 are left out of the list and cannot be chosen as share
            // targets.
            if (chat.srcLevel != 2) {
                list.add(chat);
            }
        }
        ChatAdapter adapter = new ChatAdapter(this);
        adapter.addAll(list);
        listView.setAdapter(adapter);
        // Destroying the loader right after binding means later changes to the chats table do not
        // refresh this list, and the cursor is released by the loader manager once its rows have
        // been copied.
        getSupportLoaderManager().destroyLoader(chatLoaderId);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindChats(loader, (Cursor) data);
    }

    /**
     * Nothing here holds the cursor, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /** Also the main screen's chat list (ChatListFragment). */
    static class ChatAdapter extends BaseListAdapter<Chat> {

        public ChatAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the view holder stored in its tag, so the findViewById lookups
            // run only when a row is first inflated.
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
            Chat chat = (Chat) getItem(position);
            holder.portrait.setPortrait(chat.chatImage, GenderUtils.getChatAvatarResId(chat.chatType, chat.srcLevel, chat.srcGender));
            holder.portrait.setCredit(chat.srcCredit);
            // A group chat (type 2) with no name triggers a GroupInfoRequest while its row is
            // bound, and the default group name is written into the Chat object for display.
            if (TextUtils.isEmpty(chat.chatName) && chat.chatType == 2) {
                GroupInfoRequest request = new GroupInfoRequest(chat.chatId);
                request.post();
                chat.chatName = getContext().getString(R.string.group_chat_default_name);
            }
            holder.title.setText(chat.chatName);
            holder.time.setText(TimeFormatUtils.formatDisplayTimeWithDay(chat.time));

            // The unread badge is hidden for zero unread; recycled rows need the explicit GONE so
            // an old count does not show.
            if (chat.unreadCount > 0) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText(chat.unreadCount + "");
            } else {
                holder.badge.setVisibility(View.GONE);
            }
            bindMessage(holder.message, chat);
            return convertView;
        }

        private void bindMessage(TextView tv, Chat chat) {
            // The preview text depends on the message type. Type 1 parses the JSON payload as text
            // and renders emoticons; type 9 shows the advice text inside the bracket format
            // string; any other type shows a type label. In group chats, the text and label
            // previews are prefixed with "sender:".
            switch (chat.objtype) {
                case 1:
                    String txt = GsonUtils.fromJson(chat.data, MsgObject.Text.class).txt;
                    if (chat.chatType == 2) {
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
                    if (chat.chatType == 2) {
                        type = chat.srcName + ":" + type;
                    }
                    tv.setText(type);
                    break;
            }
        }
    }

    /**
     * Caches the row's child views so getView can rebind recycled rows without looking them up
     * again.
     */
    static class ChatViewHolder {
        PortraitView portrait;
        TextView title;
        TextView time;
        TextView message;
        TextView badge;
    }
}
