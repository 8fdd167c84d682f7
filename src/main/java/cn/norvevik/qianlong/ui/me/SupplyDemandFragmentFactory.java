/*
 * Creates the fragment for one tab of MySupplyAndDemandActivity, passing position, type name, org
 * id and user id as arguments. The fragment reads them in onActivityCreated, builds a
 * FeedListController around the pull-to-refresh list, starts the loader and triggers a first
 * refresh. Pulls post SupplyRemandFeedsRequest; each response, filtered by feed type because both
 * tabs receive it, goes to the controller and restarts the loader. The loader's limit grows with
 * page, so the list shows up to page times 20 stored rows.
 */
package cn.norvevik.qianlong.ui.me;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.PagingListResponse;
import cn.norvevik.qianlong.http.feed.SupplyRemandFeedsRequest;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;
import cn.norvevik.qianlong.ui.feed.fragment.BaseFeedFragment;
import cn.norvevik.qianlong.ui.feed.fragment.UserFeedListFragment;
import cn.norvevik.qianlong.ui.feed.util.FeedListController;
import cn.norvevik.qianlong.ui.feed.view.FeedEmptyView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

/**
 * Pages of MySupplyAndDemandActivity: position 0 "SUPPLY" lists the user's have feeds (type 3),
 * position 1 "DEMAND" the want feeds (type 4).
 */
public class SupplyDemandFragmentFactory {

    private static final String ARG_POSITION = "cn.norvevik.qianlong.ui.me.SupplyDemandFragmentFactory.ARG_POSITION";
    private static final String ARG_TYPE = "cn.norvevik.qianlong.ui.me.SupplyDemandFragmentFactory.ARG_TYPE";

