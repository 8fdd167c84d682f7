/*
 * Lets the user pick members of their own organization, either to add them to an existing group or
 * to start a new group with them. Members are loaded once through a CursorLoader in pinyin order
 * and wrapped in MemberItems. Anyone already in the group gets STATE_NONE and is shown disabled.
 * MemberAdapter records where each initial letter starts, which the letter sidebar uses for jumps.
 * Each tap toggles an item, adds or removes a portrait in the top strip and updates selectedViews;
 * a result from the search screen is replayed as taps. Confirm turns selectedViews into user ids
 * and sends an add or create command, and the EventBus result opens the group conversation.
 */
package cn.norvevik.qianlong.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.GroupCreatedEvent;
import cn.norvevik.qianlong.event.GroupMemberAddedEvent;
import cn.norvevik.qianlong.im.command.chat.GroupCreateCommand;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.widget.BadgeView;
import cn.norvevik.qianlong.widget.BaseListAdapter;
import cn.norvevik.qianlong.widget.CheckableLinearLayout;
import cn.norvevik.qianlong.widget.HitChildLinearLayout;
import cn.norvevik.qianlong.widget.LockableHorizontalScrollView;
import cn.norvevik.qianlong.widget.RoundedImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 群聊成员添加界面
 * */
public class GroupMemberAddActivity extends LinkedBeActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private Button confirmButton;
	private BadgeView memberCountBadge;
	private LockableHorizontalScrollView scrollView;
	private HitChildLinearLayout wrapper;
	private ListView listView;
	private ImageView letterImage;
	private TextView letterText;
	private MemberAdapter adapter;

	/**
	 * Sidebar index: the touch height is split into equal strips, one per entry, with "#" as the
	 * last of the 27.
	 */
	private final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z", "#" };
	public static final String EXTRA_GROUP_ID = "group_id";
	public static final String EXTRA_GROUP_NAME = "group_name";
	public static final String EXTRA_EXIST_UIDS = "exist_uids";
	public static final String EXTRA_INCLUDE_EXIST = "include_exist";
	private static final int LOADER_ID = 0;
	private static final int MAX_MEMBER_COUNT = 100;
	private static final int REQUEST_SEARCH = 1001;

	/**
	 * group id
	 */
	private long groupId;
	/**
	 * group name
	 */
	private String groupName;
	/**
	 * exist uid list
	 */
	private ArrayList<Integer> existUids;
	/**
	 * include exist uid
	 */
	private boolean includeExist;

	/**
	 * Maps a list position to the portrait view shown for it in the top strip, so its size is the
	 * number of picks. The list is built only once, so these position keys keep pointing at the
	 * same members.
	 */
	private SparseArray<View> selectedViews = new SparseArray<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member_add);

		Intent intent = getIntent();
		// -1 means there is no group yet, and confirming then creates a new group instead of
		// adding members.
		groupId = intent.getLongExtra(EXTRA_GROUP_ID, -1);
		groupName = intent.getStringExtra(EXTRA_GROUP_NAME);
		existUids = intent.getIntegerArrayListExtra(EXTRA_EXIST_UIDS);
		includeExist = intent.getBooleanExtra(EXTRA_INCLUDE_EXIST, false);

		confirmButton = (Button) findViewById(R.id.confirm);
		memberCountBadge = (BadgeView) findViewById(R.id.member_count);
		scrollView = (LockableHorizontalScrollView) findViewById(R.id.scrollview);
		wrapper = (HitChildLinearLayout) findViewById(R.id.wrapper);
		listView = (ListView) findViewById(R.id.listView);
		letterImage = (ImageView) findViewById(R.id.letter_image);
		letterText = (TextView) findViewById(R.id.letter_text);
		adapter = new MemberAdapter(this, listView);
		listView.setAdapter(adapter);
		// Uses id 0, which is the same value as LOADER_ID, the loader that loadMembers destroys.
		getSupportLoaderManager().restartLoader(0, null, this);

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirmButtonClick(v);
			}
		});

		letterImage.setOnTouchListener(createTouchListener());

		wrapper.setOnChildClickListener(new HitChildLinearLayout.OnChildClickListener() {
			@Override
			public void onChildClick(View view) {
				// Tapping a portrait in the strip finds its list position by matching the view
				// itself and jumps the list there; children that are not selected portraits give
				// -1 and are ignored.
				int index = selectedViews.indexOfValue(view);
				if (index != -1) {
					int position = selectedViews.keyAt(index);
					listView.setSelection(position);

				}
			}
		});
		listView.setOnItemClickListener(createItemClickListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.search).setIcon(R.drawable.ico_chat_search)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(GroupMemberAddActivity.this,
								ChatMemberSearchActivity.class);

						intent.putIntegerArrayListExtra(EXTRA_EXIST_UIDS, existUids);
						// The search screen receives the current picks and returns its complete
						// selection under the same key.
						intent.putIntegerArrayListExtra("selected_uids",
								getSelectedUids());

						startActivityForResult(intent, REQUEST_SEARCH);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK) {
			// Works out the difference between the returned picks and the current ones. For
			// example, current {3,5} and returned {5,8} give changed [8,3], so 8 gets checked and
			// 3 gets unchecked.
			ArrayList<Integer> uids = data.getIntegerArrayListExtra("selected_uids");
			ArrayList<Integer> selected = getSelectedUids();
			ArrayList<Integer> changed = new ArrayList<Integer>();
			// 选中的联系人
			for (Integer uid : uids) {
				if (!selected.contains(uid)) {
					changed.add(uid);
				}
			}
			// 取消选中的联系人
			ArrayList<Integer> deselected = new ArrayList<Integer>();
			for (Integer uid : selected) {
				if (!uids.contains(uid)) {
					deselected.add(uid);
				}
			}

			// 选中取消选中的所有联系人
			changed.addAll(deselected);
			for (int index = 0; index < adapter.getCount(); index++) {
				Object object = listView.getItemAtPosition(index);
				MemberItem item = (MemberItem) object;
				if (changed.contains(item.member.userId)) {
					// Replays a tap through the normal click listener so the strip, badge and
					// member cap stay in step; already-existing members ignore the tap.
					listView.performItemClick(null, index, 0);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		// Registered only between onStart and onStop, so a group result event is only handled
		// while the activity is visible.
		EventBus.getDefault().register(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * Listview item click listener
	 */
	private AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MemberItem item = (MemberItem) parent
						.getItemAtPosition(position);
				if (item != null) {
					// STATE_NONE items (existing members) match neither branch, so only the badge
					// gets refreshed for them.
					if (item.selectState == MemberItem.STATE_UNCHECKED) {
						// 不能超过群人数的上限
						if (selectedViews.size() < MAX_MEMBER_COUNT - existUids.size()) {
							// 未被选中的项可被选中
							item.selectState = MemberItem.STATE_CHECKED;
							adapter.notifyDataSetChanged();
							// 在顶部显示选中的联系人的头像
							RoundedImageView imageView = createSelectedPortrait(item.member);
							addSelectedView(imageView);
							// 缓存此view
							selectedViews.put(position, imageView);
						} else {
							// Reached when picks plus existing members would pass 100. With 95
							// existing, a fifth pick succeeds (4 < 5) but a sixth is refused (5 <
							// 5 fails).
							showMessage(getString(
									R.string.conversation_count_overstep,
									MAX_MEMBER_COUNT));
						}
					} else if (item.selectState == MemberItem.STATE_CHECKED) {
						// 已选中的项可取消选中
						item.selectState = MemberItem.STATE_UNCHECKED;
						adapter.notifyDataSetChanged();
						// 移除选中联系人头像view
						removeSelectedView(selectedViews.get(position));
						// 移除缓存view
						selectedViews.remove(position);
					}
					// 更新群成员数量标识
					memberCountBadge.setText("" + selectedViews.size());
				}
			}
		};
	}

	private View.OnTouchListener createTouchListener() {
		return new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Integer strip height. A 540px view gives 20px per letter, so y = 65 maps to
				// index 3, which is "D"; touches past the last strip fall outside the range check.
				int letterHeight = v.getHeight() / LETTERS.length;
				int sectionIndex = (int) event.getY() / letterHeight;

				// Hides the bubble on lift even when the finger ends outside the letter range,
				// which the switch's UP case would miss.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					letterText.setVisibility(View.GONE);
				}
				if (sectionIndex >= 0 && sectionIndex <= LETTERS.length - 1) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						letterText.setText(LETTERS[sectionIndex]);
						letterText.setVisibility(View.VISIBLE);
						// 滚动到对应字母的位置
						adapter.scrollToLetter(LETTERS[sectionIndex]);
						break;
					case MotionEvent.ACTION_UP:
						letterText.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}

				// Consumed, so the move and up events of the gesture reach this listener too.
				return true;
			}
		};
	}

	/**
	 * 添加一个已选联系人的头像view
	 */
	void addSelectedView(View view) {
		// Inserts after the strip's first child so the newest pick comes first, then scrolls left
		// to show it.
		wrapper.addView(view, 1);
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * 移除已选联系人的头像view
	 */
	void removeSelectedView(View view) {
		wrapper.removeView(view);
	}

	RoundedImageView createSelectedPortrait(OrgMember member) {
		// Inflated with the wrapper's layout params but not attached; addSelectedView does the
		// attaching.
		RoundedImageView imageView = (RoundedImageView) LayoutInflater.from(
				this).inflate(R.layout.view_selected_portrait, wrapper, false);
		ImageLoader.getInstance().displayImage(member.portrait, imageView,
				GenderUtils.getPortraitOptions(member.gender));
		return imageView;
	}

	public void onEventMainThread(GroupMemberAddedEvent event) {
		// Closes the dialog opened in onConfirmButtonClick on both success and failure.
		dismissLoadingDialog();
		if (event.success) {
			// 进入群聊天界面
			ConversationActivity.start(this, groupId, 2);
		} else {
			// 操作失败
			showToast(R.string.operation_failure);
		}
	}

	/**
	 * Result of createGroup; the new group's id arrives in the event, because groupId is still -1
	 * here.
	 */
	public void onEventMainThread(GroupCreatedEvent event) {
		dismissLoadingDialog();
		if (event.success) {
			// 进入群聊天界面
			ConversationActivity.start(this, event.gid, 2);
		} else {
			// 操作失败
			showToast(R.string.operation_failure);
		}
	}

	public void onConfirmButtonClick(View view) {
		// 获取已选联系人，组成待添加成员列表
		ArrayList<Integer> uids = getSelectedUids();
		if (includeExist) {
			// Takes the current user out of the existing list by value (Integer.valueOf picks
			// remove(Object) over remove(int index)) before adding the rest of existUids to the
			// request. This changes existUids itself.
			existUids.remove(Integer.valueOf(AccountStore.getInstance().getUserId()));
			uids.addAll(existUids);
		}
		// With no picks and nothing added from existUids, nothing is sent and no dialog is shown.
		if (uids.size() > 0) {
			// 提交添加群成员命令
			showLoadingDialog(R.string.please_wait_a_minute);
			if (groupId != -1) {
				// 提交群成员添加请求
				new GroupCreateCommand().addMembers(uids, groupId, groupName);
			} else {
				// 提交创建群请求
				new GroupCreateCommand().createGroup(uids);
			}

		}
	}

	/**
	 * Turns position keys back into user ids through the list. The order follows ascending list
	 * position, not the order of the taps.
	 */
	private ArrayList<Integer> getSelectedUids() {
		ArrayList<Integer> uids = new ArrayList<Integer>();
		int size = selectedViews.size();
		for (int i = 0; i < size; i++) {
			int position = selectedViews.keyAt(i);
			MemberItem item = (MemberItem) listView
					.getItemAtPosition(position);
			uids.add(item.member.userId);
		}
		return uids;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Current organization's members with state "2", sorted by lowercase pinyin.
		// MemberAdapter's sections depend on this sort.
		return new CursorLoader(
				this,
				OrgMember.CONTENT_ORG_MEMBERS_URI,
				OrgMember.ORG_MEMBERS_PROJECTION,
				"orgmembers.om_top_org_id=? and orgmembers.om_state=?",
				new String[] { AccountStore.getInstance().getOrgId() + "", "2" },
				"LOWER(om_pinyin) ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		loadMembers(loader, cursor);
	}

	public void loadMembers(Loader<Cursor> loader, Cursor cursor) {
		adapter.setNotifyOnChange(false);
		adapter.clear();
		while (cursor.moveToNext()) {
			OrgMember member = new OrgMember();
			member.fillFromCursor(cursor);
			MemberItem item = new MemberItem();
			item.member = member;
			// Members already in the group can't be toggled and are shown disabled.
			if (existUids.contains(member.userId)) {
				item.selectState = MemberItem.STATE_NONE;
			} else {
				item.selectState = MemberItem.STATE_UNCHECKED;
			}
			adapter.addMember(item);
		}
		adapter.notifyDataSetChanged();
		// Dropping the loader after its first result stops later data changes from rebuilding the
		// list, which would break the position keys in selectedViews.
		getSupportLoaderManager().destroyLoader(LOADER_ID);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Builds the section index as items are appended, assuming they arrive grouped by initial
	 * letter.
	 */
	public static class MemberAdapter extends BaseListAdapter implements SectionIndexer {

		private ListView listView;
		private SparseIntArray sectionPositions = new SparseIntArray();
		private ArrayList<String> sectionTitles = new ArrayList<String>();

		private int sectionIndex = -1;
		private int lastPosition = -1;

		public MemberAdapter(Context context, ListView listView) {
			super(context);
			this.listView = listView;
		}

		@Override
		public void add(Object object) {
			addMember((GroupMemberAddActivity.MemberItem) object);
		}

		/**
		 * Letters with no members are ignored and the list stays where it is.
		 */
		public void scrollToLetter(String letter) {
			String key = letter.toLowerCase();
			if (sectionTitles.contains(key)) {
				int sectionIndex = sectionTitles.indexOf(key);
				int position = sectionPositions.get(sectionIndex);
				listView.setSelection(position);
			}
		}

		public void addMember(MemberItem item) {
			// Pinyin must not be empty, because substring(0, 1) throws on an empty string. For
			// "an","bo","bai","chen", the sections are a→0, b→1 and c→3, and the items get section
			// indexes 0,1,1,2.
			String key = item.member.pinyin.substring(0, 1).toLowerCase();
			if (!sectionTitles.contains(key)) {
				sectionTitles.add(key);
				item.position = ++lastPosition;
				item.sectionIndex = ++sectionIndex;

				sectionPositions.put(sectionIndex, lastPosition);
			} else {
				item.position = ++lastPosition;
				item.sectionIndex = sectionIndex;
			}
			super.add(item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			MemberViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.adapter_select_org_member_item, parent, false);
				holder = new MemberViewHolder();
				holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				holder.portrait = (PortraitView) view
						.findViewById(R.id.portrait);
				holder.nameView = (TextView) view.findViewById(R.id.name);
				holder.honorView = (TextView) view.findViewById(R.id.honor);
				holder.companyView = (TextView) view.findViewById(R.id.company);
				view.setTag(holder);
			} else {
				holder = (MemberViewHolder) view.getTag();
			}

			MemberItem item = (MemberItem) getItem(position);
			OrgMember member = item.member;
			holder.portrait.setPortrait(member.portrait,
					GenderUtils.getPortraitOptions(member.gender));
			holder.portrait.setCredit(member.credit);
			holder.nameView.setText(member.realname);
			holder.honorView.setText(member.companyTitle);
			holder.companyView.setText(member.companyName);
			// The row layout's root must be a CheckableLinearLayout for this cast to work.
			CheckableLinearLayout checkableLinearLayout = (CheckableLinearLayout) view;

			if (item.selectState == MemberItem.STATE_UNCHECKED) {
				checkableLinearLayout.setEnabled(true);
				checkableLinearLayout.setChecked(false);
			} else if (item.selectState == MemberItem.STATE_CHECKED) {
				checkableLinearLayout.setEnabled(true);
				checkableLinearLayout.setChecked(true);
			} else {
				checkableLinearLayout.setEnabled(false);
				checkableLinearLayout.setChecked(false);
			}

			return view;
		}

		@Override
		public Object[] getSections() {
			return sectionTitles.toArray(new String[sectionTitles.size()]);
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// An unknown section index gives 0, the default value of SparseIntArray.
			return sectionPositions.get(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			MemberItem item = (MemberItem) getItem(position);
			return item.sectionIndex;
		}

		static class MemberViewHolder {
			CheckBox checkBox;
			PortraitView portrait;
			TextView nameView;
			TextView honorView;
			TextView companyView;
		}
	}

	/**
	 * selectState is one of STATE_NONE (already a member), STATE_UNCHECKED or STATE_CHECKED;
	 * sectionIndex is filled in by MemberAdapter.addMember.
	 */
	public static class MemberItem {
		static int STATE_NONE = -1;
		static int STATE_CHECKED = 1;
		static int STATE_UNCHECKED = 0;

		OrgMember member;
		int position;
		int selectState;
		int sectionIndex;
	}
}
