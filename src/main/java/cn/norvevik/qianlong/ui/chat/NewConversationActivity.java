/*
 * Lets the signed-in user pick colleagues from their top organization and start a chat with them:
 * one pick opens a one-to-one conversation, two or more send a group-create command. A one-shot
 * CursorLoader fills MemberAdapter, which builds first-letter sections from pinyin order for the
 * letter strip and SectionIndexer. The selection lives in two places that must stay in step: each
 * ConversationMember's state, and selectedViews, which maps a list position to the portrait shown
 * in the horizontal strip. Every selection change, whether from a tap or from the search screen's
 * result, goes through the item click listener. Group creation finishes asynchronously through a
 * GroupCreatedEvent delivered by EventBus.
 */
package cn.norvevik.qianlong.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.GroupCreatedEvent;
import cn.norvevik.qianlong.im.command.chat.GroupCreateCommand;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.model.Organization;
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
import com.activeandroid.query.Select;
import com.activeandroid.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NewConversationActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final int MAX_SELECT_COUNT = 100;
	private static final int LOADER_ID = 0;
	private static final int REQUEST_SELECT_MEMBERS = 1001;

	private LinearLayout selectOrgLayout;
	private Button confirmButton;
	private BadgeView memberCountBadge;
	private LockableHorizontalScrollView scrollView;
	private HitChildLinearLayout wrapper;
	private ListView listView;
	private ImageView letterImage;
	private TextView letterText;

	private MemberAdapter adapter;

	// @formatter:off
	public final String[] letters = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z", "#" };// 26个字母
	// @formatter:on

	private SparseArray<View> selectedViews = new SparseArray<View>();

	/** 友盟统计页面名称 */
	private String pageName = "NewChatPage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_conversation);

		selectOrgLayout = (LinearLayout) findViewById(R.id.select_org_layout);

		// 显示选择分组面板
		List<Organization> orgs = new Select()
				.from(Organization.class)
				.where("o_parent_id=?",
						Integer.valueOf(AccountStore.getInstance().getOrgId())).execute();
		if (orgs != null && orgs.size() > 0)
			selectOrgLayout.setVisibility(View.VISIBLE);

		confirmButton = (Button) findViewById(R.id.confirm);
		memberCountBadge = (BadgeView) findViewById(R.id.member_count);
		scrollView = (LockableHorizontalScrollView) findViewById(R.id.scrollview);
		wrapper = (HitChildLinearLayout) findViewById(R.id.wrapper);
		listView = (ListView) findViewById(R.id.listView);
		letterImage = (ImageView) findViewById(R.id.letter_image);
		letterText = (TextView) findViewById(R.id.letter_text);

		adapter = new MemberAdapter(this, listView);
		listView.setAdapter(adapter);

		// The loader is destroyed again in loadMembers after its first result, so the member list
		// is a one-time snapshot.
		getSupportLoaderManager().restartLoader(LOADER_ID, null, this);

		selectOrgLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(NewConversationActivity.this,
						"chat_new_chat_create_org");
				Intent intent = new Intent(NewConversationActivity.this,
						SelectOrgActivity.class);
				// This activity's own launch extras are forwarded unchanged to SelectOrgActivity.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					intent.putExtras(extras);
				}
				startActivity(intent);
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirmButtonClick(v);
			}
		});
		letterImage.setOnTouchListener(createLetterTouchListener());

		wrapper.setOnChildClickListener(new HitChildLinearLayout.OnChildClickListener() {
			@Override
			public void onChildClick(View child) {
				// Looks up which list position owns the tapped portrait and scrolls the list to
				// that row; a child not in selectedViews gives -1 and is ignored.
				int idx = selectedViews.indexOfValue(child);
				if (idx != -1) {
					int position = selectedViews.keyAt(idx);
					listView.setSelection(position);
				}
			}
		});

		listView.setOnItemClickListener(createItemClickListener());

		// Must stay paired with the unregister in onDestroy, because onEventMainThread receives
		// the group-creation result.
		EventBus.getDefault().register(this);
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
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.search).setIcon(R.drawable.ico_chat_search)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						MobclickAgent.onEvent(NewConversationActivity.this,
								"chat_new_chat_search");
						Intent intent = new Intent(NewConversationActivity.this,ChatMemberSearchActivity.class);
						// The current user is sent as an existing uid, and the present selection
						// as selected_uids, so the search screen starts from the same state and
						// returns a full new selection.
						ArrayList<Integer> existUids = new ArrayList<Integer>();
						existUids.add(Integer.valueOf(AccountStore.getInstance().getUserId()));
						intent.putIntegerArrayListExtra("exist_uids",existUids);
						intent.putIntegerArrayListExtra("selected_uids",getSelectedUserIds());
						startActivityForResult(intent,REQUEST_SELECT_MEMBERS);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SELECT_MEMBERS:
			if (resultCode == Activity.RESULT_OK) {
				// The search returns the complete desired selection. Only uids that differ from
				// the current one are gathered, then each is toggled by simulating a row click.
				// Example: current {5, 7}, returned {7, 9}: 9 is new and 5 was dropped, so targets
				// becomes [9, 5], and clicking both rows selects 9 and deselects 5 while 7 is
				// untouched.
				ArrayList<Integer> uids = data.getIntegerArrayListExtra("selected_uids");
				ArrayList<Integer> selectedUids = getSelectedUserIds();
				
				ArrayList<Integer> targets = new ArrayList<Integer>();
				for(Integer uid:uids) {
					if(!selectedUids.contains(uid))
						targets.add(uid);
				}
				
				ArrayList<Integer> removes = new ArrayList<Integer>();
				for(Integer uid:selectedUids) {
					if(!uids.contains(uid))
						removes.add(uid);
				}
				
				targets.addAll(removes);
				
				// Clicks run through the normal item listener, so the selection limit, the
				// portrait strip and the badge stay consistent with manual taps.
				for(int i=0;i<adapter.getCount();i++){
					ConversationMember cm = (ConversationMember) listView.getItemAtPosition(i);
					if(targets.contains(cm.member.userId)){
						listView.performItemClick(null, i, 0L);
					}
				}
			}
			break;
		}
	}

	private AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ConversationMember cm = (ConversationMember) parent
						.getItemAtPosition(position);
				if (cm == null)
					return;

				// An owner row (state -1) matches neither branch, so tapping it changes nothing
				// but the badge refresh.
				if (cm.state == ConversationMember.STATE_UNSELECTED) {
					// The check uses MAX_SELECT_COUNT - 1, so at most 99 others can be selected;
					// the toast still cites MAX_SELECT_COUNT.
					if (selectedViews.size() < (MAX_SELECT_COUNT - 1)) {
						cm.state = ConversationMember.STATE_SELECTED;
						adapter.notifyDataSetChanged();
						RoundedImageView rImg = createSelectedPortrait(cm.member);
						addSelectedView(rImg);
						// The key is the list position, which is why getSelectedUserIds and the
						// strip's child click can map back to rows.
						selectedViews.put(position, rImg);
					} else {
						showToast(getString(
								R.string.conversation_count_overstep,
								Integer.valueOf(MAX_SELECT_COUNT)));
					}
				} else if (cm.state == ConversationMember.STATE_SELECTED) {
					cm.state = ConversationMember.STATE_UNSELECTED;
					adapter.notifyDataSetChanged();

					View container = selectedViews.get(position);
					removeSelectedView(container);
					selectedViews.remove(position);
				}
				memberCountBadge.setText("" + selectedViews.size());
			}
		};
	}

	private View.OnTouchListener createLetterTouchListener() {
		return new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// y is divided by each letter's band height. Example: a 540-px strip gives 540 /
				// 27 = 20 px per letter, so y = 45 maps to index 2, "C". Returning true keeps the
				// whole gesture on this view.
				float y = event.getY();
				int height = v.getHeight();
				int keySize = height / letters.length;
				int idx = (int) y / keySize;
				// Touches above or below the strip only hide the letter overlay when the gesture ends.
				if (idx < 0 || idx > letters.length - 1) {
					if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL)
						letterText.setVisibility(View.GONE);
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						letterText.setText(letters[idx]);
						letterText.setVisibility(View.VISIBLE);

						adapter.scrollToLetter(letters[idx]);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						letterText.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
				return true;
			}
		};
	}

	void addSelectedView(View view) {
		// Index 1 places the newest portrait right after whatever child sits at index 0, and the
		// scroll back to x = 0 keeps it in view.
		wrapper.addView(view, 1);
		scrollView.smoothScrollTo(0, 0);
	}

	void removeSelectedView(View view) {
		wrapper.removeView(view);
	}

	/**
	 * 创建选中成员的头像
	 * 
	 * @param member
	 * @return
	 */
	RoundedImageView createSelectedPortrait(OrgMember member) {
		// Inflated with the wrapper as parent but not attached, so its layout params come from the
		// wrapper's type; addSelectedView attaches it later.
		RoundedImageView rImg = (RoundedImageView) LayoutInflater.from(this)
				.inflate(R.layout.view_selected_portrait, wrapper, false);
		ImageLoader.getInstance().displayImage(member.portrait, rImg,
				GenderUtils.getPortraitOptions(member.gender));
		return rImg;
	}

	public void onEventMainThread(GroupCreatedEvent event) {
		// Runs on the main thread by EventBus's onEventMainThread naming rule.
		dismissProgressDialog();

		if (event.success) {
			// 跳转到会话界面
			ConversationActivity.start(this, event.gid, 2);
			// 退出当前页面
			finish();
		} else {
			showToast(R.string.create_conversation_fail);
		}
	}

	/**
	 * 确认按钮点击事件
	 */
	public void onConfirmButtonClick(View v) {

		MobclickAgent.onEvent(this, "chat_new_chat");

		// With no selection neither branch runs, so the button does nothing.
		ArrayList<Integer> uids = getSelectedUserIds();
		int count = uids.size();

		if (count == 1) {
			// 创建单聊
			ConversationActivity.start(this, uids.get(0).intValue(), 1);
			finish();
			return;
		}

		if (count > 1) {
			// 创建群聊
			new GroupCreateCommand().createGroup(uids);
		}
	}

	/**
	 * 获取已选择的用户编号
	 * 
	 * @return
	 */
	private ArrayList<Integer> getSelectedUserIds() {
		// The ids follow ascending list position, not the order the user picked them in.
		ArrayList<Integer> uids = new ArrayList<Integer>();
		int size = selectedViews.size();
		for (int i = 0; i < size; i++) {
			int position = selectedViews.keyAt(i);
			ConversationMember cm = (ConversationMember) listView
					.getItemAtPosition(position);
			uids.add(cm.member.userId);
		}
		return uids;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The pinyin sort is required: MemberAdapter only starts a new section when it sees a
		// letter for the first time, so letters must arrive grouped.
		CursorLoader loader = new CursorLoader(
				this,
				OrgMember.CONTENT_ORG_MEMBERS_URI,
				OrgMember.ORG_MEMBERS_PROJECTION,
				"orgmembers.om_top_org_id=? and orgmembers.om_state=?",
				new String[] { "" + AccountStore.getInstance().getOrgId(),
						"2" }, "LOWER(om_pinyin) ASC");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		loadMembers(loader, data);
	}

	public void loadMembers(Loader<Cursor> loader, Cursor data) {
		// Notifications are turned off while rows are cleared and re-added; a single
		// notifyDataSetChanged follows the loop.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		int currentUid = AccountStore.getInstance().getUserId();
		while (data.moveToNext()) {
			OrgMember member = new OrgMember();
			member.fillFromCursor(data);
			ConversationMember cm = new ConversationMember();
			cm.member = member;
			Log.i(TAG, member.toString());
			try {
				// A null userId throws here, and an empty or null pinyin throws inside addMember.
				// Either way the row is logged and skipped, so one bad record does not stop the
				// load.
				if(member.userId.intValue() == currentUid){
					// The current user is listed but marked as owner, which getView shows as
					// disabled.
					cm.state = ConversationMember.STATE_OWNER;
				} else {
					cm.state = ConversationMember.STATE_UNSELECTED;
				}
				adapter.addMember(cm);
			} catch (Exception e) {
				Log.i(TAG, member.toString());
			}
		}
		adapter.notifyDataSetChanged();

		// Destroying the loader stops later reloads, which would clear the adapter while
		// selectedViews still holds positions into the old list.
		getSupportLoaderManager().destroyLoader(LOADER_ID);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	// 成员适配器
	public static class MemberAdapter extends BaseListAdapter implements
			SectionIndexer {

		/**
		 * Maps a section index to the list position of its first row.
		 */
		private SparseIntArray sectionPositions;
		/**
		 * Lowercase first letters in the order they first appear, so index i here is section i.
		 */
		private ArrayList<String> sectionLetters;
		/**
		 * Both counters start at -1 and are pre-incremented, so the first member gets position 0
		 * and section 0.
		 */
		private int sectionCount = -1;
		private int itemCount = -1;
		private ListView listView;

		public MemberAdapter(Context context, ListView listView) {
			super(context);

			sectionPositions = new SparseIntArray();
			sectionLetters = new ArrayList<String>();
			this.listView = listView;
		}

		@Override
		public void add(Object object) {
			addMember((ConversationMember) object);
		}

		public void scrollToLetter(String letter) {
			// Lowercased to match sectionLetters. "#" is unchanged and only scrolls if some pinyin
			// starts with "#". Letters with no members do nothing.
			letter = letter.toLowerCase();
			if (sectionLetters.contains(letter)) {
				int sectionIndex = sectionLetters.indexOf(letter);
				int position = sectionPositions.get(sectionIndex);
				listView.setSelection(position);
			}
		}

		public void addMember(ConversationMember member) {
			// Example: pinyin "li", "liu", "wang" in that order. "l" is new, so "li" gets position
			// 0 and section 0, and {0 -> 0} is recorded. "liu" gets position 1 and stays in
			// section 0. "w" is new, so "wang" gets position 2 and section 1, and {1 -> 2} is
			// recorded.
			String letter = member.member.pinyin.substring(0, 1)
					.toLowerCase();
			if (!sectionLetters.contains(letter)) {
				sectionLetters.add(letter);

				member.position = ++itemCount;
				member.sectionIndex = ++sectionCount;

				sectionPositions.put(sectionCount, itemCount);
			} else {
				member.position = ++itemCount;
				member.sectionIndex = sectionCount;
			}

			super.add(member);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MemberViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.adapter_select_org_member_item, parent, false);
				viewHolder = new MemberViewHolder();
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				viewHolder.portrait = (PortraitView) convertView
						.findViewById(R.id.portrait);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				viewHolder.honorView = (TextView) convertView
						.findViewById(R.id.honor);
				viewHolder.companyView = (TextView) convertView
						.findViewById(R.id.company);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MemberViewHolder) convertView.getTag();

			}
			ConversationMember cmember = (ConversationMember) getItem(position);
			OrgMember member = cmember.member;
			viewHolder.portrait.setPortrait(member.portrait,
					GenderUtils.getPortraitOptions(member.gender));
			viewHolder.portrait.setCredit(member.credit);
			viewHolder.nameView.setText(member.realname);
			viewHolder.honorView.setText(member.companyTitle);
			viewHolder.companyView.setText(member.companyName);

			// The row layout's root must be a CheckableLinearLayout for this cast. Owner rows are
			// disabled and unchecked; the other two states map to unchecked and checked.
			CheckableLinearLayout cl = (CheckableLinearLayout) convertView;
			if (cmember.state == ConversationMember.STATE_UNSELECTED) {
				cl.setEnabled(true);
				cl.setChecked(false);
			} else if (cmember.state == ConversationMember.STATE_SELECTED) {
				cl.setEnabled(true);
				cl.setChecked(true);
			} else {
				cl.setEnabled(false);
				cl.setChecked(false);
			}
			return convertView;
		}

		@Override
		public Object[] getSections() {
			// The sections are the lowercase first letters in list order.
			return sectionLetters.toArray(new String[sectionLetters.size()]);
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			return sectionPositions.get(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			ConversationMember cm = (ConversationMember) getItem(position);
			// This reads the index stored by addMember, so it matches only rows added through that
			// method.
			return cm.sectionIndex;
		}

		static class MemberViewHolder {
			CheckBox checkBox;
			PortraitView portrait;
			TextView nameView;
			TextView honorView;
			TextView companyView;
		}
	}

	public static class ConversationMember {
		/**
		 * The states are 0 (unselected), 1 (selected) and -1 (the signed-in user, who cannot be
		 * toggled).
		 */
		static int STATE_UNSELECTED = 0;
		static int STATE_SELECTED = 1;
		static int STATE_OWNER = -1;

		OrgMember member;
		int state;
		int sectionIndex;
		/**
		 * position and sectionIndex are set only by MemberAdapter.addMember.
		 */
		int position;
	}

}
