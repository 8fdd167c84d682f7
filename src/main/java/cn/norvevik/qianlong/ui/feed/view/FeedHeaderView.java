/*
 * Abstract base for feed detail headers that adds a bottom-divider toggle to FeedView's inflation
 * and binding. Subclasses still supply the layout, the view lookups and the feed binding.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;

public abstract class FeedHeaderView extends FeedView {

    private View divider2;

    public FeedHeaderView(Context context) {
        super(context);
    }

    public FeedHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // This runs after super.initViews has inflated the subclass layout, so that layout must
        // contain divider_bottom for setDividerVisible to work.
        divider2 = findViewById(R.id.divider_bottom);
    }

    public void setDividerVisible(boolean visible) {
        if (visible) {
            divider2.setVisibility(View.VISIBLE);
        } else {
            divider2.setVisibility(View.GONE);
        }
    }

    @Override
    public void setFeed(Feed feed,int position) {
        super.setFeed(feed,position);
    }
}
