/*
 * List row for party feeds. FeedView inflates adapter_feed_party and binds the publisher and
 * interaction rows, then bindFeed hands all party-specific display to a PartyView.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;

public class FeedPartyView extends FeedView {
    private PartyView partyView;

    public FeedPartyView(Context context) {
        super(context);
    }

    public FeedPartyView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void findViews() {
        partyView = (PartyView) findViewById(R.id.party);
    }

    @Override
    protected void bindFeed(Feed feed) {
        partyView.setFeed(feed);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_feed_party;
    }
}
