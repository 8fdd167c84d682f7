/*
 * Shows a two-level tree of the organizations under a top org. Each direct child of the top org
 * becomes a group, and that child's own children become the group's rows. A CursorLoader fetches
 * the groups ordered by position, then id. bindGroups then runs one more query per group for its
 * children, refills the shared groups list and expands every group that has children. Clicking a
 * group with children toggles it with animation, while a group without children, or any child row,
 * opens OrgMemberActivity for that org. An observer on the OrgMember URI, registered in
 * onCreateView and removed in onDestroyView, makes the loader reload when member data changes.
 */
package cn.norvevik.qianlong.ui.circle;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.widget.AnimatedExpandableListView;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrgTreeFragment extends Fragment implements LoaderManager.LoaderCallbacks,
		View.OnClickListener {
	private static final String TAG = OrgTreeFragment.class.getSimpleName();

	private static final int LOADER_ID = 0;

	/**
	 * Shared by group and child rows; only child rows look up the three divider views, so they
	 * stay null in group holders.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView countView;

		View topDivider;
		View bottomDivider;
		View dividerIndent;
	}

	/**
	 * One top-level row: an org plus its direct children, in the order bindGroups read them.
	 */
	static class OrgGroup {
		Organization org;
		List<Organization> children;
	}

	/**
	 * The Handler is bound to the thread that constructs the fragment. isAdded skips changes that
	 * arrive while the fragment is not attached, and onContentChanged makes the loader run its
	 * query again.
	 */
	ContentObserver orgObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (isAdded()) {
				getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			}
		}
	};

	/**
	 * Reads the same list instance that the fragment's groups field holds; group and child ids are
	 * their positions.
	 */
	class OrgTreeAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

		private LayoutInflater inflater;
		private List<OrgGroup> groups;

		public OrgTreeAdapter(Context context, List<OrgGroup> groups) {
			inflater = LayoutInflater.from(context);

			// A null list becomes an empty one, so the counts work before the first load.
			this.groups = groups == null ? Collections.<OrgGroup> emptyList()
					: groups;
		}

		/**
		 * bindGroups passes the list the adapter already holds, refilled in place, so the notify
		 * call is what makes the view redraw.
		 */
		public void setGroups(List<OrgGroup> groups) {
			this.groups = groups;
			notifyDataSetChanged();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).children.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			OrgGroup group = (OrgGroup) getGroup(groupPosition);
			final Organization org = group.org;

			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.adapter_org_group_item,
						parent, false);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				holder.countView = (TextView) convertView
						.findViewById(R.id.count);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(org.name);
			// A group with children shows no count and an arrow that follows its expanded state. A
			// group without children shows its member count and a right arrow, matching the click
			// handler that opens its members.
			if (groups.get(groupPosition).children.size() > 0) {
				holder.countView.setText("");
				if (isExpanded) {
					holder.countView.setCompoundDrawablesWithIntrinsicBounds(0,
							0, R.drawable.ico_group_down, 0);
				} else {
					holder.countView
							.setCompoundDrawablesWithIntrinsicBounds(
									0,
									0,
									R.drawable.ico_group_normal,
									0);
				}
			} else {
				holder.countView.setText("" + org.memberCount);
				holder.countView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								0,
								R.drawable.selector_arrow_right,
								0);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Child rows are built through the animated list's inner-child hook rather than
		 * getChildView.
		 */
		@Override
		public View getInnerChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final Organization org = (Organization) getChild(groupPosition,
					childPosition);
			final ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.adapter_org_child_item,
						parent, false);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				holder.countView = (TextView) convertView
						.findViewById(R.id.count);

				holder.topDivider = convertView
						.findViewById(R.id.top_divider);
				holder.bottomDivider = convertView
						.findViewById(R.id.bottom_divider);
				holder.dividerIndent = convertView
						.findViewById(R.id.divider_indentation);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(org.name);
			holder.countView.setText("" + org.memberCount);
			// The top divider shows only above a group's first child. The last child gets the full
			// bottom divider and the others get the indented one, so each block of children is
			// framed once.
			if (childPosition == 0) {
				holder.topDivider.setVisibility(View.VISIBLE);
			} else {
				holder.topDivider.setVisibility(View.GONE);
			}

			if (isLastChild) {
				holder.bottomDivider.setVisibility(View.VISIBLE);
				holder.dividerIndent.setVisibility(View.GONE);
			} else {
				holder.bottomDivider.setVisibility(View.GONE);
				holder.dividerIndent.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public int getInnerChildrenCount(int groupPosition) {
			return groups.get(groupPosition).children.size();
		}

	}

	private OrgTreeAdapter adapter;
	private AnimatedExpandableListView listView;

	/**
	 * Owned by the fragment and also read by the adapter and both click listeners; bindGroups
	 * clears and refills it on every load.
	 */
	private ArrayList<OrgGroup> groups = new ArrayList<OrgGroup>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View fragmentView = inflater.inflate(R.layout.fragment_org_multi_tier,
				container, false);

		listView = (AnimatedExpandableListView) fragmentView
				.findViewById(R.id.listView);
		adapter = new OrgTreeAdapter(getActivity(), groups);
		listView.setAdapter(adapter);
		// The default indicator is removed because countView draws its own arrow.
		listView.setGroupIndicator(null);
		// Returning true consumes the click, so the list does not apply its own expand or collapse
		// on top of the animated one.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(final ExpandableListView parent,
					final View v, int groupPosition, final long id) {
				v.playSoundEffect(SoundEffectConstants.CLICK);
				OrgGroup group = groups.get(groupPosition);

				// A group without children has nothing to expand, so the click opens that org's
				// member list instead.
				if (group.children.size() == 0 || group.children == null) {
					// 进入查看组织成员
					com.umeng.analytics.b_2.b(
							getActivity(),
							"circle_member_list");
					Intent intent = new Intent(getActivity(),
							OrgMemberActivity.class);
					intent.putExtra("org_id", group.org.orgId);
					startActivity(intent);

				} else {
					if (listView.isGroupExpanded(groupPosition)) {
						listView.collapseGroupWithAnimation(groupPosition);
					} else {
						listView.expandGroupWithAnimation(groupPosition);
					}
				}
				return true;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			// A child row always opens the member list of that child org.
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				OrgGroup group = groups.get(groupPosition);
				Organization org = group.children.get(childPosition);

				// 进入查看组织成员
				com.umeng.analytics.b_2.b(getActivity(),
						"circle_member_list");
				Intent intent = new Intent(getActivity(),
						OrgMemberActivity.class);
				intent.putExtra("org_id", org.orgId);
				startActivity(intent);

				return false;
			}
		});

		// The loader reads "top_org_id" from the arguments, which CircleFragment sets when it
		// creates this fragment.
		getLoaderManager().restartLoader(LOADER_ID, null, this);

		// Watches member data, not organizations, because the rows show member counts; with
		// descendants set to true, changes on sub-URIs also trigger a reload.
		getActivity().getContentResolver().registerContentObserver(
				ContentProvider.createUri(OrgMember.class, null), true,
				orgObserver);

		return fragmentView;
	}

	@Override
	public void onDestroyView() {
		// Unregistered here, to pair with the registration in onCreateView, so no reload is
		// triggered for a view that is gone.
		getActivity().getContentResolver().unregisterContentObserver(
				orgObserver);
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onClick(View v) {

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle params) {
		Bundle args = getArguments();
		int topOrgId = args.getInt("top_org_id");
		return new CursorLoader(
				getActivity(),
				Organization.CONTENT_ORGANIZATIONS_COUNTER_URI,
				Organization.ORGANIZATIONS_COUNTER_PROJECTION,
				"o_parent_id=?",
				new String[] { "" + topOrgId },
				"o_position ASC,o_org_id ASC");

	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		bindGroups(loader, (Cursor) data);
	}

	/**
	 * Called from onLoadFinished; each group's children are fetched with a direct query in this
	 * call rather than through a loader.
	 */
	public void bindGroups(Loader<Cursor> loader, Cursor data) {
		// Clearing first means the list always reflects only the latest cursor.
		groups.clear();

		while (data.moveToNext()) {
			OrgGroup group = new OrgGroup();
			Organization org = new Organization();
			org.fillFromCursor(data);
			group.org = org;

			// Uses the same URI, projection and order as the loader, with this group's orgId as
			// the parent.
			Cursor i = Cache
					.getContext()
					.getContentResolver()
					.query(
							Organization.CONTENT_ORGANIZATIONS_COUNTER_URI,
							Organization.ORGANIZATIONS_COUNTER_PROJECTION,
							"o_parent_id =?",
							new String[] { "" + org.orgId },
							"o_position ASC,o_org_id ASC");

			List<Organization> orgs = new ArrayList<Organization>();
			while (i.moveToNext()) {
				Organization org2 = new Organization();
				org2.fillFromCursor(i);
				orgs.add(org2);
			}
			group.children = orgs;

			// This cursor comes from a direct query, not from the loader, so it has to be closed
			// here.
			i.close();

			groups.add(group);
		}

		adapter.setGroups(groups);

		// Runs after the adapter update so positions match the new list. For example, groups with
		// 2, 0 and 1 children leave positions 0 and 2 expanded and position 1 collapsed.
		int count = groups.size();
		for (int position = 0; position < count; position++) {
			if ((groups.get(position).children != null)
					&& (groups.get(position).children.size() > 0)) {
				listView.expandGroup(position);
			} else {
				listView.collapseGroup(position);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}
}
