/*
 * Shows a paged list of one user's feeds in the current top org, with pull-down refresh and
 * pull-up to load more. Each pull posts a MyFeedRequest for the current page. The response reaches
 * onEventMainThread, which waits 1.5 seconds before handling it. On success it restarts loader
 * 7001, which reads the newest page*20 stored feeds and passes them to FeedListController. page is
 * the shared state: it is raised before loading more and lowered again on an error or an empty
 * result.
 */
package cn.norvevik.qianlong.ui.me;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.feed.MyFeedRequest;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;
import cn.norvevik.qianlong.ui.feed.fragment.BaseFeedFragment;
import cn.norvevik.qianlong.ui.feed.fragment.UserFeedListFragment;
import cn.norvevik.qianlong.ui.feed.util.FeedListController;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.util.CommonUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MyFeedsFragment extends BaseFeedFragment implements LoaderManager.LoaderCallbacks,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private static final String TAG = "MyFeedsFragment";
	private PullToRefreshListView feedListView;
	private FeedListController<Feed> feedListController;
	private List<Feed> feeds;
	/**
	 * Created in onActivityCreated with this fragment's request code and handed to the list
	 * controller.
	 */
	public UserFeedListFragment.UserFeedAdapter feedAdapter;
	private View emptyView;

	private int userId;
	private String pageName = "FeedPage";

	/**
	 * Number of 20-feed pages requested so far; it also sets the loader's row limit (page*20).
	 */
	public int page = 1;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadFinished(loader, (Cursor) data);
	}

	public void onEventMainThread(final MyFeedRequest.MyFeedResponse response) {
		// Handles the response 1500 ms later through a Handler on the thread that delivered the
		// event.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// If the view is gone or the fragment is paused, only the page counter is
				// corrected. For example, page 3 with a nonzero errcode becomes 2, and page 1
				// never goes lower.
				if (feedListView == null || !isResumed()) {
					if (page > 1 && (response.errcode != 0 || (response.myPublishPages != null
							&& response.myPublishPages.feeds == null))) {
						page--;
					}
					return;
				}
				// Stops the refresh spinner for every outcome below.
				feedListView.onRefreshComplete();
				if (response.errcode != 0) {
					if (page > 1) {
						page--;
					}
					if (!TextUtils.isEmpty(response.errmsg)) {
						CommonUtils.showToast(MyFeedsFragment.this.getActivity(), response.errmsg);
					} else {
						CommonUtils.showToast(MyFeedsFragment.this.getActivity(),
								getString(R.string.load_feed_failure));
					}
				} else if(response.myPublishPages != null && response.myPublishPages.feeds == null
						&& page > 1) {
					CommonUtils.showToast(MyFeedsFragment.this.getActivity(), 
							getString(R.string.no_more_feeds_prompt));
					page--;
				} else {
					// Success: re-query the local store, whose limit now covers page*20 rows.
					restartFeedLoader();
				}
			}

		}, 1500);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_feed_list, container, false);
		initViews(contentView);
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(pageName);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd(pageName);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The controller is released in onDestroy, not onDestroyView, because it was created once
		// in onActivityCreated.
		feedListController.release();
		super.onDestroy();
	}

	private void initViews(View contentView) {
		feedListView = (PullToRefreshListView) contentView.findViewById(R.id.feed_list);
		feedListView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.refreshing_data));
		feedListView.setMode(PullToRefreshBase.Mode.BOTH);
		emptyView = contentView.findViewById(R.id.empty_view);
	}

	private void bindListeners() {
		feedListController.setOnItemClickListener(new FeedItemClickListener());
		feedListController.setOnRefreshListener(this);
	}

	@Override
	public int getRequestCode() {
		return 6003;
	}

	@Override
	public Feed getFeedItem() {
		return null;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			// Without arguments userId stays 0. That skips the title and menu setup and makes the
			// loader query feed_user_id = 0.
			userId = arguments.getInt("cn.norvevik.qianlong.ui.feed.FeedConstants.PARAM_USER_ID");
		}
		setHasOptionsMenu(true);

		feedAdapter = new UserFeedListFragment.UserFeedAdapter(this.getActivity(), this.getRequestCode());
		// Built here because it needs the list and empty views from onCreateView; the listeners
		// can only be bound after it exists.
		feedListController = new FeedListController<Feed>(getActivity(), feedListView,
				emptyView, feedAdapter);
		feedListController.setMode(PullToRefreshBase.Mode.BOTH);
		feedListController.setLoadingErrorTip(getString(R.string.load_feed_failure));
		feedListController.setRefreshTip(getString(R.string.no_more_history_feeds_prompt));
		feedListController.setRefreshingLabel(getString(R.string.refreshing_feeds));
		bindListeners();

		// Shows stored feeds at once, then asks the controller to refresh.
		restartFeedLoader();
		feedListController.refresh();
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		if (userId != 0) {
			ActionBar actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
			String title = "";
			// The current user's own list gets the add-feed menu; another user's list gets a title
			// with that user's realname from the local store.
			if (userId == AccountStore.getInstance().getUserId()) {
				title = getString(R.string.my_feeds);
				inflater.inflate(R.menu.menu_feed_list, menu);
			} else {
				title = getString(R.string.whose_feed, User.findByUserId(userId).realname);
			}
			actionBar.setTitle(title);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		switch (item.getItemId()) {
			case R.id.action_feed_menu:
				FeedService.showAddMenu((SherlockFragmentActivity) this.getActivity());
				break;

			default:
				isHandled = super.onOptionsItemSelected(item);
				break;
		}
		return isHandled;
	}

	protected void restartFeedLoader() {
		// Loader 7001 is rebuilt on each restart, so its limit follows the current page.
		getLoaderManager().restartLoader(7001, null, this);
	}

	private void refreshFeeds() {
			// Refreshing always starts over at page 1, with 20 feeds per request.
			page = 1;
		    new MyFeedRequest(null, page, 20).post();
	}

	private void loadMoreFeeds() {
			new MyFeedRequest(null, page, 20).post();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refreshFeeds();

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// page is raised before the request; the response handler lowers it again on an error or
		// an empty result.
		page++;
		loadMoreFeeds();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		CursorLoader cursorLoader = null;
		final long orgId = AccountStore.getInstance().getOrgId();
		final long currentUserId = AccountStore.getInstance().getUserId();

		switch (id) {
			case 7001: {

				// Filters by top org and the user's id and leaves out feed types 3 and 4; the ids
				// are concatenated into the clause.
				String where = "feed_top_org_id = " + orgId;
				where += " and feeds.feed_user_id = " + userId;
				where += " and feeds.feed_type not in ( 3,4)";
				String orderBy = "feed_feed_id desc ";
				// Takes the newest rows by feed id. For example, page 3 gives "limit 0, 60".
				orderBy += " limit 0, " + page * 20;
				cursorLoader = new CursorLoader(getActivity(), Feed.CONTENT_FEEDS_URI,
						Feed.FEEDS_PROJECTION, where, null, orderBy);
				loader = cursorLoader;
			}
				break;
		}
		return loader;
	}

	public void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case 7001:
				// Parses every row of the cursor and passes the list to the controller.
				List<Feed> feeds = Feed.parseList(cursor);
				feedListController.showItems(feeds);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		Log.i(TAG, "onLoaderReset...");
	}

	/**
	 * 点击列表item进入详情页面
	 */
	private class FeedItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MobclickAgent.onEvent(MyFeedsFragment.this.getActivity(), "feed_list_item_click");
			// Gets the feed from the parent's adapter at the clicked position and opens its detail
			// screen by feedId.
			Feed feedItem = (Feed) parent.getAdapter().getItem(
					position);
			Intent intent = new Intent(MyFeedsFragment.this.getActivity(), FeedDetailActivity.class);
			intent.putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID", feedItem.feedId);
			startActivity(intent);
		}
	}

}
