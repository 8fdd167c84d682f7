/*
 * Lists the members of the group whose id comes in the intent, using a CursorLoader over the
 * group-member table. Each delivered cursor rebuilds the adapter from scratch. Tapping a row opens
 * that member's card. A chat button on the row opens a conversation with that member, using type
 * 1. The button shows only for members with state 2 who are not the current user.
 */
package cn.norvevik.qianlong.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.GroupMember;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;

public class GroupMemberListActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String EXTRA_GROUP_ID = "group_id";
	long groupId;
	ListView listView;
	MemberListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member_list);

		// A missing extra gives -1, and the query then matches rows whose gm_group_id is "-1".
		groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, -1);

		listView = (ListView) findViewById(R.id.list);
		adapter = new MemberListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupMember member = (GroupMember) parent.getItemAtPosition(position);
				CardActivity.start(GroupMemberListActivity.this, member.userId);
			}
		});
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No sort order is given, so members appear in the order the provider returns them.
		return new CursorLoader(this, GroupMember.CONTENT_MEMBERS_USERS, GroupMember.PROJECTION_MEMBERS,
				"gm_group_id=?",
				new String[] { groupId + "" }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		loadMembers(loader, cursor);

	}

	/**
	 * Clears before refilling, so if the loader delivers again the list is replaced rather than
	 * added to.
	 */
	public void loadMembers(Loader<Cursor> loader, Cursor cursor) {
		adapter.setNotifyOnChange(false);
		adapter.clear();
		while (cursor.moveToNext()) {
			GroupMember member = new GroupMember();
			member.fillFromCursor(cursor);
			adapter.add(member);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	public static class MemberListAdapter extends BaseListAdapter<GroupMember> {

		private LayoutInflater inflater;

		public MemberListAdapter(Context context) {
			super(context);

			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			MemberListViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.adapter_group_member_item, parent, false);
				holder = new MemberListViewHolder();
				holder.portrait = (PortraitView) view.findViewById(R.id.portrait);
				holder.nameView = (TextView) view.findViewById(R.id.name);
				holder.titleView = (TextView) view.findViewById(R.id.title);
				holder.companyView = (TextView) view.findViewById(R.id.company);
				holder.chatButton = (Button) view.findViewById(R.id.chat);
				view.setTag(holder);
			} else {
				holder = (MemberListViewHolder) view.getTag();
			}

			final GroupMember member = getItem(position);

			holder.portrait.setPortrait(member.portrait, GenderUtils.getPortraitOptions(member.gender));
			holder.portrait.setCredit(member.credit);
			holder.nameView.setText(member.realname);
			holder.titleView.setText(member.companyTitle);
			holder.companyView.setText(member.companyName);
			// Set on every bind because row views are recycled, so the button always opens the
			// member of the row now shown.
			holder.chatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConversationActivity.start((Activity) getContext(), member.userId, 1);
				}
			});
			// Visibility is set in both cases so a recycled row never keeps the previous member's
			// setting.
			boolean showChat = false;
			if (member.state == 2) {
				showChat = true;
			}
			// 自己不显示聊天按钮
			if (member.userId == AccountStore.getInstance().getUserId()) {
				showChat = false;
			}
			if (showChat) {
				holder.chatButton.setVisibility(View.VISIBLE);
			} else {
				holder.chatButton.setVisibility(View.GONE);
			}
			return view;
		}

		static class MemberListViewHolder {
			PortraitView portrait;
			TextView nameView;
			TextView titleView;
			TextView companyView;
			Button chatButton;

		}
	}
}
