/*
 * Lets the user pick organization members from an alphabetized list and hands their ids and names
 * back to the caller. A CursorLoader query fills MemberAdapter once, which numbers rows and builds
 * first-letter sections. The current user's row is disabled, and ids passed in through
 * createIntent are then ticked. Every selection change goes through the list's item-click
 * listener, which flips the row state and keeps selectedViews (list position to header portrait)
 * and the count badge in step, so preselection, search results and taps all share one path. The
 * letter strip and header portraits only scroll the list, while the confirm button reads
 * selectedViews to build the result.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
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
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.event.GroupCreatedEvent;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.chat.ChatMemberSearchActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.widget.BadgeView;
import cn.norvevik.qianlong.widget.BaseListAdapter;
import cn.norvevik.qianlong.widget.CheckableLinearLayout;
import cn.norvevik.qianlong.widget.HitChildLinearLayout;
import cn.norvevik.qianlong.widget.LockableHorizontalScrollView;
import cn.norvevik.qianlong.widget.RoundedImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class InviteMembersActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The letter touch handler splits the strip's height into LETTERS.length (27) equal bands, one
	 * per entry, in this top-to-bottom order.
	 */
	public final String[] LETTERS = {
		"A",
		"B",
		"C",
		"D",
		"E",
		"F",
		"G",
		"H",
		"I",
		"J",
		"K",
		"L",
		"M",
		"N",
		"O",
		"P",
		"Q",
		"R",
		"S",
		"T",
		"U",
		"V",
		"W",
		"X",
		"Y",
		"Z",
		"#"
	};

	/**
	 * Request code for the member search screen, matched in onActivityResult.
	 */
	private final static int REQUEST_SELECT_MEMBERS = 1001;

	/**
	 * The click listener accepts a new pick only while fewer than MAX_MEMBERS - 1 (99) rows are
	 * selected.
	 */
	public final static int MAX_MEMBERS = 100;

	private ListView listView;
	private ImageView letterImage;
	private TextView letterText;
	private MemberAdapter adapter;

	private Button confirmButton;
	private HitChildLinearLayout selectedWrapper;
	private LockableHorizontalScrollView selectedScrollView;
	private BadgeView memberCountBadge;

	/**
	 * Maps the list position of each selected row to its portrait in the header strip. size() is
	 * the selection count, and key order (list order) sets the order of the returned ids and
	 * names.
	 */
	private SparseArray<View> selectedViews = new SparseArray<View>();
	/**
	 * Page name reported to analytics in onResume and onPause.
	 */
	private String pageName = "NewChatPage";

	private final static int LOADER_ID = 0;

	/**
	 * Holds the pre-selected ids in the launching intent and the chosen ids in the result intent.
	 */
	public static final String EXTRA_INVITE_MEMBERS = "cn.norvevik.qianlong.ui.feed.activity.InviteMembersActivity.ARG_INVITE_MEMBERS";
	public static final String EXTRA_INVITE_MEMBER_NAMES = "cn.norvevik.qianlong.ui.feed.activity.InviteMembersActivity.ARG_INVITE_MEMBER_NAMES";


	/**
	 * The ids are not applied here; preselectMembers ticks them once the first load has finished.
	 */
	public static Intent createIntent(Context context, ArrayList<Integer> invitedMembers) {
		return new Intent(context, InviteMembersActivity.class)
				.putExtra(EXTRA_INVITE_MEMBERS, invitedMembers);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_invite_members);
		setTitle(R.string.invite_members);

		confirmButton = (Button)findViewById(R.id.confirm);
		memberCountBadge = (BadgeView)findViewById(R.id.member_count);
		selectedScrollView = (LockableHorizontalScrollView)findViewById(R.id.scrollview);
		selectedWrapper = (HitChildLinearLayout)findViewById(R.id.wrapper);
		listView = (ListView)findViewById(R.id.listView);
		letterImage = (ImageView)findViewById(R.id.letter_image);
		letterText = (TextView)findViewById(R.id.letter_text);

		adapter = new MemberAdapter(this, listView);

		listView.setAdapter(adapter);

		// Starts the member query; the loader delivers the cursor to onLoadFinished, which fills
		// the adapter.
		getSupportLoaderManager().restartLoader(LOADER_ID, null, this);

		confirmButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onConfirmButtonClick(v);
					}
				});

		// 设置字母滚动监听
		letterImage.setOnTouchListener(createLetterTouchListener());

		// 已选头像点击监听
		selectedWrapper.setOnChildClickListener(new HitChildLinearLayout.OnChildClickListener() {
					
					@Override
					public void onChildClick(View view) {
						// 找到该头像对应的位置
						int idx = selectedViews.indexOfValue(view);
						// A tapped child that is not a tracked portrait returns -1 and is ignored.
						if (idx != -1) {
							int position = selectedViews.keyAt(idx);
							listView.setSelection(position);
						}
					}
				});

		// 列表项点击监听
		listView.setOnItemClickListener(createItemClickListener());

		// Registration lets onEventMainThread receive GroupCreatedEvent; onDestroy unregisters it.
		EventBus.getDefault().register(this);

		// The badge stays hidden until the first selection.
		memberCountBadge.setVisibility(View.GONE);
	}

	// 预选条目
	private void preselectMembers() {
		// This runs right after loading, when every row is unselected or disabled, so each
		// simulated click on a matching row selects it. A null view is accepted because the click
		// listener reads only the adapter item.
		ArrayList<Integer> invitedMembers = getIntent().getIntegerArrayListExtra(EXTRA_INVITE_MEMBERS);
		if (invitedMembers != null && invitedMembers.size() > 0) {
			for (int i = 0; i < adapter.getCount(); ++i) {
				MemberItem item = (MemberItem)listView.getItemAtPosition(i);
				// contains compares by Integer equality, so ids match by value.
				if (invitedMembers.contains(item.member.userId)) {
					listView.performItemClick(null, i, 0);
				}
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}


	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so no event reaches the finishing activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 搜索组织成员
		MenuItem searchItem = menu.add(R.string.search).setIcon(R.drawable.ico_chat_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
							MobclickAgent.onEvent(InviteMembersActivity.this, "chat_new_chat_search");
							// 启动搜索界面
							Intent i = new Intent(InviteMembersActivity.this, ChatMemberSearchActivity.class);
							// 设置排除用户（自己），和已选用户
							ArrayList<Integer> excludeUserIds = new ArrayList<Integer>();
							// The search screen is told to exclude the current user's id.
							excludeUserIds.add(AccountStore.getInstance().getUserId());
							i.putIntegerArrayListExtra("exist_uids", excludeUserIds);
							// The current selection is passed so the search screen starts from it;
							// its returned list replaces that selection below.
							i.putIntegerArrayListExtra("selected_uids", getSelectedUserIds());
							startActivityForResult(i, REQUEST_SELECT_MEMBERS);
							return true;
					}
				});
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_SELECT_MEMBERS:
				if (resultCode == RESULT_OK) {
					// 处理搜索结果
					ArrayList<Integer> selectedUserIds = data.getIntegerArrayListExtra("selected_uids");
					// A diff is built against the current selection: ids new in the search result
					// are added, and ids no longer in it are removed.
					ArrayList<Integer> beforeUserIds = getSelectedUserIds();
					// 添加新增用户到当前选中列表
					ArrayList<Integer> addUserIds = new ArrayList<Integer>();
					for (Integer uid : selectedUserIds) {
						if (!beforeUserIds.contains(uid)) {
							addUserIds.add(uid);
						}
					}
					// 移除从列表中选中取消的用户
					ArrayList<Integer> removeUserIds = new ArrayList<Integer>();
					for (Integer uid : beforeUserIds) {
						if (!selectedUserIds.contains(uid)) {
							removeUserIds.add(uid);
						}
					}
					// Both lists are merged because one simulated click toggles a row, selecting
					// an added id and deselecting a removed one. Example: before {5, 7}, search
					// returns {7, 9}; the merged list is {9, 5}, so only those two rows are
					// clicked. Additions still obey the selection limit.
					addUserIds.addAll(removeUserIds);
					for (int i = 0; i < adapter.getCount(); ++i) {
						MemberItem item = (MemberItem)listView.getItemAtPosition(i);
						if (addUserIds.contains(item.member.userId)) {
							listView.performItemClick(null, i, 0);
						}
					}
				}
				break;
		}
	}

	// 创建列表项点击监听
	private AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					// 根据选中状态对目标项进行反选
					MemberItem item = (MemberItem)adapterView.getItemAtPosition(position);
					if (item != null) {
						// Only unselected and selected rows toggle. A disabled row (the current
						// user) matches neither branch, so tapping it changes nothing except the
						// badge refresh below.
						if (item.state == MemberItem.STATE_UNSELECTED) {
							// With 98 selected, one more pick succeeds. At 99, the next pick shows
							// the toast and the row stays unselected.
							if (selectedViews.size() < MAX_MEMBERS - 1) {
								item.state = MemberItem.STATE_SELECTED;
								adapter.notifyDataSetChanged();
								// 将列表中对应的用户添加到头部列表
								View portraitView = createSelectedPortrait(item.member);
								addSelectedView(portraitView);
								// Keyed by list position so deselecting the same row finds and
								// removes this exact portrait.
								selectedViews.put(position, portraitView);
							} else {
								showToast(getString(R.string.conversation_count_overstep, MAX_MEMBERS));
							}
						} else if (item.state == MemberItem.STATE_SELECTED) {
							item.state = MemberItem.STATE_UNSELECTED;
							adapter.notifyDataSetChanged();					
							// 将列表中对应的用户从头部列表中移除
							removeSelectedView(selectedViews.get(position));
							selectedViews.remove(position);
						}
						// 更新已选成员数量
						if (selectedViews.size() == 0)
							memberCountBadge.setVisibility(View.GONE);
						else {
							memberCountBadge.setVisibility(View.VISIBLE);
							memberCountBadge.setText("" + selectedViews.size());
						}
					}
				}
			};
	}

	// 创建字母滚动监听
	private View.OnTouchListener createLetterTouchListener() {
		return new View.OnTouchListener() {

				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View view, MotionEvent event) {
					// Example: a 540 px strip gives 20 px per band, so a touch at y = 45 maps to
					// index 2, which is "C".
					int letterHeight = view.getHeight() / LETTERS.length;
					int i = (int)event.getY() / letterHeight;
					
					// Touches above or below the strip fall outside the array; lifting the finger
					// there still hides the letter overlay.
					if (i < 0 || i > LETTERS.length - 1) {
						if (event.getAction() == MotionEvent.ACTION_UP)
							letterText.setVisibility(View.GONE);
						return false;
					}

					switch(event.getAction()) {
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_DOWN:
							letterText.setText(LETTERS[i]);
							letterText.setVisibility(View.VISIBLE);
							// scrollToLetter does nothing for a letter that has no members.
							adapter.scrollToLetter(LETTERS[i]);
							break;
						case MotionEvent.ACTION_UP:
							letterText.setVisibility(View.GONE);
							break;
					}
					return true;
				}
			}; 
	}

	/**
	 * state holds one of the three STATE_ constants. position and sectionIndex are assigned by
	 * addMember when the row is appended.
	 */
	public static class MemberItem {
		OrgMember member;
		int state;
		int position;
		int sectionIndex;
		static int STATE_DISABLED = -1;
		static int STATE_UNSELECTED = 0;
		static int STATE_SELECTED = 1;
	}

	public static class MemberAdapter extends BaseListAdapter implements SectionIndexer {
		/**
		 * sectionPositions maps a section index to the list position of that section's first row.
		 */
		private SparseIntArray sectionPositions = new SparseIntArray();
		/**
		 * This holds lowercase first pinyin letters in order of first appearance; a letter's index
		 * here is its section index.
		 */
		private ArrayList<String> sectionLetters = new ArrayList<String>();
		private ListView listView;
		/**
		 * Both counters start at -1, so the first row and the first section both get 0.
		 */
		private int currentSection = -1;
		private int currentPosition = -1;
		
		/**
		 * Generic adds are routed through addMember so every row gets a position and a section.
		 */
		@Override
		public void add(Object object) {
			addMember((MemberItem)object);
		}
			
		public MemberAdapter(Context context, ListView listView) {
			super(context);
			this.listView = listView;
		}

		// 根据字母滚动到对应条目位置
		public void scrollToLetter(String letter) {
			// Lowercased because sectionLetters stores lowercase prefixes; the index found in
			// sectionLetters is the section key into sectionPositions.
			letter = letter.toLowerCase();
			if (sectionLetters.contains(letter)) {
				int position = sectionLetters.indexOf(letter);
				int index = sectionPositions.get(position);
				listView.setSelection(index);
			}
		}

		// 添加会员到列表中
		public void addMember(MemberItem item) {
			// This numbering assumes rows arrive sorted by pinyin, so each letter forms one
			// contiguous run. Example: "an", "bo", "bu" get positions 0, 1, 2 and sections 0, 1,
			// 1, with sectionPositions {0: 0, 1: 1}. An empty or null pinyin throws here.
			String prefix = item.member.pinyin.substring(0, 1).toLowerCase();
			if (!sectionLetters.contains(prefix)) {
				sectionLetters.add(prefix);
				item.position = ++currentPosition;
				item.sectionIndex = ++currentSection; 
				sectionPositions.put(currentSection, currentPosition);
			} else {
				item.position = ++currentPosition;
				item.sectionIndex = currentSection;
			}
			super.add(item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			View itemView;
			ViewHolder holder;

			// A row view is inflated only when no recycled view is offered; otherwise its
			// ViewHolder is reused, so every field below must be reset for each position.
			if (convertView == null) {
				itemView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_select_org_member_item, parent, false);
				
				holder = new ViewHolder();
				holder.checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
				holder.portrait = (PortraitView)itemView.findViewById(R.id.portrait);
				holder.nameView = (TextView)itemView.findViewById(R.id.name);
				holder.honorView = (TextView)itemView.findViewById(R.id.honor);
				holder.companyView = (TextView)itemView.findViewById(R.id.company);
				
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				itemView = convertView;
			}
			
			// 获取列表项数据模型
			MemberItem item = (MemberItem)getItem(position);
			OrgMember member = item.member;

			// 用户头像
			holder.portrait.setPortrait(member.portrait, GenderUtils.getPortraitOptions(member.gender));
			// 信用度
			holder.portrait.setCredit(member.credit);
			holder.nameView.setText(member.realname);
			holder.honorView.setText(member.companyTitle);
			holder.companyView.setText(member.companyName);	

			// 根据成员状态设置可用和选中
			CheckableLinearLayout linearLayout = (CheckableLinearLayout)itemView;
			// A disabled row is shown unchecked.
			if (item.state == MemberItem.STATE_UNSELECTED) {
				// The checked state comes from item.state alone, so a recycled view never keeps
				// the previous row's tick.
				linearLayout.setEnabled(true);
				linearLayout.setChecked(false);
			} else if (item.state == MemberItem.STATE_SELECTED) {
				linearLayout.setEnabled(true);
				linearLayout.setChecked(true);
			} else {
				linearLayout.setEnabled(false);
				linearLayout.setChecked(false);
			}
			
			return itemView;
		}
		
		@Override
		public Object[] getSections() {
			// Section titles are the lowercase letters collected by addMember.
			return sectionLetters.toArray(new String[sectionLetters.size()]);
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// SparseIntArray returns 0 for a section index that was never stored.
			return sectionPositions.get(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int positionIndex) {
			MemberItem item = (MemberItem)getItem(positionIndex);
			return item.sectionIndex;
		}

		static class ViewHolder {
			CheckBox checkBox;
			PortraitView portrait;
			TextView nameView;
			TextView honorView;
			TextView companyView;

		}
	}

	// 已选择的小头像布局
	void addSelectedView(View view) {
		// Inserting at index 1 keeps the layout's first child in front, so the newest pick sits
		// right after it. Scrolling back to x = 0 brings that pick into view.
		selectedWrapper.addView(view, 1);
		selectedScrollView.smoothScrollTo(0, 0);
	}

	void removeSelectedView(View view) {
		selectedWrapper.removeView(view);
	}

	RoundedImageView createSelectedPortrait(OrgMember member) {
		RoundedImageView portraitView = (RoundedImageView)LayoutInflater.from(this).inflate(R.layout.view_selected_portrait, selectedWrapper, false);
		// The image loads through ImageLoader, using display options chosen by gender.
		ImageLoader.getInstance().displayImage(member.portrait, portraitView, GenderUtils.getPortraitOptions(member.gender));
		return portraitView;
	}

	// 群创建结果事件
	public void onEventMainThread(GroupCreatedEvent evt) {
		// EventBus calls this on the main thread. Success closes the screen; failure keeps it open
		// with a toast.
		dismissProgressDialog();
		if (evt.success)
			finish();
		else {
			showToast(R.string.create_conversation_fail);
		}
	}

	// 确定按钮点击事件
	public void onConfirmButtonClick(View view) {
		MobclickAgent.onEvent(this, "chat_new_chat");

		// Both lists follow list order. Members with an empty name are skipped in the names list,
		// so the two lists can differ in length.
		ArrayList<Integer> userIds = getSelectedUserIds();
		ArrayList<String> realnames = getSelectedRealnames();
		// 返回选中的用户ID和姓名
		Intent i = new Intent();
		i.putIntegerArrayListExtra(EXTRA_INVITE_MEMBERS, userIds);
		i.putStringArrayListExtra(EXTRA_INVITE_MEMBER_NAMES, realnames);
		setResult(RESULT_OK, i);
		finish();
	}

	private ArrayList<Integer> getSelectedUserIds() {
		ArrayList<Integer> userIds = new ArrayList<Integer>();
		int size = selectedViews.size();
		for (int i = 0; i < size; ++i) {
			// keyAt walks keys in ascending order, so ids come out in list (pinyin) order, not in
			// the order they were picked.
			int idx = selectedViews.keyAt(i);
			MemberItem item = (MemberItem)listView.getItemAtPosition(idx);
			if (item.member != null && item.member.userId != null)
				userIds.add(item.member.userId);
		}
		return userIds;
	}

	private ArrayList<String> getSelectedRealnames() {
		ArrayList<String> realnames = new ArrayList<String>();
		int size = selectedViews.size();
		for (int i = 0; i < size; ++i) {
			int idx = selectedViews.keyAt(i);
			MemberItem item = (MemberItem)listView.getItemAtPosition(idx);
			if (item.member != null && !TextUtils.isEmpty(item.member.realname))
				realnames.add(item.member.realname);
		}
		return realnames;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects members of the account's top organization with state "2", sorted by lowercase
		// pinyin. MemberAdapter.addMember relies on this order to build contiguous letter
		// sections.
		return new CursorLoader(this,
								OrgMember.CONTENT_ORG_MEMBERS_URI, 
								OrgMember.ORG_MEMBERS_PROJECTION, 
								"orgmembers.om_top_org_id=? and orgmembers.om_state=?",
								new String[]{AccountStore.getInstance().getOrgId() + "", "2"}, 
								"LOWER(om_pinyin) ASC");
	}

	public void loadMembers(Loader<Cursor> loader, Cursor cursor) {
		adapter.setNotifyOnChange(false);
		// The list is rebuilt from scratch, with change notification off while rows are appended;
		// a single notifyDataSetChanged follows.
		adapter.clear();
		int selfUserId = AccountStore.getInstance().getUserId();
		while (cursor.moveToNext()) {
			OrgMember member = new OrgMember();
			member.loadFromCursor(cursor);
			MemberItem item = new MemberItem();
			item.member = member;
			Log.i(TAG, member.toString());
			try {
				// The current user's row is disabled so it can't be picked.
				if (member.userId == selfUserId) {
					item.state = MemberItem.STATE_DISABLED;
				} else {
					item.state = MemberItem.STATE_UNSELECTED;
				}
				adapter.addMember(item);
			} catch (Exception e) {
				Log.i(TAG, member.toString());
			}
		}
		adapter.notifyDataSetChanged();
		// Destroying the loader stops further onLoadFinished calls, so later data changes don't
		// rebuild the list and drop the selection. Preselection then runs on the finished list.
		getSupportLoaderManager().destroyLoader(LOADER_ID);
		// 预选成员 
		preselectMembers();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		loadMembers(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
}
