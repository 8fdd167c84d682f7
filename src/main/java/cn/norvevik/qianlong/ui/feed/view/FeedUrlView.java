/*
 * List row for link feeds. FeedView inflates adapter_feed_url_link and binds the shared rows, and
 * bindFeed hands the feed to the UrlView with id url_view.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;

public class FeedUrlView extends FeedView {
    private UrlView urlView;

    public FeedUrlView(Context context) {
        super(context);
    }

    public FeedUrlView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void findViews() {
        urlView = (UrlView) findViewById(R.id.url_view);
    }

    @Override
    protected void bindFeed(Feed feed) {
        urlView.setFeed(feed);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_feed_url_link;
    }
}
