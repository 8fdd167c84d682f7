/*
 * OrgFeedView variant for link posts that inflates its own layout, looks up an OrgUrlView in
 * onInitViews, and passes each bound Feed to it, while the base class binds the action bar.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;

public class OrgFeedUrlView extends OrgFeedView {

    private OrgUrlView urlView;

    public OrgFeedUrlView(Context context) {
        super(context);
    }

    public OrgFeedUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onInitViews() {
        urlView = (OrgUrlView) findViewById(R.id.url_view);
    }

    /**
     * Runs after the base class has bound the action bar for the same feed.
     */
    @Override
    protected void bindFeed(Feed feed) {
        urlView.setFeed(feed);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_org_feed_url_link;
    }

}
