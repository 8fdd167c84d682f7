/*
 * Shows the relatives rows of the current org, newest update first, through a CursorLoader whose
 * cursor is copied into RelatedAdapter as RelativeEntry objects. The first creation and every
 * pull-down post RelatedMeRequest, and its response only stops the spinner and toasts an error.
 * Each pause turns the org's new entries into read ones and notifies the table's URI so loaders
 * watching it requery. Tapping a row opens the feed detail of its feed id. EventBus registration
 * in onCreate is paired with unregistering in onDestroy.
 */
package cn.norvevik.qianlong.ui.me;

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
import cn.norvevik.qianlong.http.feed.RelatedMeRequest;
import cn.norvevik.qianlong.model.RelativeEntry;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.util.EmoticonUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.TimeFormatUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Update;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

/**
 * The "related to me" list: the replies and reactions to the user's feeds and comments in the
 * current org, newest first, read from the relatives table joined with users. Opening the screen
 * (and pulling down) asks RelatedMeRequest for fresh rows; leaving it marks every entry of the org
 * as read, which clears the Me tab's badge.
 */
public class RelateToMeActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * The only loader of this activity; onCreate restarts it under this id.
     */
    private static final int LOADER_ID = 0;

    private PullToRefreshListView listView;
    private RelatedAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relate_to_me);
        setTitle(R.string.my_refers);
        listView = (PullToRefreshListView) findViewById(R.id.list);
        // Only pull-down is enabled, which is why onPullUpToRefresh stays empty and the list has
        // no paging.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.refreshing_data));
        // Shown while the adapter holds no entries, for example before the first load finishes.
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnRefreshListener(this);
        adapter = new RelatedAdapter(this);
        listView.setAdapter(adapter);
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries without a feed id are left alone, since FeedDetailActivity needs one.
                RelativeEntry entry = (RelativeEntry) parent.getAdapter().getItem(position);
                if (entry != null && entry.feedId != null) {
                    startActivity(FeedDetailActivity.createIntent(RelateToMeActivity.this, entry.feedId));
                }
            }
        });
        // Registered before the first refresh is started below, so the response to that request
        // reaches onEventMainThread.
        EventBus.getDefault().register(this);
        // onCreateLoader reads the org id each time the loader is created, so restarting queries
        // the org that is current now.
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        // Only a fresh start asks the server; setRefreshing shows the spinner and calls
        // onPullDownToRefresh through the listener set above. A recreated activity keeps the
        // stored rows and skips the request.
        if (savedInstanceState == null) {
            listView.setRefreshing();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Everything listed has been seen: clear the flag, and requery the loaders on this table
        // (MeFragment's badge among them).
        new Update(RelativeEntry.class).set(RelativeEntry.COL_IS_NEW + "=?", 0)
                .where(RelativeEntry.COL_TOP_ORG_ID + "=? and " + RelativeEntry.COL_IS_NEW + "=?",
                        AccountStore.getInstance().getOrgId(), 1)
                .execute();
        // The Update writes straight to the table, so this notification is what makes loaders on
        // the relatives URI see the cleared flag; the null observer means none is excluded.
        getContentResolver().notifyChange(ContentProvider.createUri(RelativeEntry.class, null), null);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so no response is delivered to an activity being destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Only posts; the spinner is stopped when the response arrives in onEventMainThread.
        new RelatedMeRequest().post();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    /**
     * The request has already stored the rows, so the loader refreshes the list by itself; only
     * the refresh state and a failure are handled here.
     */
    public void onEventMainThread(RelatedMeRequest.RelatedMeResponse response) {
        // Called on success and failure alike so the spinner never stays on.
        listView.onRefreshComplete();
        if (response.errcode != 0) {
            showToast(response.errmsg);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows of one org, ordered by update time descending, with the joined columns of
        // RELATED_PROJECTION that readFromCursor expects.
        return new CursorLoader(this, RelativeEntry.CONTENT_RELATED_URI, RelativeEntry.RELATED_PROJECTION,
                RelativeEntry.COL_TOP_ORG_ID + "=?", new String[] { String.valueOf(AccountStore.getInstance().getOrgId()) },
                RelativeEntry.COL_UPDATE_TIME + " desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Turned off so clear and each add do not redraw; the single notifyDataSetChanged at the
        // end does it once.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        // A redelivered cursor may already sit past its last row, so it is rewound before the loop
        // walks it from the first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            RelativeEntry entry = new RelativeEntry();
            entry.readFromCursor(cursor);
            adapter.add(entry);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Binds one RelativeEntry per row, reusing recycled rows through ViewHolder.
     */
    private static class RelatedAdapter extends BaseListAdapter<RelativeEntry> {

        RelatedAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are looked up only when a row is inflated; recycled rows get them back from
            // the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_relate_me, parent, false);
                holder = new ViewHolder();
                holder.portrait = (PortraitView) convertView.findViewById(R.id.portrait);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.feedImage = (ImageView) convertView.findViewById(R.id.feed_image);
                holder.feedContent = (TextView) convertView.findViewById(R.id.feed_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RelativeEntry entry = getItem(position);
            holder.portrait.setPortraitAndCredit(entry.portrait, GenderUtils.getPortraitOptions(entry.gender), entry.credit);
            holder.name.setText(entry.realname == null ? "" : entry.realname);
            holder.time.setText(entry.updatedTime == null ? "" : TimeFormatUtils.formatRelativeTime(entry.updatedTime));
            // Types 1 and 2 are the fixed reactions (support, hehe); the others carry text.
            Integer type = entry.commentType;
            // The null check comes first because comparing a null Integer with an int would throw
            // while unboxing.
            if (type != null && type == 1) {
                holder.content.setText(R.string.comment_support);
            } else if (type != null && type == 2) {
                holder.content.setText(R.string.comment_hehe);
            } else {
                holder.content.setText(entry.content == null ? ""
                        : EmoticonUtils.buildEmoticonText(getContext(), entry.content));
            }
            // The feed is shown by its picture (or link image) when it has one, otherwise by text.
            String image = !TextUtils.isEmpty(entry.picUrl) ? entry.picUrl : entry.linkImage;
            // Both branches set both visibilities because a recycled row may still carry the other
            // state. Example: picUrl empty and linkImage set shows the link image and hides the
            // text.
            if (!TextUtils.isEmpty(image)) {
                holder.feedImage.setVisibility(View.VISIBLE);
                holder.feedContent.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(image, holder.feedImage, GenderUtils.FEED_IMAGE_OPTIONS);
            } else {
                holder.feedImage.setVisibility(View.GONE);
                holder.feedContent.setVisibility(View.VISIBLE);
                // Feed text wins over the link title; if both are missing the view is cleared.
                String text = !TextUtils.isEmpty(entry.feedContent) ? entry.feedContent : entry.linkTitle;
                holder.feedContent.setText(text == null ? "" : EmoticonUtils.buildEmoticonText(getContext(), text));
            }
            return convertView;
        }
    }

    /**
     * Caches the row's views so getView skips findViewById on recycled rows.
     */
    private static class ViewHolder {
        PortraitView portrait;
        TextView name;
        TextView content;
        TextView time;
        ImageView feedImage;
        TextView feedContent;
    }
}
