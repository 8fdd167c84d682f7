/*
 * Shows a group invitation and lets the user accept or reject it. onCreate posts a
 * GroupInfoRequest and starts three cursor loaders: one for the group's row, one for up to eight
 * members, and one for the invitation chat message. onLoadFinished passes each result to
 * updateViews, which switches on the loader id to fill the name, creator and count, a row of
 * portraits, or the accept and reject panel. Accepting shows a progress dialog that a
 * GroupJoinConfirmEvent with its join flag set dismisses, with a toast if the join failed.
 */
package cn.norvevik.qianlong.ui.chat;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.GroupInfo;
import cn.norvevik.qianlong.model.GroupMember;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.event.GroupJoinConfirmEvent;
import cn.norvevik.qianlong.http.chat.GroupInfoRequest;
import cn.norvevik.qianlong.im.command.chat.GroupJoinCommand;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.widget.RoundedImageView;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.Log;
import com.activeandroid.util.SQLiteUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class InvitationDetailActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks {

    public static final String EXTRA_GROUP_ID = "group_id";
    private static final String TAG = InvitationDetailActivity.class.getSimpleName();
    public static final String EXTRA_CHAT_ID = "chat_id";
    public static final String EXTRA_CHAT_MSG_ID = "chat_msg_id";

    private static final int LOADER_GROUP_INFO = 1;
    private static final int LOADER_MEMBERS = 2;
    private static final int LOADER_CHAT_MESSAGE = 3;

    /**
     * Fixed cap shown in the member count text; MAX_DISPLAY_MEMBERS bounds both the member query
     * and the portrait row.
     */
    private static final int MEMBER_COUNT_LIMIT = 100;
    private static final int MAX_DISPLAY_MEMBERS = 8;

    long groupId;
    long chatId;
    long chatMsgId;
    String groupName;

    private TextView groupNameView;
    private TextView creatorView;
    private TextView countView;
    private LinearLayout memberLayout;
    private RelativeLayout interactionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invitation_detail);

        Intent intent = getIntent();
        // Missing extras leave -1, which is then used in the request and in every loader
        // selection.
        groupId = intent.getLongExtra(EXTRA_GROUP_ID, -1);
        chatId = intent.getLongExtra(EXTRA_CHAT_ID, -1);
        chatMsgId = intent.getLongExtra(EXTRA_CHAT_MSG_ID, -1);

        groupNameView = (TextView) findViewById(R.id.group_name);
        creatorView = (TextView) findViewById(R.id.group_creator);
        countView = (TextView) findViewById(R.id.count);
        memberLayout = (LinearLayout) findViewById(R.id.member_layout);
        interactionLayout = (RelativeLayout) findViewById(R.id.interaction);

        new GroupInfoRequest(groupId).post();

        // restartLoader drops any existing loader with the same id and starts a fresh query.
        getSupportLoaderManager().restartLoader(LOADER_GROUP_INFO, null, this);
        getSupportLoaderManager().restartLoader(LOADER_MEMBERS, null, this);
        getSupportLoaderManager().restartLoader(LOADER_CHAT_MESSAGE, null, this);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }


    /**
     * Only events with the join flag set dismiss the progress dialog that onAcceptClick shows; all
     * other events are ignored.
     */
    public void onEventMainThread(GroupJoinConfirmEvent event) {
        if (event.join) {
            dismissProgressDialog();

            if (!event.succeed) {
                showToast(R.string.error_server_error);
            }
        }
    }

    public void onGroupMembersClick(View view) {
        Intent intent = new Intent(this, GroupMemberListActivity.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        startActivity(intent);
    }

    public void onRejectClick(View view) {
        // The posted event notifies other subscribers; this activity's own handler ignores events
        // whose join flag is not set.
        EventBus.getDefault().post(new GroupJoinConfirmEvent(groupId, false, true));

        new GroupJoinCommand().rejectJoin(groupId, chatId);
    }

    public void onAcceptClick(View view) {
        showProgressDialog("");

        new GroupJoinCommand().requestJoin(groupId, chatId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        // Each loader id selects a query; the cursor from each one comes back to updateViews under
        // the same id.
        switch (id) {
            case LOADER_GROUP_INFO:
                cursorLoader = new CursorLoader(this,
                        GroupInfo.CONTENT_GROUPINFO_URI,
                        GroupInfo.GROUPINFO_PROJECTION,
                        "g_group_id=?",
                        new String[] {groupId + ""},
                        null
                );
                break;
            case LOADER_MEMBERS : {
                // MAX_DISPLAY_MEMBERS travels as a "limit" query parameter on the member URI.
                Uri uri = GroupMember.CONTENT_MEMBERS_USERS.buildUpon()
                        .appendQueryParameter("limit", MAX_DISPLAY_MEMBERS + "")
                        .build();
                cursorLoader = new CursorLoader(this,
                        uri,
                        GroupMember.PROJECTION_MEMBERS,
                        "gm_group_id=? ",
                        new String[] {groupId + ""},
                        null
                );
                break;
            }
            case LOADER_CHAT_MESSAGE : {
                // Matches the single invitation message by chat id, message id and the current
                // account's organisation id, plus fixed chat-type and object-type codes.
                cursorLoader = new CursorLoader(this,
                        ChatMsg.CONTENT_CHAT_MSGS_URI,
                        ChatMsg.CHAT_MSGS_PROJECTION,
                        "msg_chat_id=? and msg_chat_type=? and msg_msgid=? and msg_objtype=? and msg_top_org_id=?",
                        new String[] {chatId + "", "1", chatMsgId + "", "11", AccountStore.getInstance().getOrgId() + ""},
                        null
                );
            }
        }

        // Returns null for any id that no case handles.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateViews(loader, (Cursor) data);
    }

    public void updateViews(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_GROUP_INFO :
                // With no matching row the views keep their layout defaults.
                if (cursor.moveToFirst()) {
                    GroupInfo groupInfo = new GroupInfo();
                    groupInfo.fillFromCursor(cursor);

                    groupName = groupInfo.groupName;

                    groupNameView.setText(groupInfo.groupName);
                    creatorView.setText(groupInfo.creatorName);

                    countView.setText(getString(R.string.conversation_count,
                            groupInfo.memberCount, MEMBER_COUNT_LIMIT));
                }
                break;
            case LOADER_MEMBERS :
                // Existing portraits are removed first, so each reload replaces the row instead of
                // adding to it.
                memberLayout.removeAllViews();
                ArrayList<GroupMember> members = new ArrayList<GroupMember>();
                while (cursor.moveToNext()) {
                    GroupMember member = new GroupMember();
                    member.fillFromCursor(cursor);
                    members.add(member);
                }

                Log.i(TAG, "member size" + members.size());

                int portraitWidth = DensityUtils.dip2px(this, 52);
                int layoutWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dip2px(this, 48);
                Log.i(TAG, "portraite layout width : " + layoutWidth);
                // Fits as many 52dp portraits as the screen width less 48dp allows, then caps the
                // number at 8 and at the number of members loaded. Example: if 52dp is 156px and
                // 48dp is 144px on a 1080px-wide screen, 936 / 156 gives 6.
                int count = layoutWidth / portraitWidth;
                count = count > 8 ?  8 : count;
                count = count > members.size() ? members.size() : count;
                Log.i(TAG, "count : " + count);

                for (int i = 0; i < count; i++) {
                    memberLayout.addView(createMemberPortrait(members.get(i)));
                }
                break;
            case LOADER_CHAT_MESSAGE :
                List<ChatMsg> chatMsgs = SQLiteUtils.processCursor(ChatMsg.class, cursor);
                if (chatMsgs.isEmpty()) {
                    break;
                }
                ChatMsg chatMsg = chatMsgs.get(0);
                // The accept and reject panel shows only while the message's mark is 0; any other
                // value hides it.
                if (chatMsg.mark == 0) {
                    interactionLayout.setVisibility(View.VISIBLE);
                } else {
                    interactionLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Inflates with memberLayout as parent but unattached, so the layout params come from the XML
     * and the caller adds the view.
     */
    RoundedImageView createMemberPortrait(GroupMember member) {
        RoundedImageView imageView = (RoundedImageView) LayoutInflater.from(this)
                .inflate(R.layout.view_group_info_member_portrait, memberLayout, false);
        ImageLoader.getInstance().displayImage(member.portrait, imageView, GenderUtils.getPortraitOptions(member.gender));
        return imageView;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

}
