/*
 * Lets the user tick organizations in a two-level tree and starts a group chat with the members of
 * the ticked ones. A cursor loader fetches the organizations whose parent is the user's
 * organization. onLoadFinished queries each one's sub-organizations synchronously, builds OrgNode
 * groups with child nodes, expands groups that have children and destroys the loader. Clicks
 * toggle checked flags on nodes, and updateConfirmButton counts the distinct members of checked
 * leaf organizations to label the confirm action. Confirming sends a group-create command, and the
 * result comes back through EventBus as a GroupCreatedEvent on the main thread, which opens the
 * new conversation or shows a failure toast.
 */
package cn.norvevik.qianlong.ui.chat;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.GroupCreatedEvent;
import cn.norvevik.qianlong.im.command.chat.GroupCreateCommand;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.widget.CheckableRelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.query.Select;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 选择创建新对话的联系人
 */
public class SelectOrgActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Applied to the number of distinct selected members, counted before the current user is
     * removed.
     */
    private static final int MAX_SELECTED_COUNT = 100;

    /**
     * Last count computed by updateConfirmButton.
     */
    int selectedCount = 0;

    private OrgTreeAdapter adapter;

    private ExpandableListView expandableListView;

    /**
     * 确定按钮
     */
    TextView confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_org);
        expandableListView = (ExpandableListView)findViewById(R.id.listView);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Returning true below consumes the tap, so the list neither expands nor collapses
                // the group; a tap on a group only toggles its selection.
                OrgNode node = (OrgNode)adapter.getGroup(groupPosition);
                node.checked = !node.checked;
                // Applies the group's new state to every descendant, recursing through nested
                // children.
                setAllChecked(node.children, node.checked);
                adapter.notifyDataSetChanged();
                updateConfirmButton();
                return true;
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                OrgNode node = (OrgNode)adapter.getChild(groupPosition, childPosition);
                node.checked = !node.checked;
                OrgNode orgNode = (OrgNode)adapter.getGroup(groupPosition);
                // The group is checked only while all its children are, so unchecking one child
                // also unchecks the group.
                orgNode.checked = isAllChecked(orgNode.children);
                adapter.notifyDataSetChanged();
                updateConfirmButton();
                return true;
            }
        });
        // The results are processed once; onLoadFinished destroys this loader afterwards.
        getSupportLoaderManager().restartLoader(0, null, this);
        // Registered here and unregistered in onDestroy, so GroupCreatedEvent reaches the activity
        // only while it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * An empty list counts as all checked.
     */
    boolean isAllChecked(ArrayList<OrgNode> children) {
        for(OrgNode child : children) {
            if (!child.checked) {
                return false;
            }
        }
        return true;
    }

    void setAllChecked(ArrayList<OrgNode> children, boolean check) {
        for(OrgNode child : children) {
            child.checked = check;
            // Second-level nodes have null children, which ends the recursion.
            if (child.children != null) {
                setAllChecked(child.children, check);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem createMenu = menu.add(R.string.comfirm).setActionView(R.layout.view_action_button);
        TextView button = (TextView)createMenu.getActionView().findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createGroupChat();
            }
        });
        button.setText(R.string.comfirm);
        // Kept so updateConfirmButton can relabel it; it stays null until the options menu has
        // been created.
        confirmButton = button;
        createMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    public void onEventMainThread(GroupCreatedEvent event) {
        // The loading dialog is dismissed on success and on failure.
        dismissLoadingDialog();
        if (event.success) {
            // Opens the conversation for the new group id, passing 2, then finishes so the
            // selection screen leaves the back stack.
            ConversationActivity.start(this, event.gid, 2);
            finish();
        } else {
            showToast(R.string.create_conversation_fail);
        }
    }

    protected void updateConfirmButton() {
        ArrayList<SelectOrgActivity.OrgNode> nodes = adapter.getGroups();
        HashSet<Integer> selected = new HashSet<Integer>();
        // A set, so a member of several checked organizations is counted once: organizations with
        // members {1,2} and {2,3} give 3.
        collectSelectedUsers(nodes, selected);
        selectedCount = selected.size();
        if (selectedCount == 0) {
            confirmButton.setText(R.string.comfirm);
        } else {
            // With members selected, the label gets the count in parentheses, so three members
            // give the confirm text followed by "(3)".
            String positionText = getString(R.string.comfirm) + "(" + selectedCount + ")";
            confirmButton.setText(positionText);
        }
    }

    protected void createGroupChat() {
        com.umeng.analytics.b_2.b(this, "chat_new_chat_org");
        ArrayList<SelectOrgActivity.OrgNode> nodes = adapter.getGroups();
        HashSet<Integer> selected = new HashSet<Integer>();
        collectSelectedUsers(nodes, selected);
        // The limit is tested before the user's own id is removed, so 101 members including the
        // user are rejected.
        if(selected.size() > MAX_SELECTED_COUNT) {
            showToast(getString(R.string.conversation_count_overstep, MAX_SELECTED_COUNT));
            return;
        }
        // The creator is left out of the member list; if only the user was selected, the list is
        // empty and the not-enough-people toast shows instead.
        selected.remove(AccountStore.getInstance().getUserId());
        ArrayList<Integer> selectedIds = new ArrayList<Integer>(selected);
        if (selectedIds.size() > 0) {
            GroupCreateCommand command = new GroupCreateCommand();
            // The outcome arrives asynchronously as a GroupCreatedEvent, handled in
            // onEventMainThread.
            command.createGroup(selectedIds);
        } else {
            showToast(R.string.not_enough_people);
        }
    }

    private void collectSelectedUsers(ArrayList<SelectOrgActivity.OrgNode> nodes, HashSet<Integer> selected) {
        for(SelectOrgActivity.OrgNode node : nodes) {
            // Only leaves contribute members; a node with non-empty children is covered through
            // them and its own flag is not read, while a node with an empty child list counts as a
            // leaf.
            if (node.children != null && node.children.size() > 0) {
                collectSelectedUsers(node.children, selected);
            } else {
                if (!node.checked) {
                    continue;
                }
                // Runs one database query on the calling thread for each checked leaf, keeping
                // only members whose om_state is 2.
                List<OrgMember> members =  new Select().from(OrgMember.class)
                        .where("om_org_id=? and om_state=?", node.org.orgId, 2)
                        .execute();
                if (members != null) {
                    for(OrgMember member : members) {
                        selected.add(member.userId);
                    }
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        int orgId = AccountStore.getInstance().getOrgId();
        // The top level is the organizations whose parent id is the current user's organization.
        return new CursorLoader(this, Organization.CONTENT_ORGANIZATIONS_COUNTER_ACTIVATED_URI,
                Organization.ORGANIZATIONS_COUNTER_ACTIVATED_PROJECTION, "o_parent_id=? ", new String[]{ orgId + ""}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<SelectOrgActivity.OrgNode> nodes = new ArrayList<SelectOrgActivity.OrgNode>();
        while (cursor.moveToNext()) {
            Organization organization = new Organization();
            organization.fillFromCursor(cursor);
            SelectOrgActivity.OrgNode orgNode = new SelectOrgActivity.OrgNode();
            orgNode.org = organization;
            // 查询子节点
            List<Organization> children = null;
            // A synchronous query for each top-level organization, made in the loader callback on
            // the calling thread.
            Cursor subCursor = getContentResolver().query(Organization.CONTENT_ORGANIZATIONS_COUNTER_ACTIVATED_URI,
                    Organization.ORGANIZATIONS_COUNTER_ACTIVATED_PROJECTION,
                    "o_parent_id=? ", new String[]{organization.orgId + ""}, null);
            // children is non-null from here on, so every group receives a child list, possibly
            // empty, and the null check below always passes.
            children = new ArrayList<Organization>();
            while(subCursor.moveToNext()) {
                Organization child = new Organization();
                child.fillFromCursor(subCursor);
                children.add(child);
            }
            subCursor.close();

            if (children != null) {
                ArrayList<SelectOrgActivity.OrgNode> subNodes = new ArrayList<SelectOrgActivity.OrgNode>();
                for(Organization subOrg : children) {
                    SelectOrgActivity.OrgNode subNode = new SelectOrgActivity.OrgNode();
                    subNode.org = subOrg;
                    subNodes.add(subNode);
                }
                orgNode.children = subNodes;
            }
            nodes.add(orgNode);
        }

        adapter = new OrgTreeAdapter(this, nodes);
        expandableListView.setAdapter(adapter);
        for(int i = 0; i < nodes.size(); i++) {
            // Only groups with sub-organizations are expanded; childless groups stay collapsed.
            if (nodes.get(i).children == null || nodes.get(i).children.size() <= 0) {
                continue;
            }
            expandableListView.expandGroup(i);
        }
        // Destroying the loader after its first delivery stops later callbacks, so a content
        // change cannot rebuild the tree and wipe the user's checks.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Tree node holding an organization and its check state; children is null on second-level
     * nodes.
     */
    static class OrgNode {
        Organization org;
        boolean checked;
        ArrayList<SelectOrgActivity.OrgNode> children;
    }

    static class OrgViewHolder {
        TextView nameView;
        TextView countView;
    }

    static class OrgTreeAdapter extends BaseExpandableListAdapter {
        private Context context;
        private ArrayList<SelectOrgActivity.OrgNode> groups;

        public OrgTreeAdapter(Context context, ArrayList<SelectOrgActivity.OrgNode> groups) {
            this.context = context;
            this.groups = groups;
        }

        public ArrayList<SelectOrgActivity.OrgNode> getGroups() {
            return groups;
        }

        @Override
        public int getGroupCount() {
            // A null group list shows an empty tree.
            return groups == null ? 0 : groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).children == null ? 0 : groups.get(groupPosition).children.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).children.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
            OrgViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.adapter_org_selectable_group_item, viewGroup, false);
                viewHolder = new OrgViewHolder();
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.name);
                viewHolder.countView = (TextView)convertView.findViewById(R.id.count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (OrgViewHolder) convertView.getTag();
            }
            SelectOrgActivity.OrgNode node = (SelectOrgActivity.OrgNode)getGroup(groupPosition);
            // The inflated root must be a CheckableRelativeLayout; its checked state is redrawn
            // from the node each time.
            CheckableRelativeLayout view = (CheckableRelativeLayout)convertView;
            view.setChecked(node.checked);
            viewHolder.nameView.setText(node.org.name);
            // Groups with sub-organizations hide the member count; childless groups show it like a
            // leaf.
            if (node.children != null && node.children.size() > 0) {
                // 隐藏人数显示
                viewHolder.countView.setVisibility(View.GONE);
            } else {
                viewHolder.countView.setVisibility(View.VISIBLE);
                viewHolder.countView.setText("" + node.org.memberCount);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
            OrgViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.adapter_org_selectable_child_item, viewGroup, false);
                viewHolder = new OrgViewHolder();
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.name);
                viewHolder.countView = (TextView)convertView.findViewById(R.id.count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (OrgViewHolder) convertView.getTag();
            }
            SelectOrgActivity.OrgNode node = (SelectOrgActivity.OrgNode)getChild(groupPosition, childPosition);
            CheckableRelativeLayout view = (CheckableRelativeLayout)convertView;
            view.setChecked(node.checked);
            viewHolder.nameView.setText(node.org.name);
            // memberCount is shown as loaded from the cursor and is not the count of distinct
            // members that updateConfirmButton computes.
            viewHolder.countView.setText("" + node.org.memberCount);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for onChildClick to fire.
            return true;
        }
    }


}
