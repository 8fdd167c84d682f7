/*
 * Lists the Plugin rows of the current org in plugin id order through a CursorLoader, turning each
 * cursor into Plugin objects for PluginAdapter. Only the first creation posts ToolsRequest, and
 * its response only toasts an error. A tap opens the plugin's tplUrl in BrowserActivity; plugins
 * with an empty tplUrl open nothing.
 */
package cn.norvevik.qianlong.ui.plugins.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.org.ToolsRequest;
import cn.norvevik.qianlong.model.Plugin;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.SQLiteUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

/**
 * The org's tools: the plugins stored for the current top org, refreshed by ToolsRequest when the
 * screen opens. A tap opens the plugin's page (tplUrl) in BrowserActivity.
 */
public class PluginListActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Filled only in onLoadFinished, emptied before each refill.
     */
    private PluginAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_list);
        setTitle(R.string.tools);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        adapter = new PluginAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Plugin plugin = (Plugin) parent.getItemAtPosition(position);
                if (!TextUtils.isEmpty(plugin.tplUrl)) {
                    startActivity(BrowserActivity.createIntent(PluginListActivity.this, plugin.tplUrl));
                }
            }
        });
        EventBus.getDefault().register(this);
        // The query reads the org id when the loader is created, so restarting uses the current
        // org.
        getSupportLoaderManager().restartLoader(0, null, this);
        // A recreated activity keeps its stored plugins and does not ask the server again.
        if (savedInstanceState == null) {
            new ToolsRequest().post();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so no response reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** The request has already stored the plugins, so the loader refreshes the list by itself. */
    public void onEventMainThread(ToolsRequest.ToolsResponse response) {
        if (response.errcode != 0) {
            showToast(response.errmsg);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The org id goes in as a string selection argument; a null projection returns every
        // column that processCursor needs.
        return new CursorLoader(this, ContentProvider.createUri(Plugin.class, null), null,
                Plugin.COL_TOP_ORG_ID + "=?", new String[]{AccountStore.getInstance().getOrgId() + ""},
                Plugin.COL_PLUGIN_ID + " asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Turned off so clear and addAll do not redraw; notifyDataSetChanged below does it once.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        // processCursor builds one Plugin per cursor row.
        adapter.addAll(SQLiteUtils.processCursor(Plugin.class, cursor));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private static class PluginAdapter extends BaseListAdapter<Plugin> {

        PluginAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused but have no holder, so both views are looked up on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_plugin_item, parent, false);
            }
            Plugin plugin = getItem(position);
            ((TextView) convertView.findViewById(R.id.plugin_name)).setText(plugin.name);
            // The icon loads asynchronously into the possibly recycled view.
            ImageLoader.getInstance().displayImage(plugin.img, (ImageView) convertView.findViewById(R.id.plugin_icon),
                    GenderUtils.ORG_ICON_OPTIONS);
            return convertView;
        }
    }
}
