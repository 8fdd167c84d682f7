/*
 * Shows feeds from the local Feed table through a CursorLoader and fetches more from the server
 * with FeedsRequest. In onActivityCreated it reads the feed type, wires a FeedListController to
 * the list, shows the stored rows first and then triggers a refresh. The two refresh callbacks, a
 * and b, set the page and post a request. Each FeedsResponse arriving through onEventMainThread
 * goes to the controller and restarts the loader. The page counter links both sides: it numbers
 * the request and sets the row limit of the local query.
 */
package cn.norvevik.qianlong.ui.feed.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.FeedsRequest;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedListController;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Member feeds of the current org of one type (FeedListActivity): 8 party, 3 supply, 4 demand,
 * or -1 for every other type (the image-text entry). Fetched with FeedsRequest, shown from the
 * local Feed table.
 */
public class FeedListFragment extends BaseFeedFragment implements
		LoaderManager.LoaderCallbacks, PullToRefreshBase.d<ListView> {
	/**
	 * Prefixed with the class name so the key cannot clash with other arguments.
	 */
	private static final String ARG_FEED_TYPE = FeedListFragment.class.getName() + ".ARG_FEED_TYPE";

	private PullToRefreshListView listView;
	private View emptyView;
	private FeedListController<Feed> feedHelper;
	private int feedType;
	/**
	 * Page numbers start at 1; a resets the page, b advances it, and onCreateLoader reads it to
	 * size the local query.
	 */
	private int page = 1;

	public static FeedListFragment newInstance(int feedType) {
		FeedListFragment fragment = new FeedListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_FEED_TYPE, feedType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_user_feed_list, container, false);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.feed_list);
		emptyView = rootView.findViewById(R.id.empty_view);
		return rootView;
	}

	@Override
	public int getRequestCode() {
		return 6004;
	}

	@Override
	public Feed getFeedItem() {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments the fragment falls back to -1, the all-other-types mode.
		feedType = getArguments() == null ? -1 : getArguments().getInt(ARG_FEED_TYPE, -1);
		feedHelper = new FeedListController<Feed>(getActivity(), listView, emptyView,
				new UserFeedListFragment.UserFeedAdapter(getActivity(), getRequestCode()));
		feedHelper.setMode(PullToRefreshBase.Mode.BOTH);
		feedHelper.setLoadingErrorTip(getString(R.string.load_feed_failure));
		feedHelper.setRefreshTip(getString(R.string.no_more_history_feeds_prompt));
		feedHelper.setRefreshingLabel(getString(R.string.refreshing_feeds));
		feedHelper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				com.umeng.analytics.b_2.b(getActivity(), "feed_list_item_click");
				// Read through the parent's adapter, so that any header rows the list adds are
				// counted in position.
				Feed feed = (Feed) parent.getAdapter().getItem(position);
				startActivity(new Intent(getActivity(), FeedDetailActivity.class)
						.putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID", feed.feedId));
			}
		});
		feedHelper.setOnRefreshListener(this);
		// Shows what is already stored before the refresh fetches from the server.
		loadFeeds();
		feedHelper.refresh();
	}

	@Override
	public void onDestroy() {
		if (feedHelper != null) feedHelper.release();
		super.onDestroy();
	}

	private void loadFeeds() {
		// restartLoader, not initLoader, so onCreateLoader runs again and picks up the current
		// page and its larger limit.
		getLoaderManager().restartLoader(7003, null, this);
	}

	private void requestFeeds(Integer lastId) {
		FeedsRequest request = new FeedsRequest();
		// A negative type puts no type on the request; the local query excludes types 8, 3 and 4
		// instead.
		request.setType(feedType < 0 ? null : feedType);
		request.setPageNumber(page);
		request.setPageSize(20);
		request.setLastId(lastId);
		request.post();
	}

	@Override
	public void a(PullToRefreshBase<ListView> refreshView) {
		// Back to the first page, with no last id.
		page = 1;
		requestFeeds(null);
	}

	@Override
	public void b(PullToRefreshBase<ListView> refreshView) {
		// Uses the controller's last id when it has one, otherwise the id of the last feed shown;
		// it stays null on an empty list.
		Integer lastId = feedHelper.getLastId();
		if (lastId == null && feedHelper.getLastItem() != null) {
			lastId = feedHelper.getLastItem().feedId;
		}
		// Advanced before the request, so the reload after the response reads page * 20 rows: at
		// page 3 the limit is "0, 60".
		page++;
		requestFeeds(lastId);
	}

	public void onEventMainThread(FeedsRequest.FeedsResponse response) {
		// Passes whether the response carried feeds and whether it answered a later page rather
		// than page 1.
		feedHelper.handleResponse(response, isResumed(),
				(response.publishPages != null && response.publishPages.feeds != null), page > 1);
		// Reloads after every response, whatever it held, so the local rows and the new limit are
		// applied.
		loadFeeds();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String orgId = String.valueOf(AccountStore.getInstance().getOrgId());
		// Only member posts: org and secretary flags are 0. For type -1 the args are {orgId}; for
		// type 3 they are {orgId, "3"}. The limit rides in the sort order because CursorLoader
		// takes no limit argument.
		String where = "feeds.feed_is_org_publish=0 and feeds.feed_is_secretary_publish=0 and feeds.feed_top_org_id=?"
				+ (feedType < 0 ? " and feeds.feed_type not in (8,3,4)" : " and feeds.feed_type=?");
		// every page fetched so far, 20 rows per page
		return new CursorLoader(getActivity(), Feed.CONTENT_FEEDS_URI, Feed.FEEDS_PROJECTION, where,
				feedType < 0 ? new String[] { orgId } : new String[] { orgId, String.valueOf(feedType) },
				"feed_feed_id desc limit 0, " + (page * 20));
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Parses the cursor into a list of Feed objects, so the controller holds no cursor.
		feedHelper.showItems(Feed.parseList((Cursor) data));
	}

	/**
	 * Nothing to release, because onLoadFinished keeps no reference to the cursor.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}
}
