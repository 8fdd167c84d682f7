package cn.norvevik.qianlong.ui.feed.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.norvevik.qianlong.http.PagingListResponse;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.activeandroid.util.Log;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * PullToRefreshListView controller handles paging display actions.
 */
public class FeedListController<T> {
    private static final String LOG_TAG = "PagingPullToRefreshListViewHelper";

    private Context context;
    private PullToRefreshListView refreshListView;

    private BaseListAdapter<T> adapter;

    private List<T> items;

    /**
     * Stays false until the first empty result arrives. That first empty result keeps the empty
     * view hidden, and later ones show it.
     */
    private boolean emptyShown;

    /**
     * Last id from a successful response; a response without an id keeps the previous one.
     */
    private Integer lastId;

    /** Common loading error tip */
    private String loadingErrorTip;
    /** Common error tip */
    private String errorTip;
    /** Empty refresh tip */
    private String refreshTip;
    private final View emptyView;

    /**
     * set the loadingErrorTip for current load failure.
     * 
     * @param errorTip error tip.
     */
    public void setLoadingErrorTip(String errorTip) {
        this.loadingErrorTip = errorTip;
    }

    /**
     * set a common error tip.
     * 
     * @param errorTip error tip.
     */
    public void setErrorTip(String errorTip) {
        this.errorTip = errorTip;
    }

    /**
     * empty refresh tip
     * 
     * @param refreshTip refresh tip when empty.
     */
    public void setRefreshTip(String refreshTip) {
        this.refreshTip = refreshTip;
    }

    public Integer getLastId() {
        return lastId;
    }

    public PullToRefreshListView getRefreshListView() {
        return refreshListView;
    }

    public List<T> getItems() {
        return items;
    }

    public BaseListAdapter getAdapter() {
        return adapter;
    }

    public View getEmptyView() {
        return emptyView;
    }

    /**
     * 
     * Constructor.
     * 
     * @param context The context.
     * @param refreshListView PullToRefreshListView used to display items.
     * @param emptyView The view shown when empty.
     * @param adapter Adapter for paging display.
     */
    public FeedListController(Context context, PullToRefreshListView refreshListView,
            View emptyView, BaseListAdapter<T> adapter) {
        this.context = context;
        this.refreshListView = refreshListView;

        this.adapter = adapter;
        this.emptyView = emptyView;
    }

    /**
     * show the items; when there are none, the empty view is shown from the second time on.
     * 
     * @param items the items current page showing.
     */
    public void showItems(List<T> items) {
        // For example, if the first load is empty, no empty view is shown; if a later refresh is
        // also empty, it is shown.
        if (items == null || items.size() == 0) {
            if (emptyShown) {
                emptyView.setVisibility(View.VISIBLE);
                refreshListView.setEmptyView(emptyView);
            } else {
                emptyView.setVisibility(View.GONE);
                emptyShown = true;
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (this.items == null) {
            this.items = new ArrayList<T>();
        }
        ListView listView = refreshListView.getRefreshableView();
        // The list has no adapter until the first call, so the first call attaches one. Later
        // calls refill that same adapter.
        if (listView.getAdapter() == null) {
            // first time add items.
            this.items = items;
            adapter.addAll(items);
            refreshListView.setAdapter(adapter);
        } else {
            // later times replace the items
            this.items.clear();
            this.items.addAll(items);
            // Change notifications are off while the adapter is cleared and refilled, and one
            // notifyDataSetChanged is sent at the end.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(this.items);
            adapter.notifyDataSetChanged();
        }
        // Must run after the visibility changes above, because the mode is chosen from the empty
        // view's visibility.
        updateMode();
    }

    /**
     * When the empty view shows, only pulling from the start is allowed.
     */
    private void updateMode() {
        // While the empty view shows, pulling up to load more is not allowed.
        if (emptyView.getVisibility() == View.VISIBLE) {
            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    /**
     * begin the refresh action.
     */
    public void refresh() {
        refreshListView.setRefreshing();
    }

    /**
     * do refresh delayed.
     * 
     * @param delayed the millisecond.
     */
    public void refreshDelayed(long delayed) {
        refreshListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshListView.setRefreshing();

            }
        }, delayed);
    }

    /**
     * handle the paging response: finish refreshing, show tips and keep the last id.
     * 
     * @param response response of paging response.
     */
    public void handleResponse(PagingListResponse response, boolean refresh, boolean emptyReset,
            boolean showRefreshTip) {
        // Ends the refresh animation half a second later. The null check covers release() having
        // cleared the list view in the meantime.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (refreshListView != null) {
                    refreshListView.onRefreshComplete();
                }
            }
        }, 500);

        // A server message comes first. The common errorTip is shown only when there is no server
        // message and no loadingErrorTip is set.
        if (response.errcode != 0) {
            if (!TextUtils.isEmpty(response.errmsg)) {
                CommonUtils.showToast(context, response.errmsg);
            } else if (TextUtils.isEmpty(loadingErrorTip)) {
                CommonUtils.showToast(context, errorTip);
            } else {
                CommonUtils.showToast(context, loadingErrorTip);
            }
        } else {
            // The refresh tip shows only after a successful refresh that is not an empty reset,
            // and only when the caller asks for it.
            if (refresh && !emptyReset && showRefreshTip) {
                CommonUtils.showToast(context, refreshTip);
            }
            if (response.lastId != null)
                lastId = response.lastId;

            // When the first page arrives, the list scrolls back to the top.
            if (response.pageNumber != null && response.pageNumber == 1)
                ((ListView) refreshListView.getRefreshableView()).setSelection(0);
        }
    }

    /**
     * set the item click listener to listView.
     * 
     * @param listener on item click listener.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if (isListViewReady()) {
            ((ListView) refreshListView.getRefreshableView()).setOnItemClickListener(listener);
        }
    }

    /**
     * set the refresh listener.
     * 
     * @param listener the listener to trigger the refresh action.
     */
    public void setOnRefreshListener(PullToRefreshBase.d listener) {
        if (isListViewReady()) {
            refreshListView.setOnRefreshListener(listener);
        }
    }

    public void setRefreshingLabel(String label) {
        if (isListViewReady()) {
            refreshListView.getLoadingLayoutProxy().setRefreshingLabel(label);
        }
    }

    /**
     * set the listView mode.
     * 
     * @param mode the mode displayed.
     */
    public void setMode(PullToRefreshBase.Mode mode) {
        if (isListViewReady()) {
            refreshListView.setMode(mode);
        }
    }

    /**
     * get last item, null if no last item.
     * 
     * @return last item.
     */
    public T getLastItem() {
        // Reads the held items, not the adapter.
        if (items != null && items.size() > 0) {
            return items.get(items.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * check whether the listView was instantiated.
     * 
     * @return true if valid. false invalid.
     */
    private boolean isListViewReady() {
        // After release() this returns false, so the setters below only log.
        boolean newPost = true;
        if (refreshListView == null) {
            newPost = false;
            Log.e(LOG_TAG, "you should instantiate the PullToRefreshListView first...");
        }
        return newPost;
    }

    /**
     * release all the resources.
     */
    public void release() {
        // Drops the context and list view and empties the items and adapter. The guarded setters
        // then only log.
        this.context = null;
        this.refreshListView = null;
        if (items != null) {
            items.clear();
            items = null;
        }
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }
}
