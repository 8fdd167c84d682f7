/*
 * Detail header for link feeds. Beyond what FeedView and FeedHeaderView bind, it only passes the
 * feed to the UrlView found in header_feed_detail_url_link.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;

public class FeedUrlHeaderView extends FeedHeaderView {
    private UrlView urlView;

    public FeedUrlHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FeedUrlHeaderView(Context context) {
        super(context);
    }

    @Override
    protected void findViews() {
        urlView = (UrlView) findViewById(R.id.layout_url_link);
    }

    @Override
    protected void bindFeed(Feed feed) {
        urlView.setFeed(feed);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.header_feed_detail_url_link;
    }
}