    /**
     * A type of "DEMAND" selects want feeds; any other string, null included, selects have feeds.
     * A topOrgId of 0 or less falls back to the current org.
     */
    public static Fragment createFragment(int position, String type, int topOrgId, int userId) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_TYPE, type);
        args.putInt(MySupplyAndDemandActivity.ARG_TOP_ORG_ID, topOrgId);
        args.putInt(MySupplyAndDemandActivity.ARG_USER_ID, userId);
        SupplyDemandFragment fragment = new SupplyDemandFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One user's supply or demand feeds, paged like the other feed lists: pull-down asks
     * SupplyRemandFeedsRequest for the first page, pull-up for the feeds older than the last one;
     * the stored rows of every page fetched so far are then read back through the loader.
     */
    public static class SupplyDemandFragment extends BaseFeedFragment implements
            LoaderManager.LoaderCallbacks<Cursor>, PullToRefreshBase.OnRefreshListener2<ListView> {

        /**
         * Fixed id for this fragment's loader, used by loadFeeds.
         */
        private static final int LOADER_ID = 7011;

        private PullToRefreshListView listView;
        private FeedEmptyView emptyView;
        private FeedListController<Feed> feedHelper;
        private int position;
        /** Feed type: Feed.TYPE_HAVE for "SUPPLY", Feed.TYPE_WANT for "DEMAND". */
        private int type;
        private int topOrgId;
        private int userId;
        /**
         * Number of 20-row pages shown; the loader's limit is page * 20, so page 3 reads rows 0 to
         * 59.
         */
        private int page = 1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_feed_list, container, false);
            listView = (PullToRefreshListView) rootView.findViewById(R.id.feed_list);
            emptyView = (FeedEmptyView) rootView.findViewById(R.id.empty_view);
            return rootView;
        }

        @Override
        public int getRequestCode() {
            // One code per page, so a reply answered in one tab is not handled by the other.
            return 6004 + position;
        }

        @Override
        public Feed getFeedItem() {
            // This list has no single feed of its own, so null is returned.
            return null;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // position is set before super.onActivityCreated, and getRequestCode depends on it.
            position = args.getInt(ARG_POSITION);
            type = "DEMAND".equals(args.getString(ARG_TYPE)) ? Feed.TYPE_WANT : Feed.TYPE_HAVE;
            // A missing argument gives -1, which falls to the current org just like 0.
            topOrgId = args.getInt(MySupplyAndDemandActivity.ARG_TOP_ORG_ID, -1);
            if (topOrgId <= 0) {
                topOrgId = AccountStore.getInstance().getOrgId();
            }
            // Absent user id stays -1 and is used as-is in the query and the request.
            userId = args.getInt(MySupplyAndDemandActivity.ARG_USER_ID, -1);
            super.onActivityCreated(savedInstanceState);
            emptyView.setEmptyTip(getString(type == Feed.TYPE_WANT ? R.string.demand_empty_tip : R.string.supply_empty_tip));

            // The adapter gets this tab's request code.
            feedHelper = new FeedListController<Feed>(getActivity(), listView, emptyView,
                    new UserFeedListFragment.UserFeedAdapter(getActivity(), getRequestCode()));
            // BOTH enables pull-down for the first page and pull-up for older feeds.
            feedHelper.setMode(PullToRefreshBase.Mode.BOTH);
            feedHelper.setLoadingErrorTip(getString(R.string.load_feed_failure));
            feedHelper.setRefreshTip(getString(R.string.no_more_history_feeds_prompt));
            feedHelper.setRefreshingLabel(getString(R.string.refreshing_feeds));
            feedHelper.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Feed feed = (Feed) parent.getAdapter().getItem(position);
                    startActivity(FeedDetailActivity.createIntent(getActivity(), feed.feedId));
                }
            });
            feedHelper.setOnRefreshListener(this);
            // The loader shows the stored rows first, then the refresh asks the server for new
            // ones.
            loadFeeds();
            feedHelper.refresh();
        }

        @Override
        public void onDestroy() {
            // feedHelper is null when onActivityCreated never ran.
            if (feedHelper != null) {
                feedHelper.release();
            }
            super.onDestroy();
        }

        private void loadFeeds() {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Back to 1 so the loader's limit shrinks to the first 20 rows again.
            page = 1;
            request(null);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Falls back to the feed id of the last shown item; with neither there is nothing
            // older to ask for, so the spinner stops and page is unchanged.
            Integer lastId = feedHelper.getLastId();
            if (lastId == null && feedHelper.getLastItem() != null) {
                lastId = feedHelper.getLastItem().feedId;
            }
            if (lastId == null) {
                refreshView.onRefreshComplete();
                return;
            }
            // Raised before posting so the response sees page > 1 and handles it as a pull-up.
            page++;
            request(lastId);
        }

        private void request(Integer lastId) {
            // Both the viewed user's id and the signed-in user's id are sent.
            SupplyRemandFeedsRequest request = new SupplyRemandFeedsRequest(type, userId,
                    AccountStore.getInstance().getUserId());
            request.setPageSize(20);
            request.setLastId(lastId);
            request.post();
        }

        public void onEventMainThread(SupplyRemandFeedsRequest.SupplyRemandFeedsResponse response) {
            // Both tabs are subscribed; feedType is only left unset by a success without a page.
            if (response.feedType != type
                    && (response.feedType == Feed.TYPE_HAVE || response.feedType == Feed.TYPE_WANT)) {
                return;
            }
            // The feed response is copied into a PagingListResponse, the type the controller
            // handles.
            PagingListResponse paging = new PagingListResponse();
            paging.errcode = response.errcode;
            paging.errmsg = response.errmsg;
            paging.lastId = response.lastId;
            paging.pageNumber = response.myPages == null ? null : response.myPages.pageNumber;
            // No page, no feed list or an empty one all mean nothing more to load.
            boolean noMore = response.myPages == null || response.myPages.feeds == null
                    || response.myPages.feeds.isEmpty();
            feedHelper.handleResponse(paging, isResumed(), !noMore, page > 1);
            // Example: a pull-up from page 1 to 2 that returns nothing sets page back to 1, so the
            // limit stays 20 and a later pull-up asks again.
            if (noMore && page > 1) {
                page--;
            }
            // Restarted so the query uses the current page limit and picks up the rows the request
            // stored.
            loadFeeds();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The limit is appended to the sort clause; rows come newest feed id first, filtered
            // by org, user and type.
            return new CursorLoader(getActivity(), Feed.CONTENT_FEEDS_URI, Feed.FEEDS_PROJECTION,
                    "feed_top_org_id = ? and feeds.feed_user_id = ? and feeds.feed_type = ?",
                    new String[] { String.valueOf(topOrgId), String.valueOf(userId), String.valueOf(type) },
                    "feed_feed_id desc limit 0, " + page * 20);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The whole cursor is parsed and handed to the controller to display.
            List<Feed> feeds = Feed.parseList(cursor);
            feedHelper.showItems(feeds);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }
}
