/*
 * Lists feeds published by users within the signed-in account's top organisation, read from the
 * local feed content provider and refreshed through FeedService. A refresh or load-more request
 * goes out, and the UserFeedListResponse arrives in onEventMainThread and is handled by
 * FeedListController. Loader 7001 is then restarted to query the stored rows again and show them
 * through applyFeedList. The page field marks later-page responses and also sets how many rows the
 * query returns.
 */
package cn.norvevik.qianlong.ui.feed.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.UserFeedListRequest;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.FeedAdvice;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedListController;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.feed.view.UserFeedLayout;
import cn.norvevik.qianlong.ui.feed.view.UserUrlFeedLayout;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class UserFeedListFragment extends BaseFeedFragment implements
		LoaderManager.LoaderCallbacks, PullToRefreshBase.d<ListView> {
	private static final String TAG = "UserFeedListFragment";

	private PullToRefreshListView listView;
	private UserFeedAdapter adapter;
	private FeedListController<Feed> feedHelper;
	private View emptyView;
	/**
	 * 1 after a refresh and raised on each load-more. The value it holds when loadFeeds runs sets
	 * the query's row limit.
	 */
	private int page;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		applyFeedList(loader, (Cursor) data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_user_feed_list,
				container, false);
		bindViews(rootView);
		return rootView;
	}

	private void bindViews(View view) {
		listView = (PullToRefreshListView) view.findViewById(R.id.feed_list);
		emptyView = view.findViewById(R.id.empty_view);
	}

	@Override
	public int getRequestCode() {
		// Also given to UserFeedAdapter as its listType.
		return 6001;
	}

	@Override
	public Feed getFeedItem() {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		adapter = new UserFeedAdapter(getActivity(), getRequestCode());
		feedHelper = new FeedListController<Feed>(getActivity(), listView,
				emptyView, adapter);
		feedHelper.setMode(PullToRefreshBase.Mode.BOTH);
		feedHelper.setLoadingErrorTip(getString(R.string.load_feed_failure));
		feedHelper
				.setRefreshTip(getString(R.string.no_more_history_feeds_prompt));
		feedHelper.setRefreshingLabel(getString(R.string.refreshing_feeds));
		bindListeners();
		loadFeeds();
		// Stored rows are queried first, and then refresh() is called on the controller.
		feedHelper.refresh();
	}

	private void bindListeners() {
		feedHelper.setOnItemClickListener(new UserFeedClickListener());
		feedHelper.setOnRefreshListener(this);
	}

	@Override
	public void onDestroy() {
		feedHelper.release();
		super.onDestroy();
	}

	private void loadFeeds() {
		// Restarting makes onCreateLoader build a new query, with the current page limit and the
		// account's org id.
		getLoaderManager().restartLoader(7001, null, this);
	}

	private void refreshFeeds() {
		page = 1;
		FeedService.requestUserFeeds(null);
	}

	/**
	 * Fallback order: the controller's last id, then the last item's feedId, then a full refresh
	 * when the list has neither, which puts page back to 1.
	 */
	private void loadMoreFeeds() {
		Integer lastId = feedHelper.getLastId();
		if (lastId == null) {
			lastId = feedHelper.getLastItem() == null ? null : feedHelper
					.getLastItem().feedId;
		}
		if (lastId != null) {
			FeedService.requestUserFeeds(lastId);
		} else {
			refreshFeeds();
		}
	}

	@Override
	public void a(PullToRefreshBase<ListView> refreshView) {
		// Resets page to 1 and asks for the newest user feeds with a null lastId.
		refreshFeeds();
	}

	@Override
	public void b(PullToRefreshBase<ListView> refreshView) {
		// page rises before the request, so its response is handled as a later page and the next
		// query allows 20 more rows.
		page++;
		loadMoreFeeds();
	}

	public void onEventMainThread(UserFeedListRequest.UserFeedListResponse response) {
		// The third argument is true when the response held a feed list, and the fourth when page
		// is above 1.
		feedHelper.handleResponse(
				response,
				isResumed(),
				(response.publishPages != null && response.publishPages.feeds != null),
				page > 1);
		// Only a first-page response resets the user count kept by FeedAdvice.
		if (page <= 1) {
			FeedAdvice.resetUserCount();
		}
		// Queries again after each response so the list shows what is now stored.
		loadFeeds();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (7001 == id) {

			StringBuilder projection = new StringBuilder();
			// Keeps feeds that are neither org nor secretary published, belong to the account's
			// top org and are not of type 3 or 4.
			projection.append("feed_is_org_publish").append(" = 0");
			projection.append(" and ").append("feeds.feed_is_secretary_publish")
					.append("=0");
			projection
					.append(" and ")
					.append("feeds.feed_top_org_id")
					.append("=").append(AccountStore.getInstance().getOrgId());
			projection.append(" and ").append("feeds.feed_type")
					.append(" not in ( 3,4)");
			String orderExpr = "feed_feed_id" + " desc ";
			// load every page fetched so far, 20 rows per page
			orderExpr += " limit 0, " + (page * 20);
			loader = new CursorLoader(getActivity(), Feed.CONTENT_FEEDS_URI,
					Feed.FEEDS_PROJECTION, projection.toString(), null,
					orderExpr);
		}
		// Any id other than 7001 returns null.
		return loader;
	}

	@Override
	public void onLoaderReset(Loader loader) {
		Log.i(TAG, "onLoaderReset...");

	}

	public void applyFeedList(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == 7001) {
			List<Feed> list = Feed.parseList(cursor);
			feedHelper.showItems(list);
		}
	}

	/**
	 * Static, with listType supplied by the caller and passed to every row layout; this fragment
	 * passes 6001.
	 */
	public static class UserFeedAdapter extends BaseListAdapter<Feed> {
		private static final int TYPE_FEED = 0;
		private static final int TYPE_URL = 1;
		private final int listType;

		public UserFeedAdapter(Context context, int listType) {
			super(context);
			this.listType = listType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			View v = convertView;
			if (convertView == null) {
				if (type == TYPE_URL) {
					v = new UserUrlFeedLayout(parent.getContext());
				} else {
					v = new UserFeedLayout(parent.getContext());
				}
			}
			Feed item = (Feed) getItem(position);

			// Row 0 gets true as the second argument; every row gets the same listType.
			if (type == TYPE_URL) {
				((UserUrlFeedLayout) v).setFeedContent(item,
						position == 0 ? true : false, listType);
			} else {
				((UserFeedLayout) v).setFeedContent(item,
						position == 0 ? true : false, listType);
			}
			return v;
		}

		@Override
		public int getItemViewType(int position) {
			Feed feed = getItem(position);
			return resolveViewType(feed);
		}

		/**
		 * The URL layout is used only when type is non-null and linkUrl is non-empty.
		 */
		private int resolveViewType(Feed feed) {
			return feed.type != null && !TextUtils.isEmpty(feed.linkUrl) ? TYPE_URL
					: TYPE_FEED;
		}

		/**
		 * Two types let the ListView recycle each layout separately, so the casts in getView
		 * always match the recycled view.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

	}

	/**
	 * Reads the tapped Feed from the parent's adapter and starts FeedDetailActivity with its
	 * feedId and isOrgPublish.
	 */
	public class UserFeedClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView,
				int position, long id) {
			com.umeng.analytics.b_2.b(getActivity(), "feed_list_item_click");
			Feed feed = ((Feed) parent.getAdapter().getItem(position));
			Intent intent = new Intent(getActivity(), FeedDetailActivity.class);
			intent.putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID", feed.feedId);
			intent.putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IS_ORG_PUBLISH", feed.isOrgPublish);
			startActivity(intent);
		}
	}

}
