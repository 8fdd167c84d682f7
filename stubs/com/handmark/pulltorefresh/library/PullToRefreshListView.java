// Stand-in for handmark Android-PullToRefresh (PullToRefreshListView): a small replacement written from the
// app's callers.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) { super(context); }

    public PullToRefreshListView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // A plain ListView with the platform list id; the library instead builds its own internal
        // ListView subclass here.
        ListView lv = new ListView(context, attrs);
        lv.setId(android.R.id.list);
        return lv;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = refreshableView;
        return lv.getChildCount() == 0 || lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = refreshableView;
        int n = lv.getChildCount();
        return n == 0 || lv.getLastVisiblePosition() == lv.getCount() - 1 && lv.getChildAt(n - 1).getBottom() <= lv.getHeight() - lv.getPaddingBottom();
    }

    public void setAdapter(ListAdapter adapter) { refreshableView.setAdapter(adapter); }

    /** Moves the empty view over the list, as the library does, and lets the list show it when empty. */
    public final void setEmptyView(View empty) {
        if (empty != null && empty.getParent() != wrapper) {
            if (empty.getParent() instanceof ViewGroup) ((ViewGroup) empty.getParent()).removeView(empty);
            wrapper.addView(empty, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        refreshableView.setEmptyView(empty);
    }
}
