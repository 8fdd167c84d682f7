/*
 * Shows the top-level organisations stored locally as SuperOrg rows and opens OrgActivity for the
 * one tapped. onCreate posts an OrgListRequest, but the list itself comes from the local table.
 * onActivityCreated restarts loader 0, onCreateLoader queries the SuperOrg content URI, and
 * onLoadFinished passes the cursor to bindOrgs, which replaces the adapter contents. onCreateView
 * must run before the loader delivers, because bindOrgs uses the adapter made there. The options
 * menu sets the action bar title and adds an always-shown item that opens PluginListActivity.
 */
package cn.norvevik.qianlong.ui.circle;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.http.org.OrgListRequest;
import cn.norvevik.qianlong.ui.plugins.activity.PluginListActivity;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.SQLiteUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object; the only loader
 * made here is a CursorLoader, which is what lets that method cast to Cursor.
 */
public class OrgListFragment extends SherlockFragment
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {
    private ListView listView;

    private OrgListAdapter adapter;

    public void onLoadFinished(Loader loader, Object data) {
        bindOrgs(loader, (Cursor) data);
    }

    /**
     * The request is posted once per fragment creation and its response is not read here, so the
     * rows shown are only what the loader reads from the local SuperOrg table.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        (new OrgListRequest()).post();

    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_org_list, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        adapter = new OrgListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag onCreateOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);
        // restartLoader drops any existing loader with id 0 and runs the query again, so a
        // recreated activity gets a fresh cursor instead of the earlier result.
        getLoaderManager().restartLoader(0, null, this);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Null projection, selection, selection arguments and sort order read every column of
        // every SuperOrg row, in whatever order the provider returns them.
        return new CursorLoader(getActivity(),
                                ContentProvider.createUri(SuperOrg.class, null),
                                null,
                                null,
                                null,
                                null);
    }

    public void bindOrgs(Loader<Cursor> loader, Cursor data) {
        List<SuperOrg> orgs = SQLiteUtils.processCursor(SuperOrg.class, data);

        // Notification is switched off so clear and addAll do not each refresh the list; the
        // single notifyDataSetChanged after them shows the new rows at once.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(orgs);
        adapter.notifyDataSetChanged();
    }

    /**
     * Nothing to release: bindOrgs copied the rows into SuperOrg objects, so the adapter holds no
     * reference to the cursor.
     */
    public void onLoaderReset(Loader loader) {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();
        ActionBar bar = activity.getSupportActionBar();
        bar.setTitle("圈子");

        menu.add(R.string.tools).setIcon(R.drawable.ico_group_tool)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        MobclickAgent.onEvent(getActivity(), "circle_plugins");
                        Intent intent = new Intent(getActivity(), PluginListActivity.class);
                        startActivity(intent);
                        // Returning false leaves the click unconsumed, so normal menu item
                        // dispatch still runs after the activity has been started.
                        return false;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        SuperOrg org = (SuperOrg) listView.getItemAtPosition(position);

        if (null != org) {
            Intent intent = new Intent(getActivity(), OrgActivity.class);
            // The id goes under "top_org_id", the same key OrgMemberFragment reads from its
            // arguments to filter members.
            intent.putExtra("top_org_id", org.orgId);
            startActivity(intent);
        }
    }

    public static class OrgListAdapter extends BaseListAdapter<SuperOrg> {
        public OrgListAdapter(Context context) {
            super(context);
        }

        /**
         * Inflates adapter_top_org only when no recycled view is offered, and keeps the looked-up
         * child views in the view's tag so a recycled row skips findViewById.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            OrgRowViewHolder holder;
            if (null == convertView) {
                convertView =
                        LayoutInflater.from(getContext()).inflate(R.layout.adapter_top_org, parent,
                                false);
                holder = new OrgRowViewHolder();
                holder.divider = convertView.findViewById(R.id.divider);
                holder.footerDivider = convertView.findViewById(R.id.footer_divider);
                holder.headerDivider = convertView.findViewById(R.id.header_divider);
                holder.logo = (ImageView) convertView.findViewById(R.id.image);
                holder.feedCount = (TextView) convertView.findViewById(R.id.info_count);
                holder.memberCount = (TextView) convertView.findViewById(R.id.member_count);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (OrgRowViewHolder) convertView.getTag();
            }

            // Chooses dividers by position: with three rows, row 0 shows header and divider, row 1
            // only the divider, and row 2 only the footer.
            if (0 == position) {
                holder.headerDivider.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.footerDivider.setVisibility(View.GONE);
            } else if (getCount() - 1 == position) {
                holder.headerDivider.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
                holder.footerDivider.setVisibility(View.VISIBLE);
            } else {
                holder.headerDivider.setVisibility(View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.footerDivider.setVisibility(View.GONE);
            }

            // Applied after the position checks because a single row is both first and last: the
            // first branch alone would hide its footer, so here it gets header and footer and no
            // middle divider.
            if (1 == getCount()) {
                holder.headerDivider.setVisibility(View.VISIBLE);
                holder.footerDivider.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.GONE);
            }

            SuperOrg org = getItem(position);
            holder.name.setText(org.orgName);
            // Concatenating with an empty string makes setText receive text, never an int that it
            // would treat as a resource id.
            holder.memberCount.setText("" + org.memberCount);
            holder.feedCount.setText("" + org.feedCount);
            ImageLoader.getInstance().displayImage(org.logo, holder.logo, imageOptions);

            return convertView;
        }

        public static class OrgRowViewHolder {
            View divider;
            ImageView logo;
            TextView name;
            TextView memberCount;
            TextView feedCount;
            View headerDivider;
            View footerDivider;
        }

        /**
         * One options object per adapter; the same default drawable is used while loading, on
         * failure and for an empty URI, so a recycled row shows the placeholder instead of the
         * previous org's logo.
         */
        public DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.image_default)
                .showImageOnFail(R.drawable.image_default)
                .showImageForEmptyUri(R.drawable.image_default)
                .build();
    }
}
