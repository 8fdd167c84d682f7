/*
 * Shows one group's details (name, creator, member count out of 100 and a row of member avatars)
 * and offers renaming, the full member list, adding members and quitting. onCreate reads the group
 * id from the intent, posts a GroupInfoRequest and restarts two cursor loaders, whose results
 * bindCursor routes by loader id. Quitting spans three methods. onDeleteAndExitClick passes
 * REQUEST_QUIT_GROUP into the o builder chain. d acts on that code by showing a loading dialog and
 * sending a GroupQuitCommand. onEventMainThread then takes the GroupQuitEvent, delivered through
 * the EventBus registration made in onCreate, and ends the flow.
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
import android.widget.TextView;

import b.a.a.a.a.k;
import b.a.a.a.a.o;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.GroupInfo;
import cn.norvevik.qianlong.model.GroupMember;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.event.GroupQuitEvent;
import cn.norvevik.qianlong.http.chat.GroupInfoRequest;
import cn.norvevik.qianlong.im.command.chat.GroupQuitCommand;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.widget.RoundedImageView;

import com.activeandroid.query.Select;
import com.activeandroid.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupInfoActivity extends LinkedBeActivity implements
    LoaderManager.LoaderCallbacks<Cursor>, k {

  public static final String EXTRA_GROUP_ID = "group_id";

  /**
   * Caps the avatars in the row; it is also sent as the limit query parameter of the members URI.
   */
  private static final int MAX_AVATAR_COUNT = 8;
  /**
   * Used only as the denominator in the member count text; it limits nothing here.
   */
  private static final int MAX_MEMBER_COUNT = 100;
  private static final int LOADER_GROUP_INFO = 1;
  private static final int LOADER_MEMBERS = 2;
  long groupId;
  private static final int REQUEST_QUIT_GROUP = 35;
  private static final String TAG = GroupInfoActivity.class.getSimpleName();

  private TextView groupNameView;

  private TextView creatorView;

  private TextView countView;

  private LinearLayout memberLayout;

  String groupName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_info);
    // Defaults to -1 when the extra is missing, and every query, request and command then uses -1.
    groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, -1);

    groupNameView = (TextView) findViewById(R.id.group_name);
    creatorView = (TextView) findViewById(R.id.group_creator);
    countView = (TextView) findViewById(R.id.count);
    memberLayout = (LinearLayout) findViewById(R.id.member_layout);
    // 查询群信息
    GroupInfoRequest request = new GroupInfoRequest(groupId);
    request.post();
    getSupportLoaderManager().restartLoader(LOADER_GROUP_INFO, null, this);
    getSupportLoaderManager().restartLoader(LOADER_MEMBERS, null, this);

    // Registration lets onEventMainThread receive GroupQuitEvent; onDestroy undoes it so that
    // events stop reaching a destroyed screen.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  };

  public void onGroupNameClick(View v) {
    Intent intent = new Intent(this, GroupNameEditActivity.class);
    intent.putExtra("group_id", groupId);
    // groupName comes from the group info loader and stays null until that loader's first result.
    intent.putExtra("group_name", groupName);
    startActivity(intent);
  }

  public void onGroupMembersClick(View v) {
    Intent intent = new Intent(this, GroupMemberListActivity.class);
    intent.putExtra("group_id", groupId);
    startActivity(intent);
  }

  public void onAddMemberClick(View v) {
    MobclickAgent.onEvent(this, "chat_detail_add_member");
    // Runs a synchronous local query on the calling thread to collect the members' user ids, which
    // the add screen receives as exist_uids.
    List<GroupMember> exists = new Select().from(GroupMember.class)
        .where("gm_group_id=?", groupId).execute();
    if (exists == null) {
      // A null result becomes an empty list, so the loop below runs zero times.
      exists = Collections.emptyList();
    }
    ArrayList<Integer> existUids = new ArrayList<Integer>();
    for (GroupMember gm : exists) {
      existUids.add(gm.userId);
    }
    Intent intent = new Intent(this, GroupMemberAddActivity.class);
    intent.putExtra("group_id", groupId);
    intent.putExtra("group_name", groupName);
    intent.putIntegerArrayListExtra("exist_uids", existUids);
    startActivity(intent);
  }

  public void onDeleteAndExitClick(View v) {
    ((o.a) o
        .a(this, getSupportFragmentManager())
        .c(R.string.exit_and_delete_tip)
        .d(R.string.confirm)
        .e(R.string.cancel)
        .a(REQUEST_QUIT_GROUP))
        .c();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    CursorLoader loader = null;
    switch (loaderId) {
    case LOADER_GROUP_INFO:
      loader = new CursorLoader(this,
          GroupInfo.CONTENT_GROUPINFO_URI,
          GroupInfo.GROUPINFO_PROJECTION,
          "g_group_id=?",
          new String[] {
            groupId + ""
          }, null);
      break;
    case LOADER_MEMBERS:
      // The limit parameter asks for no more than MAX_AVATAR_COUNT members.
      Uri uri = GroupMember.CONTENT_MEMBERS_USERS.buildUpon()
          .appendQueryParameter("limit", MAX_AVATAR_COUNT + "")
          .build();
      loader = new CursorLoader(this,
          uri,
          GroupMember.PROJECTION_MEMBERS,
          "gm_group_id=? ",
          new String[] {
            groupId + ""
          }, null);
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    bindCursor(loader, cursor);
  }

  public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
    switch (loader.getId()) {
    case LOADER_GROUP_INFO:
      // Only the first matching row is read; when there is no row, the views keep their previous
      // text.
      if (cursor.moveToFirst()) {
        GroupInfo info = new GroupInfo();
        info.fillFromCursor(cursor);
        this.groupName = info.groupName;
        groupNameView.setText(info.groupName);
        creatorView.setText(info.creatorName);
        // The string is filled with the current count and MAX_MEMBER_COUNT, for example 12 and
        // 100.
        countView.setText(getString(R.string.conversation_count, info.memberCount,
            MAX_MEMBER_COUNT));
      }
      break;
    case LOADER_MEMBERS:
      // Old avatars are cleared first, so a reload replaces the row instead of adding to it.
      memberLayout.removeAllViews();

      ArrayList<GroupMember> members = new ArrayList<GroupMember>();
      while (cursor.moveToNext()) {
        GroupMember member = new GroupMember();
        member.fillFromCursor(cursor);
        members.add(member);
      }

      Log.i(TAG, "member size" + members.size());
      // Each avatar takes 52dp of width, and 48dp of the screen width is held back from the row.
      int size = DensityUtils.dpToPx(this, 52);
      int space = DensityUtils.dpToPx(this, 48);
      int layoutWidth = getResources().getDisplayMetrics().widthPixels - space;
      Log.i(TAG, "portraite layout width : " + layoutWidth);
      // For example, on a 720px screen at density 2: size is 104, space is 96 and layoutWidth is
      // 624, so 6 avatars fit. The count is then capped at 8 and at the number of members loaded.
      int count = layoutWidth / size;
      if (count > MAX_AVATAR_COUNT) {
        count = MAX_AVATAR_COUNT;
      }
      if (count > members.size()) {
        count = members.size();
      }
      Log.i(TAG, "count : " + count);

      for (int i = 0; i < count; i++) {
        memberLayout.addView(createMemberPortrait(members.get(i)));
      }

    }
  }

  /**
   * Inflates one portrait without attaching it, so the caller adds it to memberLayout; GenderUtils
   * supplies the display options for the member's gender.
   */
  RoundedImageView createMemberPortrait(GroupMember member) {
    RoundedImageView iv = (RoundedImageView) LayoutInflater.from(this).inflate(
        R.layout.view_group_info_member_portrait, memberLayout, false);
    ImageLoader.getInstance().displayImage(member.portrait, iv,
        GenderUtils.getPortraitOptions(member.gender));
    return iv;
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {}

  // 退出群聊的响应结果
  public void onEventMainThread(GroupQuitEvent event) {
    // 关闭loading框
    dismissLoadingDialog();
    if (event.success) {
      // 直接启动至首页
      Intent intent = new Intent(this, MainActivity.class);
      // CLEAR_TOP with NEW_TASK brings back an existing MainActivity and removes the activities
      // above it; finish then closes this screen in any case.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finish();
    } else {
      showToast(R.string.operation_failure);
    }
  }

  @Override
  public void d(int requestCode) {
    if (requestCode == REQUEST_QUIT_GROUP) {
      // 发起退出群聊的命令，打loading框
      showLoadingDialog(R.string.please_wait_a_minute);
      GroupQuitCommand quit = new GroupQuitCommand();
      quit.leaveGroup(groupId);
    }
  }

  @Override
  public void e(int requestCode) {}

  @Override
  public void f(int requestCode) {}

}
