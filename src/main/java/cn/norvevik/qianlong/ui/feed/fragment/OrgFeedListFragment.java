/*
 * Shows a pull-to-refresh list of organisation feeds. The rows are read from the local feed
 * content provider, and new pages are requested over the network. onActivityCreated picks the
 * source from the arguments: secretary feeds when the tag is INDENTIFY_FEATURED, otherwise org
 * feeds, limited to type 8 for INDENTIFY_ACTIVITY. Responses arrive in the onEventMainThread
 * methods, which pass them to FeedListController and then restart loader 7007, whose cursor is
 * parsed and shown by applyFeedList. The page field is shared by the refresh callbacks, the
 * requests and the response handling.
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
import cn.norvevik.qianlong.entity.FeedListResult;
import cn.norvevik.qianlong.http.PagingListResponse;
import cn.norvevik.qianlong.http.feed.OrgFeedsRequest;
import cn.norvevik.qianlong.http.feed.SecretaryFeedsRequest;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.FeedAdvice;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedListController;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.feed.view.FeedEmptyView;
import cn.norvevik.qianlong.ui.feed.view.OrgFeedLayout;
import cn.norvevik.qianlong.ui.feed.view.OrgUrlFeedLayout;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class OrgFeedListFragment extends BaseFeedFragment implements
		LoaderManager.LoaderCallbacks, PullToRefreshBase.d<ListView> {
	private static final String TAG = "UserFeedListFragment";
	// OrgFeedListActivity tags: MIEN = org feeds (tab 1), ACTIVITY = org parties (tab 2),
	// FEATURED = secretary feeds (tab 0). Without arguments (main feed tab): org feeds of the
	// current org.
	public static final String INDENTIFY_MIEN = OrgFeedListFragment.class.getName() + ".INDENTIFY_MIEN";
	public static final String INDENTIFY_ACTIVITY = OrgFeedListFragment.class.getName() + ".INDENTIFY_ACTIVITY";
	public static final String INDENTIFY_FEATURED = OrgFeedListFragment.class.getName() + ".INDENTIFY_FEATURED";
	private static final String ARG_TAG = OrgFeedListFragment.class.getName() + ".ARG_TAG";
	private static final String ARG_TOP_ORG_ID = OrgFeedListFragment.class.getName() + ".ARG_TOP_ORG_ID";

	private PullToRefreshListView listView;
	private OrgFeedAdapter adapter;
	private FeedListController<Feed> feedHelper;
	private FeedEmptyView emptyView;
	/**
	 * Top organisation whose feeds are listed: taken from ARG_TOP_ORG_ID, or from the signed-in
	 * account's org id when that argument is absent.
	 */
	private int orgId;
	/**
	 * Set to 1 by a refresh and raised by one on each load-more; a value above 1 marks a response
	 * as a later page and skips the org count reset.
	 */
	private int page;
	/**
	 * True only for the INDENTIFY_FEATURED tag; it switches the request, the accepted response and
	 * the loader query to secretary feeds.
	 */
	private boolean featured;
	private Integer type; // null: all types but 3 and 4

	/**
	 * Both arguments are read in onActivityCreated. A tag other than the INDENTIFY_ constants, or
	 * null, gives org feeds of every allowed type.
	 */
	public static OrgFeedListFragment newInstance(String tag, int topOrgId) {
		OrgFeedListFragment fragment = new OrgFeedListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TAG, tag);
		args.putInt(ARG_TOP_ORG_ID, topOrgId);
		fragment.setArguments(args);
		return fragment;
	}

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
		emptyView = (FeedEmptyView) view.findViewById(R.id.empty_view);
	}

	@Override
	public int getRequestCode() {
		// Passed to every row layout by OrgFeedAdapter.
		return 6011;
	}

	@Override
	public Feed getFeedItem() {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Without arguments the bundle is empty, so orgId falls back to AccountStore and the tag
		// is null, which gives the unfiltered org list.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		orgId = args.getInt(ARG_TOP_ORG_ID, AccountStore.getInstance().getOrgId());
		String tag = args.getString(ARG_TAG);
		featured = INDENTIFY_FEATURED.equals(tag);
		type = INDENTIFY_ACTIVITY.equals(tag) ? Integer.valueOf(8) : null;
		// A secretary list keeps the empty view's default tip.
		if (!featured) {
			emptyView.setEmptyTip(getString(type == null ? R.string.empty_org_feed_mien_tip
					: R.string.empty_org_feed_activity_tip));
		}
		adapter = new OrgFeedAdapter(getActivity());
		feedHelper = new FeedListController<Feed>(getActivity(), listView,
				emptyView, adapter);
		feedHelper.setMode(PullToRefreshBase.Mode.BOTH);
		feedHelper.setLoadingErrorTip(getString(R.string.load_feed_failure));
		feedHelper
				.setRefreshTip(getString(R.string.no_more_history_feeds_prompt));
		feedHelper.setRefreshingLabel(getString(R.string.refreshing_feeds));
		bindListeners();
		// The stored rows are queried through loader 7007 first, and then refresh() is called on
		// the controller.
		loadFeeds();
		feedHelper.refresh();
	}

	private void bindListeners() {
		feedHelper.setOnItemClickListener(new OrgFeedClickListener());
		feedHelper.setOnRefreshListener(this);
	}

	@Override
	public void onDestroy() {
		// The controller is released before the base class tears the fragment down.
		feedHelper.release();
		super.onDestroy();
	}

	private void loadFeeds() {
		// restartLoader, unlike initLoader, rebuilds the query each time, so it uses the current
		// featured, type and orgId values and a fresh time in the stick condition.
		getLoaderManager().restartLoader(7007, null, this);
	}

	private void refreshFeeds() {
		page = 1;
		requestFeeds(null);
	}

	/**
	 * Pages from the oldest id shown: the controller's last id, else the feedId of its last item.
	 * When both are null, for example on an empty list, it falls back to a full refresh, which
	 * also puts page back to 1.
	 */
	private void loadMoreFeeds() {
		Integer lastId = feedHelper.getLastId();
		if (lastId == null) {
			lastId = feedHelper.getLastItem() == null ? null : feedHelper
					.getLastItem().feedId;
		}
		if (lastId != null) {
			requestFeeds(lastId);
		} else {
			refreshFeeds();
		}
	}

	/**
	 * A null lastId asks for the newest feeds. Secretary feeds are posted directly in pages of 20,
	 * and org feeds go through FeedService with the current type.
	 */
	private void requestFeeds(Integer lastId) {
		if (featured) {
			SecretaryFeedsRequest request = new SecretaryFeedsRequest(orgId);
			request.setPageSize(20);
			request.setLastId(lastId);
			request.post();
		} else {
			FeedService.requestOrgFeeds(orgId, type, lastId);
		}
	}

	@Override
	public void a(PullToRefreshBase<ListView> refreshView) {
		refreshFeeds();
	}

	@Override
	public void b(PullToRefreshBase<ListView> refreshView) {
		page++;
		loadMoreFeeds();
	}

	public void onEventMainThread(OrgFeedsRequest.OrgFeedsResponse response) {
		// Each list answers only its own request: same source and same type.
		if (featured || (type == null ? response.type != null : !type.equals(response.type))) {
			return;
		}
		applyResponse(response, response.publishPages);
		// Only a first-page response resets the org count kept by FeedAdvice.
		if (page <= 1) {
			FeedAdvice.resetOrgCount();
		}
	}

	/**
	 * A secretary response has no type to match, so only the featured list applies it.
	 */
	public void onEventMainThread(SecretaryFeedsRequest.SecretaryFeedsResponse response) {
		if (featured) {
			applyResponse(response, response.publishPages);
		}
	}

	/**
	 * The third flag is true when the response held a feed list, and the fourth when page is above
	 * 1. The loader is restarted afterwards so the shown list is read back from the provider.
	 */
	private void applyResponse(PagingListResponse response, FeedListResult pages) {
		feedHelper.handleResponse(response, isResumed(),
				(pages != null && pages.feeds != null), page > 1);
		loadFeeds();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (7007 == id) {

			// The builder collects the selection clause handed to the CursorLoader.
			StringBuilder projection = new StringBuilder();
			// Secretary feeds skip the org clause and bind orgId as the only selection argument.
			if (featured) {
				return new CursorLoader(getActivity(), Feed.CONTENT_FEEDS_URI, Feed.FEEDS_PROJECTION,
						"feeds.feed_is_secretary_publish=1 and feed_top_org_id=?",
						new String[] { String.valueOf(orgId) }, "feed_feed_id desc ");
			}
			projection.append("feed_is_org_publish").append("=1");
			// stuck feeds only show once their stick time has expired
			projection
					.append(" and (")
					.append("feed_is_stick")
					.append("=0 or ")
					.append("feed_expire_time")
					.append("<=")
					.append(System.currentTimeMillis())
					.append(" ) and ")
					.append("feed_top_org_id")
					.append("=")
					.append(orgId);
			// Types 3 and 4 never appear. For orgId 12 and type 8, the clause ends in
			// "feed_top_org_id=12 and feeds.feed_type not in ( 3,4) and feeds.feed_type=?", with
			// "8" as its only argument.
			projection.append(" and ").append("feeds.feed_type")
					.append(" not in ( 3,4)");
			if (type != null) {
				projection.append(" and feeds.feed_type=?");
			}

			// Newest first by feed id, with no row limit, so every stored feed that matches is
			// returned.
			loader = new CursorLoader(getActivity(),
					Feed.CONTENT_FEEDS_URI, Feed.FEEDS_PROJECTION,
					projection.toString(), type == null ? null : new String[] { String.valueOf(type) }, "feed_feed_id desc ");
		}
		// Any id other than 7007 returns null.
		return loader;
	}

	@Override
	public void onLoaderReset(Loader loader) {
		Log.i(TAG, "onLoaderReset...");
	}

	public void applyFeedList(Loader<Cursor> loader, Cursor cursor) {
		// Cursors from other loader ids are ignored.
		if (loader.getId() == 7007) {
			List<Feed> list = Feed.parseList(cursor);
			feedHelper.showItems(list);
		}
	}

	/**
	 * Two row layouts are chosen per feed. getViewTypeCount returns 2, so the ListView only hands
	 * back a recycled view of the same type, which keeps the casts in getView valid.
	 */
	private class OrgFeedAdapter extends BaseListAdapter<Feed> {
		private static final int TYPE_FEED = 0;
		private static final int TYPE_URL = 1;

		public OrgFeedAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			View v = convertView;
			if (convertView == null) {
				if (type == TYPE_URL) {
					v = new OrgUrlFeedLayout(parent.getContext());
				} else {
					v = new OrgFeedLayout(parent.getContext());
				}
			}
			Feed item = getItem(position);

			// The second argument is true only for the first row.
			if (type == TYPE_URL) {
				((OrgUrlFeedLayout) v).setFeedContent(item,
						position == 0 ? true : false, getRequestCode());
			} else {
				((OrgFeedLayout) v).setFeedContent(item,
						position == 0 ? true : false, getRequestCode());
			}
			return v;
		}

		@Override
		public int getItemViewType(int position) {
			Feed feed = getItem(position);
			return resolveViewType(feed);
		}

		/**
		 * A feed with a non-null type and a non-empty linkUrl uses the URL layout; a null type or
		 * an empty link gives the plain layout.
		 */
		private int resolveViewType(Feed feed) {
			return feed.type != null && !TextUtils.isEmpty(feed.linkUrl) ? TYPE_URL
					: TYPE_FEED;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

	}

	/**
	 * Takes the Feed at the clicked position from the parent's adapter and starts
	 * FeedDetailActivity with its feedId and isOrgPublish as extras.
	 */
	public class OrgFeedClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView,
				int position, long id) {
			com.umeng.analytics.b_2.b(getActivity(), "feed_list_item_click");
			Feed feed = (Feed) parent.getAdapter().getItem(position);
			Intent intent = new Intent(getActivity(), FeedDetailActivity.class);
			intent.putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID", feed.feedId);
			intent.putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IS_ORG_PUBLISH", feed.isOrgPublish);
			startActivity(intent);
		}
	}

}
