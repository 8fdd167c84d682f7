/*
 * Lets the user choose which organizations a feed is visible to. A CursorLoader fetches the
 * organizations whose parent is the current account's organization. populateList then adds each
 * one's direct children with a synchronous Select, building a two-level OrgNode tree shown in an
 * ExpandableListView. A header "all" toggle starts checked. Clicking a group sets it and all its
 * children, clicking a child toggles it and recomputes its group, and either click clears the
 * header. A selection passed in through createIntent is ticked again on load, and confirming
 * returns the checked nodes as ContentValues in the activity result.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.widget.CheckableLinearLayout;
import cn.norvevik.qianlong.widget.CheckableRelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public class FeedVisiableOrgSelectActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Extra holding the previous selection as ContentValues with an o_org_id key, the same shape
     * that confirmSelection returns, so a result can be passed back in to reopen the screen with
     * those ticks.
     */
    private final static String argSelectedOrgs = FeedVisiableOrgSelectActivity.class.getName() + ".ARG_SELECTED_ORGS";

    private ExpandableListView listView;
    OrgAdapter orgAdapter;
    CheckableLinearLayout allCheckBox;


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        populateList(loader, data);
    }

    public static Intent createIntent(Context context, ArrayList<ContentValues> selectedOrgs){
        return new Intent(context, FeedVisiableOrgSelectActivity.class).putExtra(argSelectedOrgs, selectedOrgs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_visiable_org_select);
        listView = (ExpandableListView) findViewById(R.id.listView);
        View headerView = LayoutInflater.from(this).inflate(R.layout.view_visible_all, listView,false);
        allCheckBox = (CheckableLinearLayout ) headerView.findViewById(R.id.all_check);
        allCheckBox.setChecked(true);
        listView.addHeaderView(headerView);
        allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the header reads as checked, and then clears every node's tick
                // so the header alone stands for the selection.
                if (allCheckBox.isChecked()){
                    ArrayList<OrgNode> orgs = orgAdapter.getOrgs();
                    setCheckedRecursive(orgs,!allCheckBox.isChecked());
                    orgAdapter.notifyDataSetChanged();
                }
            }
        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                v.playSoundEffect(AudioManager.FX_KEY_CLICK);
                OrgNode node = (OrgNode)orgAdapter.getGroup(groupPosition);
                // Returning true below consumes the click, so ExpandableListView neither expands
                // nor collapses the group. Instead the group flips its tick and pushes the same
                // value down to all of its children.
                node.checked = !node.checked;
                setCheckedRecursive(node.children,node.checked);
                orgAdapter.notifyDataSetChanged();
                // Any individual pick clears the "all" header, since the per-node ticks now define
                // the selection.
                allCheckBox.setChecked(false);
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                OrgNode node = (OrgNode)orgAdapter.getChild(groupPosition, childPosition);
                node.checked = !node.checked;

                // a group counts as checked only when all of its children are
                OrgNode group = (OrgNode)orgAdapter.getGroup(groupPosition);
                // Example: a group whose child A is ticked and child B is not becomes unticked, so
                // collectSelected will list A on its own rather than the group.
                group.checked = areAllChecked(group.children);

                orgAdapter.notifyDataSetChanged();
                allCheckBox.setChecked(false);
                return true;
            }
        });
        getSupportLoaderManager().restartLoader(0,null,this);
    }

    /**
     * An empty list counts as all checked. children must be non-null, which holds for a group
     * whose child was just clicked.
     */
    boolean areAllChecked(ArrayList<OrgNode> children){
        for (OrgNode node : children){
            if (!node.checked){
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the flag depth-first on every node below. Nodes with null children end the recursion,
     * and populateList never gives children to second-level nodes, so this goes at most two levels
     * deep.
     */
    void setCheckedRecursive(ArrayList<OrgNode> children, boolean checked){
        for(OrgNode node: children){
            node.checked = checked;
            if (node.children!=null){
                setCheckedRecursive(node.children,checked);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The confirm button is a custom action view, which does not route its clicks to
        // onOptionsItemSelected, so its click listener is attached directly.
        MenuItem item = menu.add(R.string.comfirm).setActionView(R.layout.view_action_button);
        TextView view = (TextView) item.getActionView().findViewById(R.id.button);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        view.setText(R.string.comfirm);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    protected void confirmSelection() {
        // Before the loader has delivered there is nothing to return, and the screen stays open.
        if (orgAdapter == null){
            return;
        }
        ArrayList<OrgNode> orgs = orgAdapter.getOrgs();
        ArrayList<ContentValues> selectedOrgs = new ArrayList<ContentValues>();
        collectSelected(orgs,selectedOrgs);
        Intent data = new Intent();
        // The list is empty when no node is ticked, as when only the "all" header is checked.
        data.putParcelableArrayListExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_ORGS",selectedOrgs);
        Log.d(getClass().getSimpleName(),"orgs="+selectedOrgs);
        setResult(RESULT_OK,data);
        finish();
    }

    // a checked node stands for its whole subtree, so its children are not added separately
    private void collectSelected(ArrayList<OrgNode> node, ArrayList<ContentValues> selectedOrgs) {
        // Example: group G ticked with children C1 and C2 yields only G. G unticked with only C2
        // ticked yields C2. The keys match those that restoreSelection reads back.
        for(OrgNode orgNode : node){
            if (orgNode.checked){
                ContentValues cv = new ContentValues();
                cv.put("o_org_id",orgNode.org.orgId);
                cv.put("o_org_name",orgNode.org.name);
                selectedOrgs.add(cv);
            }else if (orgNode.children != null && orgNode.children.size()>0){
                collectSelected(orgNode.children ,selectedOrgs);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Top-level rows are the direct children of the signed-in account's organization. The id
        // and args parameters are ignored.
        int orgId = AccountStore.getInstance().getOrgId();

        return new CursorLoader(this, ContentProvider.createUri(Organization.class, null), null , "o_parent_id=? ", new String[]{orgId+""}, null);
    }

    public void populateList(Loader<Cursor> loader, Cursor data) {
        ArrayList<OrgNode> orgs = new ArrayList<OrgNode>();
        // Each cursor row becomes a group, and its direct children are queried synchronously on
        // this thread. Their own children are not loaded, so the tree stops at two levels.
        while (data.moveToNext()) {
             Organization org = new Organization();
             org.loadFromCursor(data);
             OrgNode node = new OrgNode();
             node.org = org;
             List<Organization> records = new Select()
                    .from(Organization.class)
                    .where("o_parent_id = " + org.orgId)
                    .execute();
            // A non-null result always sets children, possibly to an empty list; only a null
            // result leaves children null.
            if (records!=null){
                ArrayList<OrgNode> children = new ArrayList<OrgNode>();
                for(Organization child : records){
                    OrgNode childNode = new OrgNode();
                    childNode.org = child;
                    children.add(childNode);
                }
                node.children = children;
            }
            orgs.add(node);
        }
        // Previous ticks are restored before the adapter exists, so the first drawing already
        // shows them.
        restoreSelection(orgs);
        orgAdapter = new OrgAdapter(this,orgs);
        listView.setAdapter(orgAdapter);
        // Groups with children start expanded so every selectable organization is visible, because
        // a tap on a group toggles its tick instead of expanding it.
        for(int i =0;i<orgs.size();i++){
            if (orgs.get(i).children !=null && orgs.get(i).children.size()>0){
                listView.expandGroup(i);
            }
        }
        // Destroying the loader after the first result stops later data changes from rebuilding
        // the tree and wiping ticks the user has not yet confirmed.
        getSupportLoaderManager().destroyLoader(0);
    }

    private void restoreSelection(ArrayList<OrgNode> orgs) {
        // When a previous selection exists the header is cleared; with none it stays checked as
        // set in onCreate. onCreate must run before this so that allCheckBox is non-null.
        ArrayList<ContentValues> contents = getIntent().getParcelableArrayListExtra(argSelectedOrgs);
        if (contents !=null && contents.size()>0){
            allCheckBox.setChecked(false);
            ArrayList<Integer> ids = new ArrayList<Integer>();
            for (ContentValues value : contents) {
                ids.add(value.getAsInteger("o_org_id"));
            }
            for(OrgNode orgNode: orgs){
                if (orgNode.org==null || orgNode.org.orgId == null){
                    continue;
                }
                if (ids.contains(orgNode.org.orgId )){
                    orgNode.checked = true;
                }
                if (orgNode.children!=null){
                    for (OrgNode node : orgNode.children){
                        // A child is ticked if its own id or its parent's id was stored, mirroring
                        // collectSelected, where a stored group stands for its whole subtree. For
                        // example, a stored [G] ticks G and every one of its children.
                        if (ids.contains(orgNode.org.orgId) || (node.org!=null && node.org.orgId!=null && ids.contains(node.org.orgId))){
                            node.checked = true;
                        }
                    }
                }
            }

        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    static class ViewHolder{
        TextView titleView;
    }

    /**
     * Tree node: org is the row, children is null for second-level nodes, and checked is the tick
     * that the adapter draws and collectSelected reads.
     */
    static class OrgNode {
        Organization org;
        ArrayList<OrgNode> children;
        boolean checked;
    }

    /**
     * Adapter over an OrgNode list that it shares with the activity. The click listeners change
     * node flags directly and then call notifyDataSetChanged.
     */
    static class OrgAdapter extends BaseExpandableListAdapter{

        private ArrayList<OrgNode> orgs;
        private Context context;

        public OrgAdapter(Context context, ArrayList<OrgNode> orgs ){
            this.context = context;
            this.orgs =  orgs;
        }

        public ArrayList<OrgNode> getOrgs() {
            return orgs;
        }

        @Override
        public int getGroupCount() {
            return orgs == null?0: orgs.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return orgs.get(groupPosition).children ==null ? 0: orgs.get(groupPosition).children.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return orgs.get(groupPosition);
        }

        /**
         * Assumes the group has children. ExpandableListView only asks for positions below
         * getChildrenCount, which is zero when children is null.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return orgs.get(groupPosition).children.get(childPosition);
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

        /**
         * Views are recycled through the ViewHolder tag, so the checked state is reapplied on
         * every bind. The item layout's root must be a CheckableRelativeLayout for the cast to
         * succeed.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_org_selectable_group_item, parent,false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            OrgNode node = (OrgNode) getGroup(groupPosition);
            CheckableRelativeLayout layout = (CheckableRelativeLayout) convertView;
            layout.setChecked(node.checked);
            holder.titleView.setText(node.org.name );
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_org_selectable_child_item, parent,false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            OrgNode node = (OrgNode) getChild(groupPosition, childPosition);
            CheckableRelativeLayout layout = (CheckableRelativeLayout) convertView;
            layout.setChecked(node.checked);
            holder.titleView.setText(node.org.name);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }




    }
}
